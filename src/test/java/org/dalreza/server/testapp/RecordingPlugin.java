/*
 * Appends one string per process-manager callback to the shared EVENTS list, so tests can check
 * the order of process creation, closing, action runs and idle ticks. Create and close entries
 * carry the process's simple class name; action entries carry only the method name.
 */
package org.dalreza.server.testapp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dalreza.server.plugins.REFUserProcessManagerPlugin;

/**
 * The tests' process-manager plugin: it records each callback in EVENTS, which the tests' hooks
 * and processes share.
 */
public class RecordingPlugin extends REFUserProcessManagerPlugin {

	/**
	 * Synchronized because callbacks and hooks may add entries from other threads while tests copy
	 * or scan the list. Nothing shown removes entries, so tests can mark a size and read later
	 * entries with subList.
	 */
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	public void init() {
		EVENTS.add("init");
	}

	public void processWillBeCreated(Class<? extends Object> processClass) {
		EVENTS.add("willBeCreated " + processClass.getSimpleName());
	}

	public void processDidCreated(Class<? extends Object> processClass) {
		EVENTS.add("didCreated " + processClass.getSimpleName());
	}

	public void processWillBeClosed(Class<? extends Object> processClass) {
		EVENTS.add("willBeClosed " + processClass.getSimpleName());
	}

	public void processDidClosed(Class<? extends Object> processClass) {
		EVENTS.add("didClosed " + processClass.getSimpleName());
	}

	public void actionWillBeExecuted(Class<? extends Object> processClass, Method actionMethod) {
		// Only the method name is recorded, so same-named actions of different processes produce
		// the same entry.
		EVENTS.add("willExecute " + actionMethod.getName());
	}

	public void actionHasBeenExecuted(Class<? extends Object> processClass, Method actionMethod) {
		EVENTS.add("hasExecuted " + actionMethod.getName());
	}

	public void sessionWillBeClosed() {
		EVENTS.add("sessionWillBeClosed");
	}

	public void idleEvent() {
		EVENTS.add("idle");
	}
}
