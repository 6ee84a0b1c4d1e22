/*
 * Callback used to report that a keyed background action has finished.
 */
package org.dalreza.server.process;

public interface ThreadedProcessCommander {
	public abstract void processEnded(Object processKey, Object result);
}
