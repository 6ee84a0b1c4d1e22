package org.dalreza.server.interapplicationenvironment;

import java.util.Hashtable;

import org.dalreza.server.process.RefProcess;

/**
* This interface is necessary to expose the capability of starting, stopping process on the system.
*/
public interface UserProcessAccess {

	/**
	* Returns the common area bound to the current environment (Process, Session, Domain ...)
	*/	
	public Hashtable<Object, Object> getCommonArea();
	
	/**
	* Initialize the User process access environment
	*/
	public void init() throws Throwable;
	
	/**
	* Deinitialize the User process access environment
	*/	
	public void deinit() throws Throwable;
	
	/**
	* This method will stop all the started process controlled by the UserProcess access.
	*/
	public void disposeAllProcesses();
	
	/**
	* This method specify where to locate the process class to instantiate it. 
	* The parentProcessInstance specify where the instantiation has been called so that
	* it will go to be a sub instance of the calling process.
	*/
	public RefProcess startProcess(String processClassName, String parentProcessInstance)throws Throwable;
	
	/**
	* Starts a process given its class name and the optional parent process instance,
	* used to define the relationship in the parent-child path for the sub process.
	*/
	public RefProcess startProcessByClassName(String processClassName, String parentProcessInstance)throws Throwable;
	
	/**
	* Perform an action on a specific process instance.
	*/
	public Object execAction(String processInstanceName, String actionName, Object actionParameter)throws Throwable;
	
	/**
	* The running process instance will stop and will be closed.
	*/
	public void stopProcess(String processInstanceName)throws Throwable;	
	
	/**
	 * @param bypassSecurity the bypassSecurity to set
	 */
	public void setBypassSecurity(boolean bypassSecurity);


	/**
	 * @return the bypassSecurity
	 */
	public boolean isBypassSecurity();
	
	/**
	 * get the sessionID for the session
	 * @return the session id
	 */
	public String getSessionID();
	
	
	
}
