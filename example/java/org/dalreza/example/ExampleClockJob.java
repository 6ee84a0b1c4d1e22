package org.dalreza.example;

import org.dalreza.common.business.jobs.RefBacthJobDescription;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.process.job.RefBatchJob;

/**
 * The example's batch job, scheduled in WEB-INF/ref-jobs.xml: it runs at the start and then every 30
 * seconds, and writes a line to its job log (the schedule's LOG) and to the console.
 */
@RefBacthJobDescription(label = "example clock", customUUID = "example-clock", startDate = "2024-01-01 00:00:00", secondForRepeat = 30)
public class ExampleClockJob extends RefBatchJob {

	private static final long serialVersionUID = 1L;

	@Override
	public void execute() {
		timedLog("tick");
		RTTFLogManager.getLogInstance(ExampleClockJob.class.getName())
				.info("tick of schedule " + getCurrentScheduleDescription().getScheduleInstance());
	}
}
