package org.dalreza.common.httptransaction.threadedprocesspolling;

import org.dalreza.common.process.ThreadedProcessExecutionState;

/**
 * Told the state of a threaded process action at each poll, until the state says stopped.
 */
public interface ThreadedProcessStateListener {
	public void processStateChanged(String threadedActionKey, ThreadedProcessExecutionState state);
}
