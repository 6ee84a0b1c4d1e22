/*
 * Compiles names.jrxml once, then fills the compiled report in two ways. The first is the test
 * webapp's ReportProcess action "pdf", which finds a .jasper resource by name beside that class.
 * The second is ReportManager directly, using a JDBC connection for HTML or an in-memory map data
 * source for PDF. Each PDF is checked by its header bytes and the text of its first page.
 */
package org.dalreza.server.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.util.JRProperties;

import org.dalreza.server.WebappServer;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.dalreza.server.testapp.ReportProcess;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Jasper reports filled by the test webapp's ReportProcess over its connection, and by ReportManager.
 */
public class ReportTest {

	/**
	 * Set once in compileReport and read by the manager test. It is written beside ReportProcess
	 * so the process can load it as a resource by name.
	 */
	private static File jasper;

	/**
	 * Compiles names.jrxml to names.jasper beside ReportProcess, with javac (the JDT compiler of
	 * jasperreports 4.0.2 does not read Java 17 classes).
	 */
	@BeforeClass
	public static void compileReport() throws Exception {
		JRProperties.setProperty(JRProperties.COMPILER_CLASS, "net.sf.jasperreports.engine.design.JRJdk13Compiler");
		// The compiler writes its generated sources under this directory, and the system temp
		// directory is used for it.
		JRProperties.setProperty(JRProperties.COMPILER_TEMP_DIR, System.getProperty("java.io.tmpdir"));
		// new File(URI) only accepts file: URIs, so the test classes must sit on the file system
		// and not inside a jar.
		File jrxml = new File(ReportProcess.class.getResource("names.jrxml").toURI());
		jasper = new File(jrxml.getParentFile(), "names.jasper");
		JasperCompileManager.compileReportToFile(jrxml.getPath(), jasper.getPath());
	}

	private HashMap<String, Object> title() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("TITLE", "Names");
		return params;
	}

	private String text(byte[] pdf) throws Exception {
		// ISO-8859-1 maps each byte to one char, so this compares the first four bytes with the
		// PDF signature.
		assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
		// Only page 1 is extracted, so every expected line must fit on the first page.
		return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
	}

	@Test
	public void processAnswersPdfOfItsQuery() throws Throwable {
		RefServerProcessManage report = WebappServer.process(WebappServer.mediatorURL(WebappServer.TEST), "ReportProcess");
		report.open();
		try {
			// no such resource beside ReportProcess: the fill gets a null stream
			report.execAction("pdf", "missing.jasper", title());
			// Reached only when the missing resource does not raise a NullPointerException.
			fail();
		} catch (NullPointerException e) {
		}
		// The report prints the TITLE parameter, then one line per row the process's query
		// returns: here alpha and beta. trim drops the trailing whitespace the extractor adds.
		assertEquals("Names\nalpha\nbeta", text((byte[]) report.execAction("pdf", "names.jasper", title())).trim());
		report.close();
	}

	@Test
	public void managerGivesHtmlFromAConnectionAndPdfFromADataSource() throws Exception {
		// Loading the class lets it register itself with DriverManager, which JDBC drivers do in a
		// static initializer.
		Class.forName("org.dalreza.stubs.oracle.OracleStandInDriver");
		try (Connection connection = DriverManager.getConnection("jdbc:oraclestandin:reports", "sa", "standin")) {
			String html = ReportManager.getInstance().getHtmlReport(new FileInputStream(jasper), title(), connection);
			assertTrue(html, html.contains("<html") && html.contains("Names") && html.contains("alpha") && html.contains("beta"));
		}
		// A single row whose NAME field the report prints.
		Map<String, ?> row = Collections.singletonMap("NAME", "gamma");
		// Rows come from the data source and not from a connection, so only gamma appears under
		// the title.
		byte[] pdf = ReportManager.getInstance().getPdfReport(new FileInputStream(jasper), title(), new JRMapCollectionDataSource(Collections.singletonList(row)));
		assertEquals("Names\ngamma", text(pdf).trim());
	}
}
