package org.dalreza.server.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.dalreza.common.auth.AuthCallBack;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.interapplicationenvironment.RefGlobalInitializationManager;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Kerberos login of the service at the start (k5.* settings) and the acceptance of a client's initial
 * token, against a KDC on 127.0.0.1. The setting k5.kdc_server_address names a host only, so the KDC listens
 * on the Kerberos port 88. Runs in its own JVM: the start sets the JVM-wide JAAS configuration.
 */
public class RefGSSServerTest {

	private static final String REALM = "EXAMPLE.COM";
	private static SimpleKdcServer kdc;
	private static File keytab;

	@BeforeClass
	public static void startKdc() throws Exception {
		File dir = Files.createTempDirectory("kdc").toFile();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcHost("127.0.0.1");
		kdc.setKdcRealm(REALM);
		kdc.setAllowUdp(true);
		kdc.setKdcTcpPort(88);
		kdc.setKdcUdpPort(88);
		kdc.init();
		kdc.start();
		// only the k5.* settings tell where the KDC is
		System.clearProperty("java.security.krb5.conf");
		keytab = new File(dir, "service.keytab");
		kdc.createAndExportPrincipals(keytab, "HTTP/localhost");
		kdc.createPrincipals("HTTP/other");
		kdc.createPrincipal("client", "client-password");
	}

	@AfterClass
	public static void stopKdc() throws Exception {
		kdc.stop();
	}

	/**
	 * The start of a webapp whose context-params are these settings.
	 */
	private RefGSSServer start() {
		REFServerConfiguration configuration = REFServerConfiguration.getInstance();
		configuration.addParamKeyVaule("k5.activation", "true");
		configuration.addParamKeyVaule("k5.keytab_file_path", keytab.getPath());
		configuration.addParamKeyVaule("k5.kdc_server_address", "127.0.0.1");
		configuration.addParamKeyVaule("k5.service_realm", REALM);
		configuration.addParamKeyVaule("k5.service_principal", "HTTP/localhost@" + REALM);
		RefGlobalInitializationManager.getInstance().init();
		return RefAuthenticationManager.getInstance().getGssServerInstance();
	}

	/**
	 * The client logs in with its password and starts a context with the given service.
	 */
	private Object[] client(String service) throws Exception {
		Configuration password = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>()) };
			}
		};
		LoginContext login = new LoginContext("client", new Subject(), new AuthCallBack("client@" + REALM, "client-password"), password);
		login.login();
		return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<Object[]>) () -> {
			GSSManager manager = GSSManager.getInstance();
			GSSContext context = manager.createContext(manager.createName(service + "@" + REALM, GSSName.NT_USER_NAME),
					new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
			context.requestMutualAuth(true);
			return new Object[] { context, context.initSecContext(new byte[0], 0, 0) };
		});
	}

	@Test
	public void startLogsTheServiceInAndAcceptsAClientToken() throws Throwable {
		RefGSSServer server = start();
		assertNotNull(server);
		// k5.debug is not set
		assertEquals("false", System.getProperty("sun.security.krb5.debug"));
		Object[] client = client("HTTP/localhost");
		byte[] reply = server.acceptInizialToken((byte[]) client[1]);
		GSSContext context = (GSSContext) client[0];
		context.initSecContext(reply, 0, reply.length);
		assertTrue(context.isEstablished());
	}

	@Test
	public void tokenForAnotherServiceIsRefused() throws Throwable {
		RefGSSServer server = start();
		try {
			server.acceptInizialToken((byte[]) client("HTTP/other")[1]);
			fail();
		} catch (PrivilegedActionException e) {
			assertTrue(e.getException() instanceof GSSException);
		}
	}
}
