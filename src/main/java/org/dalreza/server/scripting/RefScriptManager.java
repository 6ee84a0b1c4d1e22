package org.dalreza.server.scripting;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.tools.shell.Global;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.scripting.api.RefApiEchoTest;
import org.dalreza.server.scripting.api.RefApiHelp;
import org.dalreza.server.scripting.api.RefApiLoader;
import org.dalreza.server.scripting.api.RefScriptApiGroup;

/**
 * RefScriptManager, provide script engine and factory for Rhino
 * interpreter
 */
public class RefScriptManager {

	/*
	 * HashTable containing registered interface group, the key is the name of
	 * the interface group
	 */
	private Hashtable<String, Class<?>> apiGroupClass = new Hashtable<String, Class<?>>();
	/*
	 * Log
	 */
	private Logger logInstance = null;

	/*
	 * Instance to this class
	 */
	private static RefScriptManager instance = null;

	/*
	 * If the instance is initialized
	 */
	private Boolean initialized = false;

	// RHINO Initialize the ContextFactory with your subclass factory.
	static {
		ContextFactory.initGlobal(new RefScriptContextFactory());

	}

	private RefScriptManager() {

	}

	/**
	 * Obtain the instance of this class
	 * 
	 * @return the instance of this class
	 */
	public synchronized static RefScriptManager getInstance() {
		if (instance == null) {
			instance = new RefScriptManager();

			instance.setLogger(RTTFLogManager.getLogInstance(RefScriptManager.class
					.getName()));
		}
		return instance;
	}

	/**
	 * Add a new interface group representing an api class
	 * 
	 * @param apiClassGourp
	 */
	public synchronized void addApiGroup(Class<?> apiClassGourp)
			throws InstantiationException, IllegalAccessException {
		RefScriptApiGroup apiGroupDescription = apiClassGourp
				.getAnnotation(RefScriptApiGroup.class);
		if (apiGroupDescription == null) {
			return;
		}

		this.getApiGroupClass()
				.put(apiGroupDescription.name(), apiClassGourp);
		logInstance.info(String.format("RefScriptManager api %s installed",
				apiGroupDescription.name()));

	}

	public synchronized RefScriptEngine getNewScriptEngineInstance(OutputStream outStream) {
	      RefScriptEngine resultEngine = getNewScriptEngineInstance();
	      if(resultEngine != null){
	    	  resultEngine.getGlobal().setOut(new PrintStream(outStream,true));
	      }
	      
	      return resultEngine;
	}
	/**
	 * Return a new ScriptEngine instance
	 * 
	 * @return a new ScriptEngine instance
	 */
	public synchronized RefScriptEngine getNewScriptEngineInstance() {
		RefScriptContext refScriptContext = (RefScriptContext) RefScriptContextFactory
				.getGlobal().enterContext();

		RefScriptEngine refScriptEngine = new RefScriptEngine(
				refScriptContext, new Global(refScriptContext));

		try {
			refScriptContext
					.setClassShutter(new RefScriptClassShutter());
		} catch (Exception securityException) {
			// the context already has a class shutter
		}

		Enumeration<String> apiGroupKey = this.getApiGroupClass().keys();

		while (apiGroupKey.hasMoreElements()) {
			Object apiGroupInstance = null;

			String apiGroupName = apiGroupKey.nextElement();
			try {
				apiGroupInstance = this.getApiGroupClass().get(apiGroupName)
						.newInstance();

				ScriptableObject.putProperty(refScriptEngine.getScope(),
						apiGroupName, Context.javaToJS(apiGroupInstance,
								refScriptEngine.getScope()));

			} catch (InstantiationException e) {

			} catch (IllegalAccessException e) {

			}
		}
		Context.exit();

		logInstance.info(String.format(
				"RefScriptEngine whit serial %s instantiated",
				refScriptEngine.getEngineUUID().toString()));

		return refScriptEngine;
	}

	private void setLogger(Logger logInstance) {
		this.logInstance = logInstance;
	}

	/**
	 * Initialize the class
	 * 
	 * @throws ScriptException
	 *             the scripting subsystem throws an exception
	 */
	public void init() throws ScriptException, InstantiationException,
			IllegalAccessException, ClassNotFoundException {

		synchronized (initialized) {
			if (initialized)
				return;

			addApiGroup(RefApiHelp.class);
			addApiGroup(RefApiEchoTest.class);
			// the groups of the API XML (ref.api.config.path)
			for (String apiGroupName : RefApiLoader.getInstance().getAllApiGroupNames())
				addApiGroup(Class.forName(RefApiLoader.getInstance().getClassFullName(null, apiGroupName)));
			initialized = true;
		}
	}

	public Hashtable<String, Class<?>> getApiGroupClass() {
		return apiGroupClass;
	}

	/**
	 * Return the interface group Class representing the interface group
	 * 
	 * @param apiGroupName
	 *            the name of the interface group
	 * @return the interface group Class
	 */
	public Class<?> getApiGroup(String apiGroupName) {
		return this.getApiGroupClass().get(apiGroupName);
	}

}
