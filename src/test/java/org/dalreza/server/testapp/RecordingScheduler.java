/*
 * Each getNextJobToSchedule call is counted in POLLS and answered with null, so this scheduler
 * never hands out a job; its status, log and heart-beat callbacks do nothing.
 */
package org.dalreza.server.testapp;

import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.server.process.job.RefJobScheduler;

/**
 * Extra scheduler installed from the tests' loader XML: counts the polls and never has a job (null).
 */
public class RecordingScheduler implements RefJobScheduler {

	/**
	 * Static, so a test can read the count without the instance the loader creates.
	 */
	public static final AtomicInteger POLLS = new AtomicInteger();

	public Vector<RefJobScheduleInfo> getNextJobToSchedule(int numberOfJobThatCanBeExecuted) {
		POLLS.incrementAndGet();
		return null;
	}

	public void updateScheduleStatus(RefJobScheduleInfo scheduleInfo) {
	}

	public void writeScheduleLog(RefJobScheduleInfo queueElement, InputStream fileInputStream) {
	}

	public String getSID() {
		return "recording";
	}

	public void updateScheduleHeartBeat(RefJobScheduleInfo scheduleInfo, boolean firstHB) {
	}
}
