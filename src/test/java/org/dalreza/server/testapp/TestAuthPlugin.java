/*
 * Accepts only the password "secret" and keeps the login in one flag per plugin instance. On login
 * and logout it writes the role to the sandbox common area under AUTHORIZATION_DATA. Only the
 * action "guarded" is refused while logged out.
 */
package org.dalreza.server.testapp;

import javax.servlet.http.HttpSession;

import org.dalreza.common.adaptortransfertinfo.DataTransporter;
import org.dalreza.common.exception.RefException;
import org.dalreza.server.interapplicationenvironment.RefExecutionSandBox;
import org.dalreza.server.plugins.RefAuthenticationPlugin;

/**
 * The tests' authentication plugin: the password is "secret", and the action "guarded" needs a login.
 */
public class TestAuthPlugin implements RefAuthenticationPlugin {

	/**
	 * Set by setExecutionSandBox; authenticate and deauthenticate need it set first.
	 */
	private RefExecutionSandBox sandBox = null;
	private boolean authenticated = false;

	public DataTransporter initAuthentication(DataTransporter dtp) {
		dtp.setParamData("password please");
		return dtp;
	}

	public DataTransporter authenticate(DataTransporter dtp) throws Throwable {
		if (!"secret".equals(dtp.getParamData())) {
			throw new RefException("wrong password");
		}
		authenticated = true;
		// The role written here is what reaches the web controllers as authorization data, for
		// example "role:user" after a login.
		sandBox.getCommonArea().put("AUTHORIZATION_DATA", "role:user");
		return dtp;
	}

	public DataTransporter deauthenticate(DataTransporter dtp) {
		authenticated = false;
		sandBox.getCommonArea().put("AUTHORIZATION_DATA", "role:none");
		return dtp;
	}

	public DataTransporter isAuthenticated(DataTransporter dtp) {
		dtp.setParamData(Boolean.valueOf(authenticated));
		return dtp;
	}

	public void checkAuthentication(DataTransporter dtp) throws Throwable {
		// Every action other than "guarded" passes without a login.
		if (!authenticated && "guarded".equals(dtp.getProcessAction())) {
			throw new RefException("not authenticated");
		}
	}

	public void setHttpSession(HttpSession httpSession) {
	}

	public void setExecutionSandBox(RefExecutionSandBox sandBox) {
		this.sandBox = sandBox;
	}
}
