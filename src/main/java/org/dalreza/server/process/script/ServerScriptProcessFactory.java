package org.dalreza.server.process.script;

import org.dalreza.common.script.ScriptProcessManage;
import org.dalreza.common.script.ScriptProcessProxy;

/**
 * This factory is registered in the bindings of the 
 * Script Engine so it can be used by the script code for
 * instantiate process at the server side bridging between the
 * server side and client side api
 *
 */
public class ServerScriptProcessFactory implements ScriptProcessProxy {
	
	private ScriptEngineProcessManager sepm= null;
	
	ServerScriptProcessFactory(ScriptEngineProcessManager sepm) {
		this.sepm= sepm;
	}

	/**
	 * Each call returns a new handle that starts closed; nothing is cached, so two calls with the
	 * same name give independent handles.
	 */
	public ScriptProcessManage getProcessManageByName(String processName) {
		return new ServerScriptProcessManage(processName, sepm);
	}

}
