package org.dalreza.server;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The example webapp in an embedded Jetty, started once for the test JVM, as a container deploys it.
 */
public class ExampleServer {

	private static Server server = null;
	private static WebAppContext context = null;

	public static synchronized String start() throws Exception {
		if (server == null) {
			server = new Server(0);
			context = new WebAppContext("example/webapp", "/example");
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			if (context.getUnavailableException() != null) {
				throw new IllegalStateException(context.getUnavailableException());
			}
		}
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/example";
	}

	public static String mediatorURL() throws Exception {
		return start() + "/REFServletMediator";
	}

	public static synchronized WebAppContext context() {
		return context;
	}
}
