package org.dalreza.common.script;

/**
 * Handle on one process used from scripts: it opens an instance, runs actions on it and closes
 * it. The implementations do the calls.
 */
public abstract class ScriptProcessManage {

	private String processName = null;

	/**
	 * Instance of the opened process, null when not opened.
	 */
	private String processInstance = null;

	/**
	 * Instance of the parent process, for openAsChild.
	 */
	private String processParentInstance = null;

	public ScriptProcessManage(String processName) {
		this.processName = processName;
	}

	/**
	 * Opens the process instance; does nothing if it is already open.
	 */
	public abstract void open() throws Throwable;

	/**
	 * Opens the process as child of the given instance.
	 */
	public abstract void openAsChild(String parentInstance) throws Throwable;

	/**
	 * Closes the process instance.
	 */
	public abstract void close() throws Throwable;

	/**
	 * Runs an action without parameters.
	 */
	public abstract Object execAction(String processAction) throws Throwable;

	/**
	 * Runs an action with parameters.
	 */
	public abstract Object execAction(String processAction, Object... data) throws Throwable;

	/**
	 * Hook for transaction handling.
	 */
	public abstract void finishTransaction();

	public String getProcessName() {
		return processName;
	}

	public String getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(String processInstance) {
		this.processInstance = processInstance;
	}

	public String getProcessParentInstance() {
		return processParentInstance;
	}

	public void setProcessParentInstance(String processParentInstance) {
		this.processParentInstance = processParentInstance;
	}
}
