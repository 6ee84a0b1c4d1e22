/*
 * Each callback appends one string to RecordingPlugin.EVENTS, the list the tests read, so hooks
 * and plugin calls show up in order there.
 */
package org.dalreza.server.testapp;

import java.sql.Connection;

import org.dalreza.server.hook.HookAction;
import org.dalreza.server.plugins.REFDeinitPlugin;
import org.dalreza.server.plugins.REFInitPlugin;

/**
 * START_HOOK, STOP_HOOK, ref.init.plugin and ref.deinit.plugin of the tests' webapp.
 */
public class RecordingHooks implements HookAction, REFInitPlugin, REFDeinitPlugin {

	public void executeHook(Connection conn) {
		// Records only whether a connection was passed, so a null connection yields "hook with
		// connection false".
		RecordingPlugin.EVENTS.add("hook with connection " + (conn != null));
	}

	public void customInit() {
		RecordingPlugin.EVENTS.add("customInit");
	}

	public void customDeinit() {
		RecordingPlugin.EVENTS.add("customDeinit");
	}
}
