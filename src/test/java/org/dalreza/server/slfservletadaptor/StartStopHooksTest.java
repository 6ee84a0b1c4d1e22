/*
 * Starts and stops the TEST webapp and compares, in order, the events RecordingPlugin collected.
 * It then runs init and deinit again with missing plugin classes configured. This checks that both
 * failures are logged and that initialization still completes.
 */
package org.dalreza.server.slfservletadaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.dalreza.server.WebappServer;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.interapplicationenvironment.RefGlobalInitializationManager;
import org.dalreza.server.testapp.RecordingPlugin;
import org.junit.Test;

/**
 * START_HOOK, ref.init.plugin and the system plugin at start; ref.deinit.plugin and STOP_HOOK at stop.
 */
public class StartStopHooksTest {

	@Test
	public void hooksAndPluginsRunAtStartAndStop() throws Exception {
		WebappServer.start(WebappServer.TEST);
		// At start, the hook sees an open connection, then ref.init.plugin runs customInit, then
		// the system plugin runs init.
		assertEquals(Arrays.asList("hook with connection true", "customInit", "init"), RecordingPlugin.EVENTS);
		// The list is cleared so the next comparison holds only events from the stop.
		RecordingPlugin.EVENTS.clear();
		WebappServer.stop();
		assertEquals(Arrays.asList("customDeinit", "sessionWillBeClosed", "hook with connection true"), RecordingPlugin.EVENTS);

		// a start with plugin classes that are missing: the start goes on, and its log says so
		StringWriter log = new StringWriter();
		// The plugin errors are logged under the mediator's logger, so the appender is added to
		// that logger.
		Logger.getLogger(REFServletMediator.class.getName()).addAppender(new WriterAppender(new SimpleLayout(), log));
		// Both plugin keys point at a class that does not exist, so each init path fails
		// separately.
		REFServerConfiguration.getInstance().addParamKeyVaule("ref.process.manager.plugin", "org.dalreza.server.testapp.MissingPlugin");
		REFServerConfiguration.getInstance().addParamKeyVaule("ref.init.plugin", "org.dalreza.server.testapp.MissingPlugin");
		RefGlobalInitializationManager.getInstance().init();
		RefGlobalInitializationManager.getInstance().deinit();
		assertTrue(log.toString(), log.toString().contains("SystemProcessManager Init Plugin error:java.lang.ClassNotFoundException"));
		assertTrue(log.toString().contains("RTTF Init Plugin error:java.lang.ClassNotFoundException"));
		// The init plugin failed, so its success message must never be logged.
		assertFalse(log.toString().contains("RTTF Init Plugin Call: OK!"));
	}
}
