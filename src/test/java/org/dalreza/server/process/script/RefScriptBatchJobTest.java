/*
 * Stores a Groovy script as a REF_JS_BATCH_JOBS job description through the UserJobs process,
 * schedules it at once with a NAME parameter, then waits for the job and checks the log saved in
 * REF_JOBS_SCHEDULE. The script reads its bindings before building a closure. It returns that
 * closure cast to ExecutableScriptInterface. When run, the closure opens Echo, opens a second Echo
 * as its child, joins NAME with 2 on the child, appends the parent's common value for 'submitter',
 * closes both and logs 'closed'.
 */
package org.dalreza.server.process.script;

import static org.dalreza.server.process.job.JobsDB.schedule;
import static org.dalreza.server.process.job.JobsDB.value;
import static org.dalreza.server.process.job.JobsDB.waitForState;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.dalreza.common.business.jobs.RefJobDescription;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.server.WebappServer;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.dalreza.server.process.job.RefJobsManager;
import org.junit.Test;

/**
 * A Groovy script job (REF_JS_BATCH_JOBS) of the jobs webapp, run by the tests' TestScriptJob and TestScriptProcessManager.
 */
public class RefScriptBatchJobTest {

	/** Opens Echo, then Echo as its child, calls both, closes both. */
	private static final String SCRIPT = "def f = manageProcessFactory\n def n = NAME\n def log = logger\n"
			+ "return ({ ->\n def parent = f.getProcessManageByName('Echo'); parent.open()\n"
			+ " def child = f.getProcessManageByName('Echo'); child.openAsChild(parent.processInstance)\n"
			+ " def r = child.execAction('join', n, 2) + ' by ' + parent.execAction('commonValue', 'submitter')\n"
			+ " child.close(); parent.close(); log.info('closed')\n r\n} as org.dalreza.common.script.ExecutableScriptInterface)";

	@Test
	public void groovyScriptJobRunsProcessActionsAndLogsItsResult() throws Throwable {
		RefServerProcessManage userJobs = WebappServer.process(WebappServer.mediatorURL("src/test/webapp-jobs"), "UserJobs");
		userJobs.open();
		RefJobDescription job = new RefJobDescription();
		job.setJobsType("REF_JS_BATCH_JOBS");
		job.setLabel("script");
		job.setJobsDescription(SCRIPT);
		// The action's answer replaces the local description, and that answer is the object the
		// schedule is later inserted against.
		job = (RefJobDescription) userJobs.execAction("addNewJobDescription", job);
		// The UserJobs transaction is committed, so the description is stored before it is
		// scheduled.
		userJobs.execAction("commit");

		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("NAME", "groovy");
		// The script reads "frank" back through the parent's commonValue('submitter'), and the
		// last assertion expects it after "by".
		RefJobScheduleInfo schedule = schedule("frank", 0);
		RefJobsManager.getInstance().getRefJobManagmentProcess().insertNewScheduledForJob(schedule, params, job);
		// The log is read only after this wait, so it already holds the script's result line.
		waitForState(schedule.getUUID(), 2);
		String log = (String) value("SELECT LOG FROM REF_JOBS_SCHEDULE WHERE UUID = ?", schedule.getUUID());
		assertTrue(log, log.contains("INFO - closed"));
		// NAME is "groovy" and the script passes 2, so join gives "groovy2 in Echo_<id> child of
		// Echo_<id>" and then " by frank". (?s) lets .* cross log lines, and \S+ accepts the
		// generated instance suffixes.
		assertTrue(log, log.matches("(?s).*Script result=groovy2 in Echo_\\S+ child of Echo_\\S+ by frank\\s*"));
	}
}
