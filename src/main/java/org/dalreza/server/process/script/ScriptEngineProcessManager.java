/*
 * Gives script code access to a server sandbox that starts processes, stops them and runs actions
 * on them. The constructor creates the sandbox with this object as its container. It can load a
 * user process manager plugin whose class name comes from configuration, then sets the class
 * accessor and initializes the sandbox. startProcess, stopProcess, execAction and getCommonArea
 * all delegate to the sandbox. Subclasses supply setAuthenticationInfo.
 */
package org.dalreza.server.process.script;

import java.util.Hashtable;
import java.util.UUID;

import javax.servlet.http.HttpSessionEvent;

import org.apache.log4j.Logger;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.interapplicationenvironment.ConfigProcessHandler;
import org.dalreza.server.interapplicationenvironment.RefExecutionSandBox;
import org.dalreza.server.interapplicationenvironment.RefSandBoxContainer;
import org.dalreza.server.plugins.REFUserProcessManagerPlugin;

public abstract class ScriptEngineProcessManager implements RefSandBoxContainer {

	/**
	 * Random per instance and used only to tell instances apart in the log.
	 */
	protected UUID engineUUID= UUID.randomUUID();
	protected RefExecutionSandBox sandboxProcessExecution= null;
	protected Logger logger= RTTFLogManager.getLogInstance(ScriptEngineProcessManager.class.getName());
	
	public ScriptEngineProcessManager() throws Throwable {
		super();
		
		logger.info(String.format("The ScriptEngineProcessManager %s has been created", engineUUID.toString()));
    	sandboxProcessExecution= new RefExecutionSandBox(null, this);
		
    	// When the parameter is absent, no plugin is set.
    	String pluginName= REFServerConfiguration.getInstance().getStringParamByValue("ref.process.manager.plugin");
    	
    	if (pluginName!=null) {
    		// The named class needs a public no-argument constructor and must implement
    		// REFUserProcessManagerPlugin, or the constructor fails with an exception.
    		sandboxProcessExecution.setUserProcessManagerPlugin((REFUserProcessManagerPlugin)Class.forName(pluginName).newInstance());
    	}

    	// The accessor and plugin are set before init, so the sandbox starts with them in place.
    	sandboxProcessExecution.setExecutionClassAccessor(ConfigProcessHandler.getInstance());
    	sandboxProcessExecution.init();
    	
    	logger.info(String.format("The ScriptEngineProcessManager %s has initialized", engineUUID.toString()));
	}
	
	public abstract void setAuthenticationInfo(String authenticationInfo) throws Throwable;	
	
	public Hashtable<Object, Object> getCommonArea(){
		return sandboxProcessExecution.getCommonArea();
	}
	
	public void stopProcess(String processInstanceName) throws Throwable{
		sandboxProcessExecution.stopProcess(processInstanceName);
	};

	public String startProcess(String processName, String processParentInstance) throws Throwable{
		// The started process's name is returned as the instance identifier that later stopProcess
		// and execAction calls take.
		return sandboxProcessExecution.startProcess(processName, processParentInstance).getProcessName();
	};

	public Object execAction(String processInstanceName, String processAction,
			Object paramData) throws Throwable{
		return sandboxProcessExecution.execAction(processInstanceName, processAction, paramData);
	};

	/**
	 * Session events are ignored because this manager is not tied to an HTTP session.
	 */
	public void sessionCreated(HttpSessionEvent event) {
		// do nothing
		
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		// do nothing
		
	}

	@Override
	public void sandboxHasHalted() {
		logger.info(String.format("The ScriptEngineProcessManager %s has halted", engineUUID.toString()));
	}
	
	/**
	 * Called from RefScriptBatchJob.deinit to halt the sandbox when the job ends.
	 */
	public void deinit(){
		logger.info(String.format("The ScriptEngineProcessManager %s is going to be deinitilized and halted", engineUUID.toString()));
		sandboxProcessExecution.deinit();
	}
	

}
