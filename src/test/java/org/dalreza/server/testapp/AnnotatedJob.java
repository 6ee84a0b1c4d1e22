package org.dalreza.server.testapp;

import org.dalreza.common.business.jobs.RefBacthJobDescription;
import org.dalreza.server.process.job.RefBatchJob;

/**
 * Batch job scheduled from the tests' loader XML: first start long past, then every minute.
 */
@RefBacthJobDescription(label = "annotated", customUUID = "annotated-job", startDate = "2020-01-01 00:00:00", minuteForRepeat = 1)
public class AnnotatedJob extends RefBatchJob {

	private static final long serialVersionUID = 1L;

	@Override
	public void execute() {
		timedLog("annotated run");
	}
}
