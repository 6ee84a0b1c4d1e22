package org.dalreza.common.script;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.dalreza.common.exception.RefException;

/**
 * Wrapper of a javax.script engine chosen by name (e.g. "groovy"). eval does not throw on script
 * errors: it records them, to be read with isErrorOccurred and getError.
 */
public class RefScriptEngine {

	private ScriptEngine engine = null;

	private boolean errorOccurred = false;

	private String error = null;

	/**
	 * @param engineName
	 *            name of the javax.script engine
	 * @throws RefException
	 *             when no engine with that name is available
	 */
	public RefScriptEngine(String engineName) throws RefException {
		engine = new ScriptEngineManager().getEngineByName(engineName);
		if (engine == null) {
			throw new RefException(String.format("Script engine %s not found", engineName));
		}
	}

	/**
	 * Sets the variables seen by the scripts (engine scope).
	 */
	public void setBindings(Bindings bindings) {
		engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
	}

	/**
	 * Evaluates the script.
	 * 
	 * @return the value of the script, null when an error occurred
	 */
	public Object eval(String script) {
		errorOccurred = false;
		error = null;
		try {
			return engine.eval(script);
		} catch (Exception e) {
			errorOccurred = true;
			error = e.toString();
			return null;
		}
	}

	/**
	 * @return true if the last eval failed
	 */
	public boolean isErrorOccurred() {
		return errorOccurred;
	}

	/**
	 * @return the error of the last eval, null if none
	 */
	public String getError() {
		return error;
	}
}
