/*
 * Serializable snapshot of the progress, result or failure of a process action run in its own
 * thread, with plain unchecked accessors.
 */
package org.dalreza.common.process;

import java.io.Serializable;

/**
 * Snapshot of a process action run in its own thread on the server.
 */
public class ThreadedProcessExecutionState implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both start at zero and nothing keeps current within max, so a progress ratio must guard
	 * against a zero max.
	 */
	private long currentTimeTask = 0;
	private long maxTimeTask = 0;
	private Object result = null;
	private Throwable exception = null;
	/**
	 * Stays false until setStopped; setting a result or exception leaves it unchanged.
	 */
	private boolean stopped = false;

	public long getCurrentTimeTask() {
		return currentTimeTask;
	}

	public void setCurrentTimeTask(long currentTimeTask) {
		this.currentTimeTask = currentTimeTask;
	}

	public long getMaxTimeTask() {
		return maxTimeTask;
	}

	public void setMaxTimeTask(long maxTimeTask) {
		this.maxTimeTask = maxTimeTask;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
}
