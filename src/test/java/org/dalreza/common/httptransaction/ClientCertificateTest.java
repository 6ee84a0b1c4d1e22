/*
 * Builds two self-signed keystores with keytool, each trusting the other's certificate, and serves
 * the test webapp over HTTPS from an embedded Jetty that asks for a client certificate. The static
 * fields hold the client keystore and the mediator URL, set once in startHttps and shared by both
 * tests. Each test first sets the server DN the client will accept, then opens an Echo process
 * through the client keystore. One test reads the certificate identity the server puts in the
 * session's common area; the other expects the TLS handshake to fail.
 */
package org.dalreza.common.httptransaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.dalreza.server.WebappServer;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTPS with a client certificate: the server is trusted by its DN, and the certificate's identity
 * reaches the session's common area.
 */
public class ClientCertificateTest {

	private static final String SERVER_DN = "CN=localhost, OU=Host, O=Org, C=IT";
	private static File client;
	private static String mediator;

	@BeforeClass
	public static void startHttps() throws Exception {
		File dir = Files.createTempDirectory("certs").toFile();
		File server = new File(dir, "server.p12");
		client = new File(dir, "client.p12");
		// The server key pair gets SERVER_DN, so a client told to trust SERVER_DN accepts this
		// certificate.
		keytool("-genkeypair", "-alias", "server", "-dname", SERVER_DN, "-keystore", server.getPath());
		keytool("-genkeypair", "-alias", "client", "-dname", "CN=alice, OU=Personal Certificate, O=Org, C=IT",
				"-ext", "san=email:alice@example.org", "-keystore", client.getPath());
		keytool("-exportcert", "-alias", "server", "-keystore", server.getPath(), "-file", new File(dir, "server.cer").getPath());
		keytool("-exportcert", "-alias", "client", "-keystore", client.getPath(), "-file", new File(dir, "client.cer").getPath());
		// The client keystore trusts the server certificate, and the server keystore, which is
		// also its trust store, trusts the client certificate.
		keytool("-importcert", "-noprompt", "-alias", "trusted-server", "-keystore", client.getPath(), "-file", new File(dir, "server.cer").getPath());
		keytool("-importcert", "-noprompt", "-alias", "trusted-client", "-keystore", server.getPath(), "-file", new File(dir, "client.cer").getPath());

		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(server.getPath());
		ssl.setKeyStorePassword("secret");
		ssl.setTrustStorePath(server.getPath());
		ssl.setTrustStorePassword("secret");
		// Want rather than need: the server asks for a client certificate but does not require one
		// to finish the handshake.
		ssl.setWantClientAuth(true);
		// WebappServer starts at most one webapp per JVM, so both tests share this HTTPS server.
		mediator = WebappServer.start(WebappServer.TEST, ssl) + "/REFServletMediator";
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// Runs the keytool of the JVM that runs the tests.
		command.add(System.getProperty("java.home") + "/bin/keytool");
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-storepass", "secret"));
		// Only key generation takes the algorithm and a validity of two days; export and import
		// reject these options.
		if (args[0].equals("-genkeypair")) {
			command.addAll(Arrays.asList("-keyalg", "RSA", "-validity", "2"));
		}
		// Any nonzero exit of keytool fails the class setup.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	private RefServerProcessManage echo() throws Exception {
		// Called before each handle so the connection presents the client keystore and checks the
		// server against it.
		ProcessProxyManager.initSSL(client.getPath(), "secret", "secret");
		return WebappServer.process(mediator, "Echo");
	}

	@Test
	public void personalCertificateIdentityReachesTheProcess() throws Throwable {
		ProcessProxyManager.setServerTrustDN(SERVER_DN);
		RefServerProcessManage echo = echo();
		echo.open();
		// The identity read back is the certificate's email subject alternative name, not its CN.
		assertEquals("alice@example.org", echo.execAction("commonValue", "AUTH_IDENTIFIER_x509_PERSONAL_CERTIFICATE"));
	}

	@Test
	public void serverWithAnotherDNIsRefused() throws Throwable {
		// A DN that differs from the server certificate's, so the client refuses the server and
		// open throws before any action runs.
		ProcessProxyManager.setServerTrustDN("CN=other, OU=Host, O=Org, C=IT");
		try {
			echo().open();
			fail();
		} catch (SSLHandshakeException e) {
			// refused by the client
		}
	}
}
