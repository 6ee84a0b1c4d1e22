// Test stand-in for Oracle Database: not for production use. It runs an H2 in-memory database in Oracle mode.
package org.dalreza.stubs.oracle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver of the Oracle stand-in. A URL <code>jdbc:oraclestandin:&lt;name&gt;</code> opens the H2 in-memory
 * database <code>&lt;name&gt;</code> in Oracle mode; the first connection to it creates the schema
 * (org/dalreza/server/db/schema.sql) and what H2 lacks: the CAT view, EMPTY_CLOB(), EMPTY_BLOB(),
 * SYS_CONTEXT(), the view REF_JOB_SCHEDULE_MVIEW and the procedure REF_JOB_MANAGE_SCHEDULE.
 * Connections are wrapped by {@link OracleStandInHandler}. Loading the class registers the driver.
 */
public class OracleStandInDriver implements Driver {

	/** Prefix of the URLs this driver accepts. */
	public static final String URL_PREFIX = "jdbc:oraclestandin:";

	private static final String H2_SETTINGS = ";MODE=Oracle;NON_KEYWORDS=DAY,HOUR,MINUTE,SECOND;DB_CLOSE_DELAY=-1";
	private static final String SCHEMA = "org/dalreza/server/db/schema.sql";
	private static final String FUNCTIONS = OracleStandInFunctions.class.getName();

	/** What H2 lacks, created after schema.sql. */
	private static final String[] ORACLE_OBJECTS = {
		"CREATE VIEW CAT AS SELECT TABLE_NAME, CASE TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END TABLE_TYPE"
				+ " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA"
				+ " UNION ALL SELECT SEQUENCE_NAME, 'SEQUENCE' FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = CURRENT_SCHEMA",
		"CREATE ALIAS EMPTY_CLOB FOR \"" + FUNCTIONS + ".emptyClob\"",
		"CREATE ALIAS EMPTY_BLOB FOR \"" + FUNCTIONS + ".emptyBlob\"",
		"CREATE ALIAS SYS_CONTEXT FOR \"" + FUNCTIONS + ".sysContext\"",
		"CREATE VIEW REF_JOB_SCHEDULE_MVIEW AS SELECT UUID, ID_SCHEDULE_INSTANCE, START_DATE FROM REF_JOBS_SCHEDULE",
		"CREATE ALIAS REF_JOB_MANAGE_SCHEDULE FOR \"" + FUNCTIONS + ".manageSchedule\""
	};

	static {
		try {
			DriverManager.registerDriver(new OracleStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String h2Url = "jdbc:h2:mem:" + url.substring(URL_PREFIX.length()) + H2_SETTINGS;
		Connection connection = new org.h2.Driver().connect(h2Url, info == null ? new Properties() : info);
		synchronized (OracleStandInDriver.class) {
			if (!isCreated(connection)) {
				create(connection);
			}
		}
		return OracleStandInHandler.wrap(connection);
	}

	/**
	 * The database counts as created when its CAT view exists.
	 */
	private static boolean isCreated(Connection connection) throws SQLException {
		try (Statement s = connection.createStatement();
				ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
						+ " WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_NAME = 'CAT'")) {
			return rs.next() && rs.getInt(1) > 0;
		}
	}

	/**
	 * Runs schema.sql, then the Oracle objects H2 lacks.
	 */
	private static void create(Connection connection) throws SQLException {
		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(true);
		try (Statement s = connection.createStatement()) {
			for (String sql : readSchema()) {
				s.execute(sql);
			}
			for (String sql : ORACLE_OBJECTS) {
				s.execute(sql);
			}
		} finally {
			connection.setAutoCommit(autoCommit);
		}
	}

	/**
	 * The statements of schema.sql: comment lines dropped, split at the ';' ending a line.
	 */
	private static String[] readSchema() throws SQLException {
		InputStream in = OracleStandInDriver.class.getClassLoader().getResourceAsStream(SCHEMA);
		if (in == null) {
			throw new SQLException("Schema not found on the classpath: " + SCHEMA);
		}
		StringBuilder text = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().startsWith("--")) {
					text.append(line).append('\n');
				}
			}
		} catch (IOException e) {
			throw new SQLException("Cannot read " + SCHEMA, e);
		}
		return java.util.Arrays.stream(text.toString().split(";[ \t\r]*(\n|$)"))
				.map(String::trim).filter(sql -> !sql.isEmpty()).toArray(String[]::new);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
