/*
 * Contract for an authentication plugin. Each step takes a DataTransporter and returns one, and
 * the plugin is given the HTTP session and the execution sandbox through setters.
 */
package org.dalreza.server.plugins;

import javax.servlet.http.HttpSession;

import org.dalreza.common.adaptortransfertinfo.DataTransporter;
import org.dalreza.server.interapplicationenvironment.RefExecutionSandBox;

public interface RefAuthenticationPlugin {
	public abstract DataTransporter initAuthentication(DataTransporter dataTransporter) throws Throwable;
	public abstract DataTransporter authenticate(DataTransporter dataTransporter) throws Throwable;
	public abstract DataTransporter deauthenticate(DataTransporter dataTransporter) throws Throwable;
	public abstract DataTransporter isAuthenticated(DataTransporter dataTransporter) throws Throwable;
	/**
	 * This method returns nothing, so it can report a failed check only by throwing.
	 */
	public abstract void checkAuthentication(DataTransporter dataTransporter) throws Throwable;
	public abstract void setHttpSession(HttpSession httpSession);
	public abstract void setExecutionSandBox(RefExecutionSandBox executionSandBox);
}
