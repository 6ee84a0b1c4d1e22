package org.dalreza.example;

import org.dalreza.server.interapplicationenvironment.RefExecutionSandBox;
import org.dalreza.server.process.RefProcess;
import org.dalreza.server.scripting.api.RefScriptApi;
import org.dalreza.server.scripting.api.RefScriptApiGroup;

/**
 * The example's API group that is a process: the SOAP service runs it in the session's sandbox,
 * one process per call.
 */
@RefScriptApiGroup(name = "session", description = "The caller's session")
public class SessionApi extends RefProcess {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the identity the service gave the session (ref.debug.auth)
	 */
	@RefScriptApi(name = "whoAmI", description = "The caller's identity")
	public String whoAmI() {
		return (String) getUserProcessAccess().getCommonArea().get(RefExecutionSandBox.AUTH_IDENTIFIER_DEBUG_USER_IDENTIFIER);
	}
}
