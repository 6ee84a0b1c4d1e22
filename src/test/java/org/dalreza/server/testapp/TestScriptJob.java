package org.dalreza.server.testapp;

import org.dalreza.server.process.script.RefScriptBatchJob;

/**
 * Script job of the tests: the Groovy source is the description of its job.
 */
public class TestScriptJob extends RefScriptBatchJob {

	private static final long serialVersionUID = 1L;

	@Override
	protected String loadScriptForEngine() {
		return getCurrentScheduleDescription().getJobDescription().getJobsDescription();
	}
}
