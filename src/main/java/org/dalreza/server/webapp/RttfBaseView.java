package org.dalreza.server.webapp;

import com.vaadin.ui.Window;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpSession;

import org.dalreza.server.process.RefProcess;

/**
 * Main window class named by the application's app_class_name property. It must extend this class
 * and needs a public no-argument constructor.
 */
public abstract class RttfBaseView extends Window {
	abstract public void init();
	abstract public String getAppplicationTitle();
	
	/*
	 * Convenience methods delegating to the owning application
	 */
	public void logDebug(String debugMessage) {((RttfITMillApplication)this.getApplication()).logDebug(debugMessage);};
	/**
	 * These helpers cast getApplication() to RttfITMillApplication. They only work while this
	 * window is attached to an application of that type.
	 */
	public RefProcess openProcess(String processName,String processParentInstance) throws Throwable {return ((RttfITMillApplication)this.getApplication()).openProcess(processName,processParentInstance);}
	public void closeProcess(RefProcess processToClose)throws Throwable {	((RttfITMillApplication)this.getApplication()).closeProcess(processToClose);}
	public void logInfo(String infoMessage){((RttfITMillApplication)this.getApplication()).logInfo(infoMessage);};
	public HttpSession getSession(){return ((RttfITMillApplication)this.getApplication()).getSession();}
	public URL getResourceURLWebContentRelative(String resourcePath)throws MalformedURLException{return ((RttfITMillApplication)this.getApplication()).getResourceURLWebContentRelative(resourcePath);}
}
