package org.dalreza.server.slfservletadaptor;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.dalreza.server.WebappServer;
import org.dalreza.server.testapp.RecordingPlugin;
import org.junit.Test;

/**
 * START_HOOK, ref.init.plugin and the system plugin at start; ref.deinit.plugin and STOP_HOOK at stop.
 */
public class StartStopHooksTest {

	@Test
	public void hooksAndPluginsRunAtStartAndStop() throws Exception {
		WebappServer.start(WebappServer.TEST);
		assertEquals(Arrays.asList("hook with connection true", "customInit", "init"), RecordingPlugin.EVENTS);
		RecordingPlugin.EVENTS.clear();
		WebappServer.stop();
		assertEquals(Arrays.asList("customDeinit", "sessionWillBeClosed", "hook with connection true"), RecordingPlugin.EVENTS);
	}
}
