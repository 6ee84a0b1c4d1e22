package org.dalreza.server.testapp;

import org.dalreza.server.process.script.ScriptEngineProcessManager;

/**
 * Process manager of the tests' script jobs: the submitter goes to the common area of its processes.
 */
public class TestScriptProcessManager extends ScriptEngineProcessManager {

	public TestScriptProcessManager() throws Throwable {
	}

	@Override
	public void setAuthenticationInfo(String authenticationInfo) {
		if (authenticationInfo != null) {
			getCommonArea().put("submitter", authenticationInfo);
		}
	}
}
