/*
 * Starts an embedded Jetty server on loopback with one servlet. The servlet parses each request
 * into a MultipartPostParameter kept in a static field, so each test posts a body and then
 * inspects that object. A plain form post checks that both parameters and request attributes are
 * readable. A multipart post checks field values, how file parts are reported and stored,
 * validation, and clean().
 */
package org.dalreza.server.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MultipartPostParameter in a servlet, on a plain and on a multipart POST.
 */
public class MultipartPostParameterTest {

	private static Server server;
	private static String url;
	private static File uploadDir;
	/**
	 * Set by the servlet after a successful parse; tests read it once post() has returned.
	 */
	private static MultipartPostParameter parsed;

	/**
	 * Parses each POST into {@link #parsed}, storing files in {@link #uploadDir}, and answers the session id.
	 */
	public static class UploadServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			// Set before parsing so the plain-post test can check that getParameter also answers
			// request attributes.
			request.setAttribute("origin", "servlet");
			MultipartPostParameter parameters = new MultipartPostParameter(request);
			try {
				parameters.parseParameter(uploadDir.getPath());
			} catch (Throwable e) {
				throw new ServletException(e);
			}
			parsed = parameters;
			// The session id goes back to the client because stored file names end with it.
			response.getWriter().print(request.getSession().getId());
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		uploadDir = Files.createTempDirectory("uploads").toFile();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new UploadServlet()), "/upload");
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + connector.getLocalPort() + "/upload";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private String post(String contentType, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		// Reading the response waits for doPost to finish, so parsed is set when this returns. An
		// error status makes getInputStream throw.
		return new String(connection.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void plainPostGivesAttributesAndFirstParameterValues() throws Throwable {
		post("application/x-www-form-urlencoded", "title=Hello&tag=a&tag=b");
		assertFalse(parsed.isMultipart());
		assertEquals("Hello", parsed.getParameter("title"));
		// With a repeated name, only the first value is returned.
		assertEquals("a", parsed.getParameter("tag"));
		assertEquals("servlet", parsed.getParameter("origin"));
		assertNull(parsed.getParameter("missing"));
	}

	@Test
	public void multipartPostStoresTheFileUntilClean() throws Throwable {
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nReport\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\\\docs\\\\a.txt\"\r\nContent-Type: text/plain\r\n\r\nhello file\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"empty\"; filename=\"\"\r\nContent-Type: application/octet-stream\r\n\r\n\r\n"
				+ "--XyZ--\r\n";
		String session = post("multipart/form-data; boundary=XyZ", body);
		assertTrue(parsed.isMultipart());
		assertEquals("Report", parsed.getParameter("title"));
		// A file part answers FILE_PRESENTE. A file part with an empty filename answers "" and
		// stores nothing, which is why one file is listed.
		assertEquals("FILE_PRESENTE", parsed.getParameter("file"));
		assertEquals("", parsed.getParameter("empty"));
		assertEquals(1, parsed.getFileResultList().size());
		File stored = parsed.getFileResultList().get(0);
		// Only the last segment of the client's backslash path is kept, and the session id is
		// appended: C:\docs\a.txt becomes a.txt followed by the id.
		assertEquals(new File(uploadDir, "a.txt" + session), stored);
		assertEquals("hello file", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));

		// Passes when every named field has a value. Otherwise it throws NullPointerException
		// naming the field, and the empty file part counts as missing.
		parsed.validateForm(new String[] { "title", "file" });
		try {
			parsed.validateForm(new String[] { "title", "empty" });
			fail();
		} catch (NullPointerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("empty"));
		}
		// Deletes the stored file and empties the parameters.
		parsed.clean();
		assertFalse(stored.exists());
		assertNull(parsed.getParameter("title"));
	}
}
