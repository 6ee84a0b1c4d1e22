package org.dalreza.common.script;

/**
 * Gives scripts a handle on a process by its name.
 */
public interface ScriptProcessProxy {

	/**
	 * @return a new handle, still closed, on the named process
	 */
	ScriptProcessManage getProcessManageByName(String processName);
}
