package org.dalreza.example;

import org.dalreza.server.process.job.RefUserJobManagment;

/**
 * The example's process over the batch jobs: the paged search of the job schedules and the
 * queries of RefUserJobManagment, registered in WEB-INF/ref-process.xml.
 */
public class ExampleJobs extends RefUserJobManagment {
}
