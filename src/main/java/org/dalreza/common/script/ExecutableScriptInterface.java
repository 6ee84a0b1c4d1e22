package org.dalreza.common.script;

/**
 * What a job script evaluates to: the object whose executeScript runs the job.
 */
public interface ExecutableScriptInterface {

	/**
	 * Runs the script job.
	 * 
	 * @return the result of the job
	 */
	Object executeScript() throws Throwable;
}
