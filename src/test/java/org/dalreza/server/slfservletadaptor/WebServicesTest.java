/*
 * Builds SOAP envelopes by hand for executeApi of RefWSApiCallInterface and posts them to the
 * example webapp. Each answer is parsed twice. The first parse pulls the refApiSerializedOutput
 * text out of the SOAP response. The second parses that text as the REFWSCallResult XML. A cookie
 * from Set-Cookie is kept in the instance and sent on later calls, so the calls of one test share
 * a session. JUnit creates a new instance for each test, so each test starts without a cookie. The
 * tests cover reflection API classes, a process group, an unknown group, malformed parameter XML,
 * a failing JAXB context and the REST schema resource.
 */
package org.dalreza.server.slfservletadaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dalreza.server.WebappServer;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The example webapp's SOAP service RefWSApiCallInterface, called with real SOAP requests, and its
 * REST resource.
 */
public class WebServicesTest {

	/** the session cookie: each test is a session of its own */
	private String cookie = null;

	private HttpURLConnection connect(String path) throws Exception {
		// Every connection asks WebappServer.start for the base URL before appending the path.
		HttpURLConnection connection = (HttpURLConnection) new URL(WebappServer.start(WebappServer.EXAMPLE) + path).openConnection();
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		return connection;
	}

	/**
	 * @param params the XML of REFWSCallParam, null for none
	 * @return the REFWSCallResult the service answered
	 */
	private Document executeApi(String group, String api, String params) throws Exception {
		// Parameters go inside CDATA, so their markup travels as text of
		// refApiParamsXmlSerialized. group and api are inserted unescaped, so they must be plain
		// names. With no parameters, the element is left out.
		String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
				+ "<ns:executeApi xmlns:ns=\"http://slfservletadaptor.server.dalreza.org/\">"
				+ "<refApiGroupName>" + group + "</refApiGroupName><refApiName>" + api + "</refApiName>"
				+ (params == null ? "" : "<refApiParamsXmlSerialized><![CDATA[" + params + "]]></refApiParamsXmlSerialized>")
				+ "</ns:executeApi></S:Body></S:Envelope>";
		HttpURLConnection connection = connect("/RefWSApiCallInterface");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// SOAP 1.1 expects the action value in quotes.
		connection.setRequestProperty("SOAPAction", "\"executeApi\"");
		connection.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, connection.getResponseCode());
		// Only the name=value part before the first ';' is kept, which drops attributes such as
		// Path.
		if (connection.getHeaderField("Set-Cookie") != null) {
			cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
		}
		// The first refApiSerializedOutput element's text is itself an XML document, which is
		// parsed again below.
		String output = parse(connection.getInputStream()).getElementsByTagName("refApiSerializedOutput").item(0).getTextContent();
		return parse(new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8)));
	}

	private static Document parse(InputStream xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is what makes getLocalName return "schema" for the parsed XSD.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(xml);
	}

	private static String params(String... values) {
		// The xs and xsi prefixes are declared here, so each parameter can carry xsi:type
		// xs:string.
		StringBuilder xml = new StringBuilder("<refwsCallParam xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		for (String value : values) {
			// Values are appended without escaping, so a value must not contain markup.
			xml.append("<webServicesParam xsi:type=\"xs:string\">").append(value).append("</webServicesParam>");
		}
		return xml.append("</refwsCallParam>").toString();
	}

	private static String text(Document result, String element) {
		NodeList nodes = result.getElementsByTagName(element);
		// Returns null when the element is absent, which lets tests assert that a result is
		// missing.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	@Test
	public void aPlainApiClassRunsByReflection() throws Exception {
		assertEquals("Hello, Bob", text(executeApi("text", "hello", params("Bob")), "result"));

		// "to be  or" has a double space but yields 3 words, so the empty piece between the spaces
		// is dropped, and the third word is "or".
		NodeList words = executeApi("text", "words", params("to be  or")).getElementsByTagName("listResult");
		assertEquals(3, words.getLength());
		assertEquals("or", words.item(2).getTextContent());

		Document error = executeApi("text", "hello", params(" "));
		// errorDescription holds the exception's class name and message, and no result element is
		// written.
		assertEquals("java.lang.IllegalArgumentException: a name is needed", text(error, "errorDescription"));
		assertEquals(null, text(error, "result"));
	}

	@Test
	public void aProcessGroupRunsInTheSessionSandboxWithTheDebugIdentity() throws Exception {
		assertEquals("example-user", text(executeApi("session", "whoAmI", null), "result"));
		// The process group's answer is what the script printed, with its trailing newline.
		assertEquals("x\n", text(executeApi("RefScriptingProcess", "execScript", params("print('x')")), "result"));
	}

	@Test
	public void anUnknownGroupAnswersAnEmptyResult() throws Exception {
		Document result = executeApi("noSuchGroup", "hello", params("Bob"));
		// An unknown group still answers a result document, but its root has no children.
		assertEquals(0, result.getDocumentElement().getChildNodes().getLength());
	}

	@Test
	public void badCallXmlAnswersTheParseError() throws Exception {
		// The parameter XML is cut off, so unmarshalling fails and the exception's description is
		// returned.
		String error = text(executeApi("text", "hello", "<refwsCallParam><webServicesParam>"), "errorDescription");
		assertTrue(error, error.startsWith("javax.xml.bind.UnmarshalException"));
	}

	@Test
	public void anErrorBeforeTheJaxbContextStillAnswersItsDescription() throws Exception {
		// Registering a package that does not exist makes building the JAXB context fail. The
		// finally block removes it, so later tests build the context normally.
		RefWSApiCallInterface.registerClassForWSSerialization("org.dalreza.nosuchpackage");
		try {
			String error = text(executeApi("text", "hello", params("Bob")), "errorDescription");
			assertTrue(error, error.startsWith("javax.xml.bind.JAXBException") && error.contains("org.dalreza.nosuchpackage"));
		} finally {
			RefWSApiCallInterface.getWsPackage().remove("org.dalreza.nosuchpackage");
		}
	}

	@Test
	public void restAnswersTheSchemaOfTheCallXml() throws Exception {
		HttpURLConnection connection = connect("/rest/serialization");
		assertEquals(200, connection.getResponseCode());
		// The schema is served as text/plain even though the body is XML.
		assertTrue(connection.getContentType().startsWith("text/plain"));
		Document xsd = parse(connection.getInputStream());
		assertEquals("schema", xsd.getDocumentElement().getLocalName());
		// A second request is needed to read the raw text, because the first stream was consumed
		// by parse.
		String schema = new String(connect("/rest/serialization").getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(schema, schema.contains("<xs:element name=\"refwsCallParam\" type=\"refwsCallParam\"/>"));
		assertTrue(schema, schema.contains("<xs:element name=\"webServicesParam\" type=\"xs:anyType\""));
		assertTrue(schema, schema.contains("<xs:element name=\"refwsCallResult\" type=\"refwsCallResult\"/>"));
	}
}
