package org.dalreza.server.auth;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Contract for an authenticator acting for one client. authenticate receives the request cookies,
 * named arguments and servlet parameters, where each parameter name maps to all of its values.
 */
public interface RefAuthenticator
{

	/**
	 * return true if client user is already authenticated
	 * 
	 * @return
	 */
	public abstract boolean isAuthenticated() throws Throwable;

	/**
	 * Authenticate user logged in your environment
	 * 
	 * @param cookies
	 *            array of cookie
	 * @param argumentsTable
	 *            hastable containing a key vlaue arguments list
	 * @param requestParametersMap
	 *            servlet request parameters
	 */
	public abstract void authenticate(Cookie[] cookies, Hashtable<String, String> argumentsTable, Map<String, String[]> requestParametersMap) throws Throwable;

	/**
	 * Init authentication if needed or return false otherwise
	 * 
	 * @return
	 * @throws Throwable
	 */
	public abstract boolean initAuthentication() throws Throwable;

	/**
	 * Deuthenticate autoehnticator. Reutrn true if deauthentication is done, otherwise return false if something goes wrong
	 * 
	 * @return
	 */
	public abstract boolean deauthenticate() throws Throwable;

}
