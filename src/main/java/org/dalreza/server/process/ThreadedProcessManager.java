/*
 * Runs process actions on new threads and tracks their state by key. launchProcessAction starts a
 * ThreadedProcessAction and stores it under a fresh key. When the action calls processEnded, a
 * final snapshot moves into the ended map. checkProcessState returns a finished state once and
 * then forgets it. For a running action, it returns a live snapshot instead. Access to both maps
 * goes through methods synchronized on this manager, except clear.
 */
package org.dalreza.server.process;

import java.util.Hashtable;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.common.process.ThreadedProcessExecutionState;
import org.dalreza.server.interapplicationenvironment.UserProcessManager;
import org.dalreza.server.interapplicationenvironment.thread.ThreadedProcessAction;

public class ThreadedProcessManager implements ThreadedProcessCommander {
	private Hashtable<String, ThreadedProcessAction> threadLaunched = new Hashtable<String, ThreadedProcessAction>();
	private Hashtable<Object, ThreadedProcessExecutionState> processEndedHash = new Hashtable<Object, ThreadedProcessExecutionState>();
	private Logger logger = null;
	
	public ThreadedProcessManager(UserProcessManager userProcessManager) {
		this.logger = RTTFLogManager.getLogInstance(ThreadedProcessManager.class.getName());
	}
	
	/**
	 * The key is the process name, an underscore and a random UUID, so repeated launches for one
	 * process get distinct keys.
	 */
	public synchronized String launchProcessAction(RefProcess targetProcess, String actionName, Object actionParam) throws Throwable {
		ThreadedProcessAction tpa;
		String threadedActionKey = null;
		Thread newThread = null;
		
		threadedActionKey = targetProcess.getProcessName() + "_" + UUID.randomUUID();
		
		tpa = new ThreadedProcessAction(this, targetProcess, actionName, actionParam, threadedActionKey);
		this.threadLaunched.put(threadedActionKey, tpa);
		newThread = new Thread(tpa);
		newThread.start();
		RTTFLogManager.info(this.logger, threadedActionKey + "/" + actionName + " is launched in thread mode");

		return threadedActionKey;
	}
	
	/**
	 * Returns null for a key that is not in the launched map. The current time is the end time,
	 * and the max is end minus start, so start 1000 and end 1500 give a current time of 1500 and a
	 * max of 500.
	 */
	private synchronized ThreadedProcessExecutionState getKeyThreadState(Object processKey) {
		ThreadedProcessExecutionState finalState;
		ThreadedProcessAction tpaEnded;

		synchronized (this) {
			tpaEnded = this.threadLaunched.get(processKey);
			if (tpaEnded == null) {
				return null;
			}
			finalState = new ThreadedProcessExecutionState();
			finalState.setCurrentTimeTask(tpaEnded.getEndTimeTask());
			finalState.setMaxTimeTask(tpaEnded.getEndTimeTask() - tpaEnded.getStartTimeTask());
			finalState.setResult(tpaEnded.getResultObject());
			finalState.setException(tpaEnded.getExceptionError());
			finalState.setStopped(tpaEnded.isEnded());
		}
		return finalState;
	}

	@Override
	public synchronized void processEnded(Object key, Object result) {
		ThreadedProcessExecutionState processState = this.getKeyThreadState(key);
		
		this.threadLaunched.remove(key);
		this.processEndedHash.put(key, processState);
		RTTFLogManager.info(this.logger, key + " as done threaded work");
	}
	
	/**
	 * An ended state is removed as it is returned, so a second call for the same key finds neither
	 * map entry and returns null.
	 */
	public synchronized ThreadedProcessExecutionState checkProcessState(Object processKey) {
		ThreadedProcessExecutionState state = null;
		
		if (this.processEndedHash.containsKey(processKey)) {
			state = this.processEndedHash.get(processKey);
			this.processEndedHash.remove(processKey);
		}
		else {
			state = this.getKeyThreadState(processKey);
		}
		
		return state;
	}
	
	/**
	 * Empties both maps without synchronizing on this manager, and does not stop threads that are
	 * still running.
	 */
	public void clear() {
		this.threadLaunched.clear();
		this.processEndedHash.clear();
	}
}
