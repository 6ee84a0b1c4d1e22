/*
 * Services that a controller takes from the hosting application: process proxies by endpoint
 * alias, authentication hooks, the HTTP session and base URL, sub-window handling, exit, POST
 * parameters and named stream resources.
 */
package org.dalreza.server.webapp;

import com.vaadin.terminal.StreamResource;
import com.vaadin.ui.Window;

import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.dalreza.common.httptransaction.ProcessProxyManager;
import org.dalreza.server.auth.RefAuthenticator;
import org.dalreza.server.auth.RefAuthneticatorListener;

public interface RefVaadinApplicationWindowContainer {

	ProcessProxyManager getProcessProxyManagerForAlias(String endPointAlias);

	void setAuthenticator(RefAuthenticator refAuth);

	void setAuthenticatorListener(RefAuthneticatorListener refAuthListener);

	HttpSession getHttpSession();

	/**
	 * The controller builds web-app resource URLs from this URL's protocol, authority and first
	 * path segment.
	 */
	URL getBaseURL();

	void openSubWindow(Window subW);

	void closeSubWindow(Window subW);
	
	void exit();

	Map<String, String[]> getPostParameter();

	StreamResource getStreamResourceByName(String streamResourceName);
	
	void openStreamResourceByName(String streamResourceName,String attributeMap);
}
