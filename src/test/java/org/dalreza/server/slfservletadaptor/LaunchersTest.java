/*
 * Fetches the example webapp's JNLP descriptor and applet page over HTTP and checks their text. A
 * further test starts a bare Jetty server holding only REFAppletServletCreator, to see the page it
 * writes when no jars are configured. get asserts status 200 and the exact content type, then
 * reads the body as UTF-8. count tallies the occurrences of a literal substring. The regexes
 * accept a tag's attributes in any order, so the tests do not fix the order the generators write
 * them in.
 */
package org.dalreza.server.slfservletadaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.dalreza.server.WebappServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * The JNLP descriptor and the applet page of the example webapp.
 */
public class LaunchersTest {

	private static String get(String url, String contentType) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		assertEquals(contentType, connection.getContentType());
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static int count(String text, String part) {
		// Pattern.quote treats part literally, and limit -1 keeps trailing empty strings, so a
		// match at the very end still counts. For example, "a<pa<p" split on "<p" gives
		// ["a","a",""], which is 3 pieces, so 2 matches.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void jnlpDescribesTheClientFromTheRequestsCodebase() throws Exception {
		String base = WebappServer.start(WebappServer.EXAMPLE);
		String jnlp = get(base + "/app.jnlp", "application/x-java-jnlp-file");
		assertTrue(jnlp, jnlp.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		// The group repeated {3} accepts the three attributes in any order. codebase must equal
		// the base URL the test requested, so it is taken from the request.
		assertTrue(jnlp, jnlp.matches("(?s).*<jnlp( spec=\"1.0\\+\"| codebase=\"" + base + "\"| href=\"app.jnlp\"){3}>.*"));
		assertTrue(jnlp, jnlp.contains("<description>Processes, scripts &amp; services of the example</description>"));
		assertTrue(jnlp, jnlp.contains("<description kind=\"tooltip\">dalreza example client</description>"));
		// Both jars must appear in this order, one per line.
		assertTrue(jnlp, jnlp.contains("<jar href=\"example-client.jar\"/>\n<jar href=\"dalreza-server.jar\"/>"));
		assertTrue(jnlp, jnlp.matches("(?s).*<extension( name=\"help\"| href=\"help.jnlp\"){2}/>.*"));
		assertTrue(jnlp, jnlp.matches("(?s).*<j2se( version=\"1.8\\+\"| href=\"http://java.sun.com/products/autodl/j2se\"){2}/>.*"));
		// The two arguments name the mediator endpoint and the SOAP service, and the document must
		// end right after application-desc.
		assertTrue(jnlp, jnlp.contains("<application-desc main-class=\"org.dalreza.example.client.ExampleClient\">\n"
				+ "<argument>REFServletMediator</argument>\n<argument>RefWSApiCallInterface</argument>\n</application-desc>\n</jnlp>"));
	}

	@Test
	public void appletPageHasBothObjectsWithEveryArgument() throws Exception {
		String page = get(WebappServer.start(WebappServer.EXAMPLE) + "/applet.html", "text/html");
		assertTrue(page, page.startsWith("<!DOCTYPE HTML PUBLIC"));
		// [^>]* keeps the match inside one object opening tag, so archive and the java: classid
		// must sit on the same object.
		assertTrue(page, page.matches("(?s).*<object[^>]* archive=\"example-client.jar,dalreza-server.jar\"[^>]* classid=\"java:org.dalreza.example.client.ExampleApplet\">.*"));
		assertTrue(page, page.contains("classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\""));
		assertTrue(page, page.contains("<param name=\"code\" value=\"org.dalreza.example.client.ExampleApplet\"/>"));
		// Each argument appears once in each of the two objects, so each count is 2.
		assertEquals(page, 2, count(page, "<param name=\"archive\" value=\"example-client.jar,dalreza-server.jar\"/>"));
		assertEquals(page, 2, count(page, "<param name=\"endpoint\" value=\"REFServletMediator\"/>"));
		assertEquals(page, 2, count(page, "<param name=\"service\" value=\"RefWSApiCallInterface\"/>"));
		// The page holds 7 params in total: code, plus 2 each of archive, endpoint and service.
		assertEquals(page, 7, count(page, "<param"));
	}

	@Test
	public void appletPageWithoutJarsNamesNoArchiveOnTheObjects() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the connector below.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder applet = context.addServlet(REFAppletServletCreator.class, "/applet.html");
		// Only INFO_TITLE is set, so the servlet has no jar list to write.
		applet.setInitParameter("INFO_TITLE", "a.Applet");
		server.setHandler(context);
		server.start();
		try {
			String page = get("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/applet.html", "text/html");
			// [^>]* cannot cross a closing bracket, so this checks only the attributes inside
			// object opening tags and not the param tags.
			assertFalse(page, page.matches("(?s).*<object[^>]* (name|archive)=\"archive\".*"));
			assertEquals(page, 2, count(page, "<param"));
		} finally {
			// The server is stopped in finally so a failed assertion does not leave its port open.
			server.stop();
		}
	}
}
