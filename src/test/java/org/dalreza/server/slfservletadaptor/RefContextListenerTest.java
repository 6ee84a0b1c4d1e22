package org.dalreza.server.slfservletadaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.dalreza.common.httptransaction.ProcessProxyManager;
import org.dalreza.server.ExampleServer;
import org.dalreza.server.interapplicationenvironment.ConfigProcessHandler;
import org.junit.Test;

/**
 * The start of the example webapp through RefContextListener, and the mediator's answer over HTTP.
 */
public class RefContextListenerTest {

	@Test
	public void startReadsTheProcessConfigurationAndInstallsTheSandbox() throws Exception {
		ExampleServer.start();
		assertTrue(ExampleServer.context().isAvailable());
		assertNotNull(System.getSecurityManager());
		assertEquals("org.dalreza.server.classloader.ClassLoaderService",
				ConfigProcessHandler.getInstance().getClassFullName(null, "ClassLoaderService"));
	}

	@Test
	public void mediatorRefusesAnotherClient() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(ExampleServer.mediatorURL()).openConnection();
		connection.setRequestProperty("User-Agent", "Browser");
		connection.setRequestProperty("CLIENT_VERSION_KEY", "2.0");
		assertEquals(406, connection.getResponseCode());
	}

	@Test
	public void mediatorAnswersADataTransporter() throws Throwable {
		ProcessProxyManager proxy = ProcessProxyManager.getInstance(true);
		proxy.setEndPointURL(ExampleServer.mediatorURL());
		String instance = (String) proxy.openProcess("ClassLoaderService");
		assertTrue(instance.startsWith("ClassLoaderService_"));
		proxy.closeProcess(instance);
	}
}
