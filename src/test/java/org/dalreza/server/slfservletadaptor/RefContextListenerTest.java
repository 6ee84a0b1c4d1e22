/*
 * Starts the example webapp and checks what its context listener set up. It then talks to the
 * mediator servlet, either over raw HTTP or through ProcessProxyManager. The raw requests show a
 * 406 for each rejected header combination tested. They also show that an unreadable body with the
 * accepted SLFClient/2.0 headers is answered by a serialized DataTransporter carrying an
 * exception. The proxy tests send a heartbeat, then open and close ClassLoaderService.
 */
package org.dalreza.server.slfservletadaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.dalreza.common.adaptortransfertinfo.DataTransporter;
import org.dalreza.common.httptransaction.ProcessProxyManager;
import org.dalreza.server.WebappServer;
import org.dalreza.server.interapplicationenvironment.ConfigProcessHandler;
import org.junit.Test;

/**
 * The start of the example webapp through RefContextListener, and the mediator's answer over HTTP.
 */
public class RefContextListenerTest {

	@Test
	public void startReadsTheProcessConfigurationAndInstallsTheSandbox() throws Exception {
		WebappServer.start(WebappServer.EXAMPLE);
		// The start installs a SecurityManager for the whole JVM.
		assertNotNull(System.getSecurityManager());
		// With a null first argument, the short name is resolved from the configuration read at
		// start.
		assertEquals("org.dalreza.server.classloader.ClassLoaderService",
				ConfigProcessHandler.getInstance().getClassFullName(null, "ClassLoaderService"));
	}

	@Test
	public void mediatorRefusesAnotherClient() throws Exception {
		assertEquals(406, post("Browser", "2.0"));
		assertEquals(406, post("SLFClient", "1.0"));
		assertEquals(406, post("SLFClient", null));
	}

	private int post(String userAgent, String version) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(WebappServer.mediatorURL(WebappServer.EXAMPLE)).openConnection();
		connection.setRequestProperty("User-Agent", userAgent);
		// A null version leaves the header out entirely, which covers the case of a missing
		// version.
		if (version != null) {
			connection.setRequestProperty("CLIENT_VERSION_KEY", version);
		}
		// getResponseCode sends the request. No body is written, so it goes as a GET.
		return connection.getResponseCode();
	}

	@Test
	public void mediatorAnswersABodyItCannotReadWithTheError() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(WebappServer.mediatorURL(WebappServer.EXAMPLE)).openConnection();
		connection.setRequestProperty("User-Agent", "SLFClient");
		connection.setRequestProperty("CLIENT_VERSION_KEY", "2.0");
		// setDoOutput turns the request into a POST. The bytes of "hello" are not a Java
		// serialization stream, so the mediator cannot read them.
		connection.setDoOutput(true);
		connection.getOutputStream().write("hello".getBytes());
		// The answer comes back as a Java-serialized object even though the request could not be
		// read.
		Object answer = new ObjectInputStream(connection.getInputStream()).readObject();
		assertNotNull(((DataTransporter) answer).getProcessException());
	}

	@Test
	public void heartBeatWithoutPlugin() throws Throwable {
		ProcessProxyManager proxy = ProcessProxyManager.getInstance(true);
		proxy.setEndPointURL(WebappServer.mediatorURL(WebappServer.EXAMPLE));
		DataTransporter beat = new DataTransporter();
		// A heartbeat is an internal operation. With no plugin configured it must come back
		// without an exception.
		beat.setInternalOperation(DataTransporter.HEART_BEAT);
		assertNull(proxy.execTransaction(beat).getProcessException());
	}

	@Test
	public void mediatorAnswersADataTransporter() throws Throwable {
		ProcessProxyManager proxy = ProcessProxyManager.getInstance(true);
		proxy.setEndPointURL(WebappServer.mediatorURL(WebappServer.EXAMPLE));
		String instance = (String) proxy.openProcess("ClassLoaderService");
		// The instance name the mediator returns begins with the process name.
		assertTrue(instance.startsWith("ClassLoaderService_"));
		// The instance is closed so it does not stay open on the server.
		proxy.closeProcess(instance);
	}
}
