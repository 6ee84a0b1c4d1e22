package org.dalreza.server;

import org.dalreza.common.httptransaction.ProcessProxyManager;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * A webapp folder in an embedded Jetty, as a container deploys it. The framework keeps JVM-wide
 * state, so each test class runs in its own JVM (see the pom) and starts at most one webapp.
 */
public class WebappServer {

	/** The README's example application. */
	public static final String EXAMPLE = "example/webapp";
	/** The example's processes plus the tests' processes, plugins and hooks. */
	public static final String TEST = "src/test/webapp";

	private static Server server = null;
	private static String url = null;

	public static synchronized String start(String webappDir) throws Exception {
		return start(webappDir, null);
	}

	/**
	 * @param ssl with a TLS configuration the webapp is served over HTTPS only
	 * @return the base URL of the webapp
	 */
	public static synchronized String start(String webappDir, SslContextFactory.Server ssl) throws Exception {
		if (server == null) {
			server = new Server();
			ServerConnector connector;
			if (ssl == null) {
				connector = new ServerConnector(server);
			} else {
				HttpConfiguration https = new HttpConfiguration();
				https.addCustomizer(new SecureRequestCustomizer(false));
				connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
			}
			server.setConnectors(new Connector[] { connector });
			WebAppContext context = new WebAppContext(webappDir, "/app");
			// java:comp/env, as a container gives it
			context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(), new MetaInfConfiguration(),
					new FragmentConfiguration(), new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
			context.setParentLoaderPriority(true);
			context.setThrowUnavailableOnStartupException(true);
			server.setHandler(context);
			server.start();
			url = (ssl == null ? "http" : "https") + "://localhost:" + connector.getLocalPort() + "/app";
		}
		return url;
	}

	public static String mediatorURL(String webappDir) throws Exception {
		return start(webappDir) + "/REFServletMediator";
	}

	/**
	 * @return a handle on a process of the webapp, on a new client session (not yet open)
	 */
	public static RefServerProcessManage process(String mediatorURL, String processName) {
		ProcessProxyManager proxy = ProcessProxyManager.getInstance(true);
		proxy.setEndPointURL(mediatorURL);
		RefServerProcessManage process = new RefServerProcessManage(processName);
		process.setProcessProxyManager(proxy);
		return process;
	}

	public static synchronized void stop() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
