/*
 * Calls the example webapp's ExampleJobs process over HTTP: adds two job descriptions, commits
 * them and finds them with a stateless action. It then pages through job schedules, filtered by
 * job UUID through SearchJobScheduleDA's search type, until the example clock job has a run in
 * state 2, and reads that run's log.
 */
package org.dalreza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.dalreza.common.business.jobs.RefJobDescription;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.searchpaging.PagingResultInformation;
import org.dalreza.server.WebappServer;
import org.dalreza.server.data.SearchJobScheduleDA;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.junit.Test;

/**
 * The example's ExampleJobs over HTTP, as a client of the example webapp calls it.
 */
public class ExampleJobsTest {

	@Test
	@SuppressWarnings("unchecked")
	public void addsFindsAndReadsTheLogsOfJobs() throws Throwable {
		RefServerProcessManage jobs = WebappServer.process(WebappServer.mediatorURL(WebappServer.EXAMPLE), "ExampleJobs");
		jobs.open();
		// Both descriptions share one creator identification, so the lookup below finds two.
		for (String label : new String[] { "backup", "cleanup" }) {
			RefJobDescription description = new RefJobDescription();
			description.setJobsType("REF_BATCH_JOBS");
			description.setJobsDescription("acme.ops." + label);
			description.setLabel(label);
			description.setCreatorIdentification("ACME-OPS");
			jobs.execAction("addNewJobDescription", description);
		}
		// The commit is needed for the stateless action to see the rows from its own connection.
		jobs.execAction("commit");
		// a stateless action runs in a process of its own, on another connection
		Vector<RefJobDescription> found = (Vector<RefJobDescription>) jobs.execStatelessAction("getJobDescriptionByCreationIdentification", "acme-ops");
		assertEquals(2, found.size());
		// The descriptions were added but none submitted, so the submitter has none.
		assertEquals(0, ((Vector<RefJobDescription>) jobs.execAction("getAllSubmittedJobDescriptionForSubmitter", "ACME-OPS")).size());

		// a run of the example's clock job, which the webapp runs at its start
		RefJobScheduleInfo ran = null;
		long end = System.currentTimeMillis() + 60000;
		while (ran == null && System.currentTimeMillis() < end) {
			// The search values are no submitter filter and the clock job's UUID.
			PagingResultInformation page = (PagingResultInformation) jobs.execAction("startSearch", SearchJobScheduleDA.JOB_SCHEDULE_SEARCH, 10,
					new Object[] { null, "example-clock" });
			for (Object schedule : page.getResult()) {
				// Picks a schedule whose state is 2; the search is retried every 500 ms for up to
				// 60 seconds.
				if (Integer.valueOf(2).equals(((RefJobScheduleInfo) schedule).getState())) {
					ran = (RefJobScheduleInfo) schedule;
				}
			}
			Thread.sleep(500);
		}
		assertNotNull(ran);
		String log = (String) jobs.execAction("getLogForSchedule", ran.getUUID(), ran.getScheduleInstance());
		assertTrue(log, log.contains("tick"));
		// An unknown schedule instance gives a null log, not an error.
		assertNull(jobs.execAction("getLogForSchedule", ran.getUUID(), "no-such-instance"));
	}
}
