/*
 * Starts the jobs webapp and submits a job that blocks on ParamJob.GATE, then stops the webapp
 * while the job is in state 1. A helper thread opens the gate after 500 ms, so the stop must wait
 * for the run to end. The schedule is in state 2 as soon as stop returns, and both the timer
 * thread and the job's thread end within 2 s.
 */
package org.dalreza.server.process.job;

import static org.dalreza.server.process.job.JobsDB.schedule;
import static org.dalreza.server.process.job.JobsDB.value;
import static org.dalreza.server.process.job.JobsDB.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.server.WebappServer;
import org.dalreza.server.testapp.ParamJob;
import org.junit.Test;

/**
 * The scheduler at context stop: the running job ends, then the timer and the pool.
 */
public class RefJobsManagerStopTest {

	@Test
	public void stopLetsTheRunningJobEndThenEndsTimerAndPool() throws Throwable {
		WebappServer.start("src/test/webapp-jobs");
		ParamJob.GATE = new CountDownLatch(1);
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("NAME", "last");
		RefJobScheduleInfo schedule = schedule("gina", 0);
		RefJobsManager.getInstance().submitScheduleJob(ParamJob.class, null, params, schedule, null);
		waitForState(schedule.getUUID(), 1);
		Thread timer = null;
		// The timer thread is located by name while the webapp still runs; if several match, the
		// last one wins.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Check job availability")) {
				timer = thread;
			}
		}
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			ParamJob.GATE.countDown();
		}).start();
		WebappServer.stop();
		assertEquals(2, ((Number) value("SELECT STATE FROM REF_JOBS_SCHEDULE WHERE UUID = ?", schedule.getUUID())).intValue());
		timer.join(2000);
		ParamJob.lastThread.join(2000);
		assertFalse(timer.isAlive());
		assertFalse(ParamJob.lastThread.isAlive());
	}
}
