/*
 * Runs a Groovy script as a batch job. init creates the engine and fills its bindings with a
 * process factory, a logger that writes to the job output, and the job's input parameters. execute
 * asks the subclass for the script source and evaluates it, casts the result to an executable
 * interface, runs it and keeps the returned value. The factory is built when a process manager is
 * set, so the manager must be set before init for the script to see it.
 */
package org.dalreza.server.process.script;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import org.dalreza.common.exception.RefException;
import org.dalreza.common.script.ExecutableScriptInterface;
import org.dalreza.common.script.RefEngineLogger;
import org.dalreza.common.script.RefScriptEngine;
import org.dalreza.server.process.job.RefBatchJob;

public abstract class RefScriptBatchJob extends RefBatchJob {
	
	private String submitterIdentification= null;
	private ScriptEngineProcessManager scriptProcessManager= null;
	private RefScriptEngine engine= null;
	private ServerScriptProcessFactory manageProcessFactory= null;
	private String scriptToExecute= null;
	private Object scriptResult= null;
	/**
	 * Created with the job and filled by init, so callers can add entries through getBindings
	 * before init.
	 */
	private Bindings bindings= new SimpleBindings();
	private Boolean inizialized= false;
	
	public RefScriptBatchJob() {
		super();
		setProcessName(getClass().getName());
	};

	public void init() throws Throwable{
		super.init();
		
		engine= new RefScriptEngine("groovy"); 
		bindings.put("manageProcessFactory",manageProcessFactory);
		bindings.put("logger", new RefEngineLogger(getOut()));
		// Input parameters go in last, so one named "logger" or "manageProcessFactory" replaces
		// the fixed entry.
		if (getParamInput()!=null) bindings.putAll(getParamInput());
		engine.setBindings(bindings);
		inizialized= true;
	};

	
	protected abstract String loadScriptForEngine() throws Throwable;

	public void deinit() throws Throwable{
		if (scriptProcessManager!=null) scriptProcessManager.deinit();
		super.deinit();
		inizialized= false;
	};

	public void execute() throws Throwable{
		
		// Needs init first, because engine stays null until then.
		scriptToExecute= loadScriptForEngine();
		
		if (scriptToExecute==null){
			throw new Throwable("The source code for the script has not been found");
		};
		
		// Execute the script
		ExecutableScriptInterface evalProxyInterface= (ExecutableScriptInterface) engine.eval(scriptToExecute);
		
		// When eval returns null without an error, nothing runs and scriptResult keeps its earlier
		// value.
		if (evalProxyInterface!=null && ! engine.isErrorOccurred()) {
			scriptResult= evalProxyInterface.executeScript();
			// debug info print log
			getOut().println(String.format("Script result=%s",scriptResult));
		}else if(engine.isErrorOccurred()){
			throw new RefException(engine.getError());
		};
		
	};

	public String getSubmitterIdentification() {
		return submitterIdentification;
	}

	public void setSubmitterIdentification(String submitterIdentification) throws Throwable {
		this.submitterIdentification = submitterIdentification;
		
		// The id is passed on only if a manager is already set, because setScriptProcessManager
		// does not forward a stored id; set the manager first.
		if (getScriptProcessManager() !=null){
			getScriptProcessManager().setAuthenticationInfo(submitterIdentification);
		};
	}

	public ScriptEngineProcessManager getScriptProcessManager() {
		return scriptProcessManager;
	}

	public void setScriptProcessManager(
			ScriptEngineProcessManager scriptProcessManager) {
		this.scriptProcessManager = scriptProcessManager;
		// A null manager also clears the factory, so a later init binds null.
		if (this.scriptProcessManager==null) {
			manageProcessFactory= null;
			return;
		};
		manageProcessFactory= new ServerScriptProcessFactory(this.scriptProcessManager);
	}

	public Object getScriptResult() {
		return scriptResult;
	}
	public String getScriptToExecute() {
		return scriptToExecute;
	}
	public Bindings getBindings() {
		return bindings;
	}
	public RefScriptEngine getEngine() {
		return engine;
	}
	
	public Boolean isInizialized() {
		return inizialized;
	}

}
