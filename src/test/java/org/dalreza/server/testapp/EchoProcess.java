/*
 * Test process published as Echo. Its actions build strings from their arguments and the process
 * state, throw, sleep, or read the user's common area. Its commit and rollback run the normal work
 * first and then record an event in RecordingPlugin.EVENTS.
 */
package org.dalreza.server.testapp;

import java.sql.SQLException;

import org.dalreza.common.exception.RefException;
import org.dalreza.server.interapplicationenvironment.ProcessActionDescription;
import org.dalreza.server.interapplicationenvironment.ProcessDescription;
import org.dalreza.server.process.RefProcess;

/**
 * An annotated test process.
 */
@ProcessDescription(publicAlias = "Echo")
public class EchoProcess extends RefProcess {

	private static final long serialVersionUID = 1L;

	/**
	 * Published under the alias "say" instead of the method name.
	 */
	@ProcessActionDescription(publicAlias = "say")
	public String hello(String text) {
		return "echo:" + text;
	}

	@ProcessActionDescription
	public String join(String first, Integer second) {
		// For example, join("groovy", 2) on a child gives "groovy2 in Echo_<id> child of
		// Echo_<id>", built from the instance name and its parent.
		return first + second + " in " + getProcessName() + " child of " + getParentProcessInstance();
	}

	@ProcessActionDescription
	public String fail(String message) throws RefException {
		throw new RefException(message);
	}

	@ProcessActionDescription
	public String slow(String text) throws InterruptedException {
		// The 700 ms pause gives callers a slow action to test against.
		Thread.sleep(700);
		return "slow:" + text;
	}

	/**
	 * TestAuthPlugin lets this action through only after a login.
	 */
	@ProcessActionDescription
	public String guarded() {
		return "granted";
	}

	@ProcessActionDescription
	public Object commonValue(String key) {
		// Reads from the calling user's common area. The script job test reads "submitter" here
		// and gets the scheduling user.
		return getUserProcessAccess().getCommonArea().get(key);
	}

	@Override
	public void commit() throws SQLException {
		// super runs first, so the event is recorded only after the commit succeeds. If the commit
		// throws, nothing is added.
		super.commit();
		RecordingPlugin.EVENTS.add("commit");
	}

	@Override
	public void rollback() throws SQLException {
		// As with commit, the event is added only after the rollback returns normally.
		super.rollback();
		RecordingPlugin.EVENTS.add("rollback");
	}
}
