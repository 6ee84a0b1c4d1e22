package org.dalreza.server.testapp;

import org.dalreza.server.process.job.RefUserJobManagment;

/**
 * The user job management of the tests' jobs webapp.
 */
public class UserJobs extends RefUserJobManagment {
	private static final long serialVersionUID = 1L;
}
