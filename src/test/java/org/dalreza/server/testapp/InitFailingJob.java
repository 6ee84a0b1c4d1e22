package org.dalreza.server.testapp;

import org.dalreza.common.business.jobs.RefBacthJobDescription;
import org.dalreza.server.process.job.RefBatchJob;

/**
 * Batch job registered from the tests' loader XML (no start date). Its init fails when it is run for
 * a schedule, before its heart beat starts.
 */
@RefBacthJobDescription(label = "init failing", customUUID = "init-failing-job")
public class InitFailingJob extends RefBatchJob {

	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws Throwable {
		super.init();
		if (getCurrentScheduleDescription() != null) {
			throw new IllegalStateException("init failed on purpose");
		}
	}

	@Override
	public void execute() {
	}
}
