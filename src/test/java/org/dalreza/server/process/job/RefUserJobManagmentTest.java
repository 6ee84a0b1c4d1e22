/*
 * Before the tests, submits three ParamJob schedules. Two come from one submitter: one with a
 * generated job UUID and one under the custom job UUID "$carol-job". A third comes from another
 * submitter under that same custom UUID. Once both of the first submitter's runs finish, the tests
 * call RefUserJobManagment actions remotely through the UserJobs process. These list descriptions,
 * schedules and logs, add and commit a description, and page through a search.
 */
package org.dalreza.server.process.job;

import static org.dalreza.server.process.job.JobsDB.schedule;
import static org.dalreza.server.process.job.JobsDB.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.dalreza.common.business.jobs.RefJobDescription;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.searchpaging.PagingResultInformation;
import org.dalreza.server.WebappServer;
import org.dalreza.server.data.SearchJobScheduleDA;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.dalreza.server.testapp.ParamJob;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RefUserJobManagment over the SLFClient channel (the tests' UserJobs), on jobs submitted and run in the jobs webapp.
 */
public class RefUserJobManagmentTest {

	private static RefJobScheduleInfo first;
	private static RefJobScheduleInfo second;
	private static RefServerProcessManage userJobs;

	@BeforeClass
	public static void carolsJobsRan() throws Throwable {
		// The remote process is built here but opened only after the jobs have run.
		userJobs = WebappServer.process(WebappServer.mediatorURL("src/test/webapp-jobs"), "UserJobs");
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("NAME", "carol");
		first = schedule("carol", -2000);
		RefJobsManager.getInstance().submitScheduleJob(ParamJob.class, "carol's job", params, first, null);
		second = schedule("carol", -1000);
		RefJobsManager.getInstance().submitScheduleJob(ParamJob.class, "carol's job", params, second, "$carol-job");
		// The queries below filter by submitter, so this schedule is not counted in them.
		RefJobsManager.getInstance().submitScheduleJob(ParamJob.class, "dave's job", params, schedule("dave", 0), "$carol-job");
		waitForState(first.getUUID(), 2);
		waitForState(second.getUUID(), 2);
		userJobs.open();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void queriesJobsSchedulesAndLogsOfASubmitter() throws Throwable {
		// The submitter is given in upper case although it was stored in lower case, and both of
		// its descriptions are found.
		Vector<RefJobDescription> jobs = (Vector<RefJobDescription>) userJobs.execAction("getAllSubmittedJobDescriptionForSubmitter", "CAROL");
		assertEquals(2, jobs.size());
		Vector<RefJobScheduleInfo> schedules = (Vector<RefJobScheduleInfo>) userJobs.execAction("getAllScheduleForJobDescription", "$carol-job", "carol");
		assertEquals(1, schedules.size());
		assertEquals(second.getUUID(), schedules.get(0).getUUID());
		assertEquals(Integer.valueOf(2), schedules.get(0).getState());
		assertEquals("carol's job", schedules.get(0).getJobDescription().getLabel());
		String log = (String) userJobs.execAction("getLogForSchedule", second.getUUID(), second.getScheduleInstance());
		assertTrue(log, log.contains("hello carol"));

		RefJobDescription added = new RefJobDescription();
		added.setJobsType("REF_BATCH_JOBS");
		added.setJobsDescription(ParamJob.class.getName());
		added.setLabel("erin's job");
		added.setCreatorIdentification("erin");
		added = (RefJobDescription) userJobs.execAction("addNewJobDescription", added);
		// The added description becomes visible after the separate commit action, and is found by
		// its creator, again given in upper case.
		userJobs.execAction("commit");
		Vector<RefJobDescription> erins = (Vector<RefJobDescription>) userJobs.execAction("getJobDescriptionByCreationIdentification", "ERIN");
		assertEquals(1, erins.size());
		assertEquals(added.getUUID(), erins.get(0).getUUID());
		assertEquals("erin's job", erins.get(0).getLabel());
	}

	@Test
	public void pagedSearchOfTheSchedulesOfASubmitter() throws Throwable {
		PagingResultInformation page = (PagingResultInformation) userJobs.execAction("startSearch", SearchJobScheduleDA.JOB_SCHEDULE_SEARCH, 1,
				new Object[] { "carol" });
		// A page size of 1 with two matching schedules gives two pages.
		assertEquals(2, page.getElementFound());
		assertEquals(2, page.getTotalPage());
		// newest first
		assertEquals(second.getUUID(), ((RefJobScheduleInfo) page.getResult().get(0)).getUUID());
		page = (PagingResultInformation) userJobs.execAction("getNextPageResult", SearchJobScheduleDA.JOB_SCHEDULE_SEARCH);
		assertEquals(first.getUUID(), ((RefJobScheduleInfo) page.getResult().get(0)).getUUID());

		// A second criterion, the custom job UUID, narrows the search to the one schedule under
		// it.
		page = (PagingResultInformation) userJobs.execAction("startSearch", SearchJobScheduleDA.JOB_SCHEDULE_SEARCH, 10,
				new Object[] { "carol", "$carol-job" });
		assertEquals(1, page.getElementFound());
	}
}
