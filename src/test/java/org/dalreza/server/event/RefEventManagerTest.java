/*
 * Runs RefEventManager.init against a JDBC database and reads back what it stored. The pool and
 * the scan setting are configured first, and a jar holding one annotated class is compiled at run
 * time and placed on the context class loader. init then runs twice, and the two queries read the
 * group and event tables through a separate connection. The expected lists hold each name once, so
 * a second init that inserted again would fail them.
 */
package org.dalreza.server.event;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.db.ConnectionPoolManager;
import org.junit.Test;

/**
 * The event catalogue: RefEventManager.init scans a package in a directory and one in a jar and
 * stores each annotated group and event once.
 */
public class RefEventManagerTest {

	/**
	 * Shared by the pool settings and by rows(), so the assertions read the same database that
	 * init wrote.
	 */
	private static final String URL = "jdbc:oraclestandin:events";

	@Test
	public void initStoresTheAnnotatedGroupsAndEventsOnce() throws Throwable {
		ConnectionPoolManager.getInstace().setDriver("org.dalreza.stubs.oracle.OracleStandInDriver");
		ConnectionPoolManager.getInstace().setUrl(URL);
		ConnectionPoolManager.getInstace().setUsername("sa");
		ConnectionPoolManager.getInstace().setPassword("standin");
		// The scan value names two packages separated by ";;". The second, eventjar, exists only
		// inside the jar built by eventJar().
		REFServerConfiguration.getInstance().addParamKeyVaule(RefEventManager.REF_EVENT_PACKAGE_SCAN, "org.dalreza.server.event.test;;eventjar");
		// Set before init so the scan can reach the jar. The test's own loader is the parent, so
		// the annotation types used by the jar's class load from there.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { eventJar().toURI().toURL() }, getClass().getClassLoader()));

		RefEventManager.getInstance().init();
		RefEventManager.getInstance().init();

		// Ordered by name, so the expected list is alphabetical and does not depend on scan order.
		assertEquals(Arrays.asList("Gestione Anagrafica", "Jar group"), rows("SELECT NAME FROM REF_EVENT_GROUP ORDER BY NAME"));
		assertEquals(Arrays.asList("Gestione Anagrafica/Aggiornamento Anagrafica", "Gestione Anagrafica/Inserimento Anagrafica", "Jar group/Jar event"),
				rows("SELECT GROUP_NAME || '/' || NAME FROM REF_EVENT ORDER BY GROUP_NAME, NAME"));
	}

	/**
	 * A jar holding the package eventjar with one annotated group, compiled here.
	 */
	private File eventJar() throws Exception {
		File dir = Files.createTempDirectory("eventjar").toFile();
		File source = new File(dir, "JarEvents.java");
		Files.write(source.toPath(), ("package eventjar;\n"
				+ "@org.dalreza.server.event.annotation.RefEventGroupDescriptionAnnotation(groupEventName=\"Jar group\", description=\"in a jar\")\n"
				+ "public class JarEvents {\n"
				+ "  @org.dalreza.server.event.annotation.RefEventDescriptionAnnotation(eventName=\"Jar event\", eventDescription=\"an event in a jar\")\n"
				+ "  public static final String JAR_EVENT = \"JAR_EVENT\";\n"
				+ "}\n").getBytes("UTF-8"));
		// Compiled with the test class path so the annotation types resolve; the compiler returns
		// zero when compilation succeeds.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), source.getPath()));
		File jar = new File(dir, "events.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The directory entry precedes the class entry. putNextEntry closes the entry before
			// it, so no explicit closeEntry is needed.
			out.putNextEntry(new JarEntry("eventjar/"));
			out.putNextEntry(new JarEntry("eventjar/JarEvents.class"));
			out.write(Files.readAllBytes(new File(dir, "eventjar/JarEvents.class").toPath()));
		}
		return jar;
	}

	/**
	 * Returns the first column of each row in the query's order, using a connection that is closed
	 * at the end.
	 */
	private List<String> rows(String sql) throws Exception {
		List<String> result = new ArrayList<String>();
		try (Connection connection = DriverManager.getConnection(URL, "sa", "standin"); ResultSet rs = connection.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		}
		return result;
	}
}
