package org.dalreza.server.testapp;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.dalreza.common.exception.RefException;
import org.dalreza.server.auth.RefAuthenticator;

/**
 * The tests' web login: the first page load only starts it, the next one brings the parameters
 * user and password ("secret").
 */
public class TestAuthenticator implements RefAuthenticator {

	/** The logged-in user, null when logged out. */
	public String user = null;
	/** How many logins were started. */
	public int started = 0;

	public boolean isAuthenticated() {
		return user != null;
	}

	public void authenticate(Cookie[] cookies, Hashtable<String, String> argumentsTable, Map<String, String[]> requestParametersMap) throws Throwable {
		String[] password = requestParametersMap.get("password");
		if (password == null || !"secret".equals(password[0])) {
			throw new RefException("wrong password");
		}
		user = requestParametersMap.get("user")[0];
	}

	public boolean initAuthentication() {
		started++;
		return false;
	}

	public boolean deauthenticate() {
		user = null;
		return true;
	}
}
