/*
 * Vaadin application entry point. At init it loads the class named by the app_class_name property,
 * requires that class to extend RttfBaseView, and installs an instance of it as the main window.
 * It also exposes helpers for the HTTP session, for web-content paths and URLs, and for opening
 * and closing processes. Processes go through a UserProcessManager kept in the session. Log
 * messages are prefixed with the session id.
 */
package org.dalreza.server.webapp;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.Window;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.interapplicationenvironment.UserProcessManager;
import org.dalreza.server.process.RefProcess;

public class RttfITMillApplication extends Application  {

	private static final String APP_CLASS_NAME = "app_class_name";
	private static final String USER_PROCESS_MANAGER="USER_PROCESS_MANAGER";
	private HttpSession session = null;

	@Override
	public void init() {		
		
		Class<?> mainViewClass  = null;
		 try {
			// Only the three reflective checked exceptions are caught. They are printed, and no
			// main window is set.
			mainViewClass = Class.forName(this.getProperty(APP_CLASS_NAME));
			 // A class that is not a RttfBaseView gets a plain window showing an error
			 // notification instead.
			 if (!RttfBaseView.class.isAssignableFrom(mainViewClass)) {
					this.setMainWindow(new Window());
					this.getMainWindow().showNotification("Inizialization Error",
							"Application Not Found");
					return;
			 }
			RttfBaseView appMainView =(RttfBaseView) mainViewClass.newInstance();
			// The view is set as main window before init runs, so it is attached and its helpers
			// that go through getApplication() work inside init.
			this.setMainWindow(appMainView);
			appMainView.setCaption(appMainView.getAppplicationTitle());
			appMainView.init();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}
	
	public RefProcess openProcess(String processName,String processParentInstance) throws Throwable{
		UserProcessManager userProcessManager=getProcessManager(getSession());
		return userProcessManager.startProcess(processName, processParentInstance);
	}
	public void closeProcess(RefProcess processToClose)throws Throwable{
		// The process is stopped by its name, not by instance.
		String processName=processToClose.getProcessName();
		UserProcessManager userProcessManager=getProcessManager(getSession());
		userProcessManager.stopProcess(processName);
		
	}
	@Override
	public void close() {

		super.close();
	}

	
	
	public String getImageResourcePath(String resurseRelativePath){
		return new StringBuilder(String.valueOf(getSession().getServletContext().getRealPath("/"))).append(resurseRelativePath).toString();
	}
	public String getProtectedWebInfPath(){
		return getSession().getServletContext().getRealPath("/WEB-INF");
	}
	public HttpSession getSession() {
		// The session is fetched from the WebApplicationContext on the first call and cached for
		// later calls.
		if (session ==null) session=((WebApplicationContext)this.getContext()).getHttpSession(); 
		return session;
	}
	public URL getResourceURLWebContentRelative(String resourcePath)throws MalformedURLException {
		// the first path segment is the web application name
		String path = getURL().getPath();
		String webAppName=path.indexOf('/',1)<0?"":path.substring(path.indexOf('/'),path.indexOf('/',1));
		return new URL(getURL().getProtocol()+"://"+getURL().getAuthority()+webAppName+(resourcePath==null?"":("/"+resourcePath)));
	}
	
	protected Logger getLogger() {return RTTFLogManager.getLogInstance(this.getClass().getName());}
	/**
	 * Each line is prefixed with "<sessionId>-" so messages can be grouped by user session.
	 */
	public void logDebug(String debugMessage) { getLogger().debug(new StringBuilder(String.valueOf(getSession().getId())).append("-").append(debugMessage).toString());};
	public void logInfo(String infoMessage) {getLogger().info(new StringBuilder(String.valueOf(getSession().getId())).append("-").append(infoMessage).toString());};
	
	
	/*
	 * PRIVATE MEMBERS
	 */
	private UserProcessManager getProcessManager(HttpSession httpSession)throws Throwable {
		// Keeps one UserProcessManager per HTTP session. It is created on first use and stored
		// under USER_PROCESS_MANAGER for later calls.
		UserProcessManager userProcessManager=(UserProcessManager) httpSession.getAttribute(USER_PROCESS_MANAGER);
		if (userProcessManager ==null){
			userProcessManager=new UserProcessManager(httpSession);
			REFServerConfiguration.getInstance().getStringParamByValue("ref.process.manager.plugin");
			httpSession.setAttribute(USER_PROCESS_MANAGER, userProcessManager);						
		}
		return userProcessManager;
	}
}
