/*
 * Registers an H2 data source under the JNDI name jdbc/ref through Jetty's Resource, then starts
 * the webapp in src/test/webapp-jndi. It checks that the startup hook saw a connection and that
 * ConnectionPoolManager hands out connections from that data source.
 */
package org.dalreza.server.db;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.Arrays;

import org.dalreza.server.WebappServer;
import org.dalreza.server.testapp.RecordingPlugin;
import org.eclipse.jetty.plus.jndi.Resource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/**
 * Pooled connections from the container's data source named by db.appserver.datasource (the driver
 * settings are used by the other webapps).
 */
public class ConnectionPoolManagerTest {

	@Test
	public void connectionsComeFromTheJndiDataSource() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
		// closes.
		dataSource.setURL("jdbc:h2:mem:jndi;DB_CLOSE_DELAY=-1");
		dataSource.setUser("sa");
		// The resource must be registered before the webapp starts, so the lookup at startup finds
		// it.
		new Resource("jdbc/ref", dataSource);
		WebappServer.start("src/test/webapp-jndi");

		assertEquals(Arrays.asList("hook with connection true"), RecordingPlugin.EVENTS);
		try (Connection connection = ConnectionPoolManager.getInstace().getPooledConnection()) {
			assertEquals("jdbc:h2:mem:jndi", connection.getMetaData().getURL());
			// Pooled connections are handed out with auto-commit switched off.
			assertEquals(false, connection.getAutoCommit());
		}
	}
}
