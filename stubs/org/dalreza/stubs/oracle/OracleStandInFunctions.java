// Test stand-in for Oracle Database: not for production use. H2 functions behind the Oracle names.
package org.dalreza.stubs.oracle;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Java functions that the Oracle stand-in registers in H2 with CREATE ALIAS: EMPTY_CLOB, EMPTY_BLOB,
 * SYS_CONTEXT and REF_JOB_MANAGE_SCHEDULE. H2 passes the calling session's connection as first argument.
 */
public class OracleStandInFunctions {

	private OracleStandInFunctions() {
	}

	/**
	 * EMPTY_CLOB(): a zero-length CLOB, not NULL.
	 */
	public static Clob emptyClob(Connection connection) throws SQLException {
		return connection.createClob();
	}

	/**
	 * EMPTY_BLOB(): a zero-length BLOB, not NULL.
	 */
	public static Blob emptyBlob(Connection connection) throws SQLException {
		return connection.createBlob();
	}

	/**
	 * SYS_CONTEXT(namespace, parameter): for USERENV, SESSION_USER, CURRENT_USER, CURRENT_SCHEMA and
	 * DB_NAME of the session; null for anything else.
	 */
	public static String sysContext(Connection connection, String namespace, String parameter) throws SQLException {
		if (namespace == null || parameter == null || !"USERENV".equalsIgnoreCase(namespace)) {
			return null;
		}
		switch (parameter.toUpperCase()) {
		case "SESSION_USER":
		case "CURRENT_USER":
			return connection.getMetaData().getUserName();
		case "CURRENT_SCHEMA":
			return connection.getSchema();
		case "DB_NAME":
			return connection.getCatalog();
		default:
			return null;
		}
	}

	/**
	 * REF_JOB_MANAGE_SCHEDULE(uuid, instance), the same rule as the Oracle procedure in schema-oracle.sql:
	 * a schedule with a repeat interval (DAY, HOUR, MINUTE, SECOND; null counts as 0; summed) gets its
	 * next occurrence: a new ID_SCHEDULE_INSTANCE, START_DATE moved on by the interval (by as many intervals
	 * as needed to come after now, so missed occurrences are not run one by one), STATE 0, an empty LOG, the
	 * other columns copied. None when the interval is 0, when the new start is past END_DATE, or when the
	 * schedule already has a later occurrence.
	 */
	public static void manageSchedule(Connection connection, String uuid, String instance) throws SQLException {
		LocalDateTime start;
		LocalDateTime end;
		long seconds;
		try (PreparedStatement ps = connection.prepareStatement("SELECT START_DATE, END_DATE, DAY, HOUR, MINUTE, SECOND"
				+ " FROM REF_JOBS_SCHEDULE WHERE UUID = ? AND ID_SCHEDULE_INSTANCE = ?")) {
			ps.setString(1, uuid);
			ps.setString(2, instance);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return;
				}
				start = rs.getObject(1, LocalDateTime.class);
				end = rs.getObject(2, LocalDateTime.class);
				// getLong gives 0 for NULL
				seconds = rs.getLong(3) * 86400 + rs.getLong(4) * 3600 + rs.getLong(5) * 60 + rs.getLong(6);
			}
		}
		if (seconds <= 0) {
			return;
		}
		LocalDateTime next = start.plusSeconds(seconds);
		LocalDateTime now = LocalDateTime.now();
		if (!next.isAfter(now)) {
			next = next.plusSeconds((Duration.between(next, now).getSeconds() / seconds + 1) * seconds);
		}
		if (end != null && next.isAfter(end)) {
			return;
		}
		try (PreparedStatement ps = connection.prepareStatement("INSERT INTO REF_JOBS_SCHEDULE (UUID, ID_SCHEDULE_INSTANCE,"
				+ " JOB_UUID, START_DATE, END_DATE, DAY, HOUR, MINUTE, SECOND, EXECUTE_ON_WEEK_DAY, JOB_PARAMETER, STATE,"
				+ " SUBMITTER_IDENTIFICATION, LOG)"
				+ " SELECT s.UUID, ?, s.JOB_UUID, ?, s.END_DATE, s.DAY, s.HOUR, s.MINUTE, s.SECOND, s.EXECUTE_ON_WEEK_DAY,"
				+ " s.JOB_PARAMETER, 0, s.SUBMITTER_IDENTIFICATION, EMPTY_CLOB()"
				+ " FROM REF_JOBS_SCHEDULE s WHERE s.UUID = ? AND s.ID_SCHEDULE_INSTANCE = ?"
				+ " AND NOT EXISTS (SELECT 1 FROM REF_JOBS_SCHEDULE d WHERE d.UUID = s.UUID AND d.START_DATE > s.START_DATE)")) {
			ps.setString(1, UUID.randomUUID().toString());
			ps.setObject(2, next);
			ps.setString(3, uuid);
			ps.setString(4, instance);
			ps.executeUpdate();
		}
	}
}
