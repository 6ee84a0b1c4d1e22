/*
 * Starts the jobs webapp once for the class and checks the scheduler through its database, with
 * JobsDB polling the schedule table until a state appears. Some schedules come from the webapp's
 * loader XML, and a RecordingScheduler installed there counts its polls. Other jobs are submitted
 * here through submitScheduleJob, which fills in the schedule's UUID for the queries that follow.
 * States 1, 2 and 3 are waited for as running, finished and failed, as the test names use them.
 */
package org.dalreza.server.process.job;

import static org.dalreza.server.process.job.JobsDB.rows;
import static org.dalreza.server.process.job.JobsDB.schedule;
import static org.dalreza.server.process.job.JobsDB.value;
import static org.dalreza.server.process.job.JobsDB.waitFor;
import static org.dalreza.server.process.job.JobsDB.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.server.WebappServer;
import org.dalreza.server.testapp.InitFailingJob;
import org.dalreza.server.testapp.ParamJob;
import org.dalreza.server.testapp.RecordingScheduler;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduler of the jobs webapp: its loader XML, jobs submitted from code, their runs, logs and repeats.
 */
public class RefJobsManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		WebappServer.start("src/test/webapp-jobs");
	}

	/**
	 * Job parameters with a single NAME entry, which the runs' logs echo after "hello ".
	 */
	private static Hashtable<String, Object> name(String name) {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("NAME", name);
		return params;
	}

	@Test
	public void loaderRegistersSchedulesAndInstallsASchedulerThatMayHaveNoJob() throws Exception {
		assertEquals("init failing", value("SELECT LABEL FROM REF_JOBS_DESCRIPTION WHERE UUID = 'init-failing-job'"));
		// annotated: first start 2020-01-01, every minute; the occurrences missed since are not run one by one
		long started = System.currentTimeMillis();
		// Waits for the first occurrence of the loader's schedule to finish.
		waitFor(2, "SELECT STATE FROM REF_JOBS_SCHEDULE WHERE UUID = 'annotated-job' AND START_DATE = TIMESTAMP '2020-01-01 00:00:00'");
		Timestamp next = (Timestamp) value("SELECT MIN(START_DATE) FROM REF_JOBS_SCHEDULE WHERE UUID = 'annotated-job'"
				+ " AND START_DATE > TIMESTAMP '2020-01-01 00:00:00'");
		// The next occurrence must fall within a minute of this test's run and on a whole minute,
		// which shows the missed minutes are skipped.
		assertTrue(next.getTime() > started - 60000 && next.getTime() <= System.currentTimeMillis() + 60000);
		assertEquals(0, next.getTime() % 60000);
		assertTrue(((String) value("SELECT LOG FROM REF_JOBS_SCHEDULE WHERE UUID = 'annotated-job' AND STATE = 2")).contains("annotated run"));

		// the installed scheduler answers null: the polls go on without an error
		final List<LoggingEvent> errors = new ArrayList<LoggingEvent>();
		// Collects ERROR events that RefJobsManager logs from this point on.
		Logger.getLogger(RefJobsManager.class.getName()).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
					errors.add(event);
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		int polls = RecordingScheduler.POLLS.get();
		// Waits for two more polls so that the error check covers polls made after the appender
		// was added.
		while (RecordingScheduler.POLLS.get() < polls + 2) {
			Thread.sleep(100);
		}
		assertEquals(0, errors.size());
	}

	@Test
	public void submittedJobRunsWithItsParametersHeartBeatAndLog() throws Throwable {
		ParamJob.GATE = new CountDownLatch(1);
		RefJobScheduleInfo schedule = schedule("alice", 0);
		// The name contains non-ASCII characters to check that they reach the log intact.
		RefJobsManager.getInstance().submitScheduleJob(ParamJob.class, "param job", name("Zoë €"), schedule, null);
		String uuid = schedule.getUUID();
		waitForState(uuid, 1);
		// The run must have a start time and a heartbeat while the gate still holds the job.
		waitFor(true, "SELECT EXEC_START_DATE IS NOT NULL AND HB_RUN IS NOT NULL FROM REF_JOBS_SCHEDULE WHERE UUID = ?", uuid);
		ParamJob.GATE.countDown();
		waitForState(uuid, 2);
		assertTrue(((String) value("SELECT LOG FROM REF_JOBS_SCHEDULE WHERE UUID = ?", uuid)).contains("hello Zoë €"));
		// no custom UUID: the job description gets a UUID of its own
		Object[] job = rows("SELECT d.UUID, d.LABEL, d.JOB_DESCRIPTION FROM REF_JOBS_DESCRIPTION d, REF_JOBS_SCHEDULE s"
				+ " WHERE s.JOB_UUID = d.UUID AND s.UUID = ?", uuid).get(0);
		// 36 characters is the length of a textual UUID with hyphens.
		assertEquals(36, ((String) job[0]).length());
		assertEquals("param job", job[1]);
		assertEquals(ParamJob.class.getName(), job[2]);
	}

	@Test
	public void jobFailingInInitEndsInState3WithTheStackTraceInItsLog() throws Throwable {
		RefJobScheduleInfo schedule = schedule("alice", 0);
		RefJobsManager.getInstance().submitScheduleJob(InitFailingJob.class, null, null, schedule, null);
		waitForState(schedule.getUUID(), 3);
		String log = (String) value("SELECT LOG FROM REF_JOBS_SCHEDULE WHERE UUID = ?", schedule.getUUID());
		assertTrue(log, log.contains("java.lang.IllegalStateException: init failed on purpose"));
		// registered by the loader, not scheduled by it: this schedule is its only one
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM REF_JOBS_SCHEDULE WHERE JOB_UUID = 'init-failing-job'")).longValue());
	}

	@Test
	public void repeatAddsTheNextOccurrenceAfterNowAndNonePastTheEndDate() throws Throwable {
		long now = System.currentTimeMillis();
		// Start 30 s in the past, repeating every 3 s, with the end 4 s after now.
		RefJobScheduleInfo schedule = schedule("bob", -30000);
		schedule.setSecondForRepeat(3);
		long start = schedule.getStartDate().getDate().getTime();
		schedule.setEndDate(new org.dalreza.common.type.Timestamp(now + 4000));
		RefJobsManager.getInstance().submitScheduleJob(ParamJob.class, null, name("again"), schedule, null);
		// the first start is 30 s late: it runs at once, its next occurrence is the first 3 s step after that run
		waitFor(2, "SELECT COUNT(*) FROM REF_JOBS_SCHEDULE WHERE UUID = ? AND STATE = 2", schedule.getUUID());
		// Sleeps until 6 s after now, past the end date, so any further occurrence would exist by
		// then.
		Thread.sleep(Math.max(0, now + 6000 - System.currentTimeMillis()));
		List<Object[]> runs = rows("SELECT START_DATE, STATE, JOB_UUID, SUBMITTER_IDENTIFICATION, LOG, ID_SCHEDULE_INSTANCE"
				+ " FROM REF_JOBS_SCHEDULE WHERE UUID = ? ORDER BY START_DATE", schedule.getUUID());
		assertEquals(2, runs.size());
		// Worked example: the late first run happens at about start + 30 s, so the next 3 s step
		// after it is start + 33 s, which is about now + 3 s and before the end at now + 4 s.
		// start + 36 s falls past the end, so no third row exists.
		assertEquals(start + 33000, ((Timestamp) runs.get(1)[0]).getTime());
		for (Object[] run : runs) {
			assertEquals(2, ((Number) run[1]).intValue());
			assertEquals(runs.get(0)[2], run[2]);
			assertEquals("bob", run[3]);
			assertTrue(((String) run[4]).contains("hello again"));
		}
		assertNotNull(runs.get(1)[5]);
		// Both occurrences share the schedule UUID, job and submitter, but each gets its own
		// instance id.
		assertTrue(!runs.get(0)[5].equals(runs.get(1)[5]));
	}
}
