/*
 * Evaluates JavaScript in one Rhino context with a shell Global, whose scope is built once in the
 * constructor, so successive evalScript calls on the same engine share variables. The Global's
 * streams can be redirected, and a random UUID tells engines apart.
 */
package org.dalreza.server.scripting;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.UUID;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.tools.shell.Global;

/**
 * Class representing the script engine
 */
public class RefScriptEngine {

	private RefScriptContext scriptContext = null;
	private Global global = null;
	private UUID engineUUID = UUID.randomUUID();
	private Scriptable scope = null;

	protected RefScriptEngine(RefScriptContext scriptContext, Global global) {
		setScriptContext(scriptContext);
		setGlobal(global);
		// initStandardObjects fills the given Global with the standard objects and returns it, so
		// the scope and the Global are the same object.
		setScope(scriptContext.initStandardObjects(getGlobal()));
	}

	public Object evalScript(String script, String name) {

		Object result = null;
		try {

			// Entering through the factory lets its hooks apply, and the exit in finally balances
			// this enter.
			getScriptContext().getFactory().enterContext(getScriptContext());
			result = getScriptContext().evaluateString(getScope(), script, name,
					1, null);
		} catch (Exception e) {

			// A script that throws an Exception yields null; an Error, like the factory's timeout,
			// is not caught here and propagates.
			return result;
		} finally {
			RefScriptContext.exit();
		}
		return result;
	}

	public void setScriptContext(RefScriptContext scriptContext) {
		this.scriptContext = scriptContext;
	}

	public RefScriptContext getScriptContext() {
		return this.scriptContext;
	}

	public void setGlobal(Global global) {
		this.global = global;
	}

	public Global getGlobal() {
		return this.global;
	}

	/**
	 * Set err output
	 * @param err
	 */
	public void setErr(PrintStream err) {
		global.setErr(err);
	}


	/**
	 * Set stdin
	 * @param in
	 */
	public void setIn(InputStream in) {
		global.setIn(in);
	}
	

	/**
	 * Set stdout
	 * 
	 * @param out
	 */
	public void setOut(PrintStream out) {
		global.setOut(out);
	}

	/**
	 *  Get unique UUID for the current running instance
	 */
	public UUID getEngineUUID() {
		return this.engineUUID;
	}
	

	public void setScope(Scriptable scope) {

		this.scope = scope;
	}
	

	public Scriptable getScope() {
		return this.scope;
	}
}
