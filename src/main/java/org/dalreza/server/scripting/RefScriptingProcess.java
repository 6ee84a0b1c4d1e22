/*
 * Exposes script execution as a process action: init registers the API groups, and each execScript
 * call builds a fresh engine whose printed output goes to a buffer, evaluates the script, and
 * returns the buffered text.
 */
package org.dalreza.server.scripting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.script.ScriptException;

import org.dalreza.server.interapplicationenvironment.ProcessActionDescription;
import org.dalreza.server.interapplicationenvironment.ProcessDescription;
import org.dalreza.server.process.RefProcess;

@ProcessDescription
public class RefScriptingProcess extends RefProcess{

	public RefScriptingProcess() {
	}

	/**
	 * Binds the API groups in the script manager before the first script runs.
	 */
	@Override
	public void init() throws Throwable {
		RefScriptManager.getInstance().init();
	}

	@ProcessActionDescription
	public String execScript(String script) throws ScriptException, IOException{
		ByteArrayOutputStream scriptOutput = new ByteArrayOutputStream();
		RefScriptEngine engine = 	RefScriptManager.getInstance().getNewScriptEngineInstance(scriptOutput);
		// The evaluation result is discarded; only printed text is returned, and a script that
		// throws an Exception returns whatever it printed first.
		engine.evalScript(script, "nome");
		scriptOutput.flush();
		return new String (scriptOutput.toByteArray());
	    
	}
}
