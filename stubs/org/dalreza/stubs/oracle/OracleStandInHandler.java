// Test stand-in for Oracle Database: not for production use. Oracle behaviour that H2 lacks, on top of H2's JDBC objects.
package org.dalreza.stubs.oracle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One proxy handler for the H2 Connection, Statement, PreparedStatement, ResultSet, Clob and Blob of the
 * Oracle stand-in; everything not listed here passes straight to H2.
 * <ul>
 * <li>LOB write-through: a select FOR UPDATE (also FOR UPDATE NOWAIT) gets H2's _ROWID_ appended to its
 * select list (the caller's column indexes do not change). A CLOB or BLOB read from its result set is
 * writable: Clob.setCharacterStream(pos) and Blob.setBinaryStream(pos), pos 1 (the start), return a
 * stream that on flush and close writes the whole value into that column of that row, as Oracle's LOB
 * locators do, even after the result set is closed.</li>
 * <li>The PL/SQL block <code>begin DBMS_SNAPSHOT.REFRESH(...); end;</code> does nothing, because the stand-in's
 * REF_JOB_SCHEDULE_MVIEW is a plain view.</li>
 * </ul>
 */
public class OracleStandInHandler implements InvocationHandler {

	private static final String ROWID = "_ROWID_";
	private static final Pattern FOR_UPDATE = Pattern.compile("(?is)^\\s*select\\b.*\\bfor\\s+update\\b.*");
	private static final Pattern FROM = Pattern.compile("(?i)\\s+from\\s+");
	private static final Pattern SNAPSHOT_REFRESH = Pattern.compile("(?is)^\\s*begin\\s+dbms_snapshot\\.refresh\\s*\\(.*\\)\\s*;\\s*end\\s*;?\\s*$");

	/** The H2 object behind the proxy. */
	private final Object target;
	/** The H2 connection, used for the LOB writes. */
	private final Connection connection;
	/** Statement and result set: the query is a select FOR UPDATE with _ROWID_ as last column. */
	private boolean forUpdate;
	/** LOB: UPDATE writing the whole value of the column of the row, and that row's _ROWID_. */
	private final String lobUpdate;
	private final long rowId;

	private OracleStandInHandler(Object target, Connection connection, boolean forUpdate, String lobUpdate, long rowId) {
		this.target = target;
		this.connection = connection;
		this.forUpdate = forUpdate;
		this.lobUpdate = lobUpdate;
		this.rowId = rowId;
	}

	/**
	 * Wraps an H2 connection.
	 */
	public static Connection wrap(Connection connection) {
		return proxy(Connection.class, new OracleStandInHandler(connection, connection, false, null, 0));
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, OracleStandInHandler handler) {
		return (T) Proxy.newProxyInstance(OracleStandInHandler.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("equals") && args != null && args.length == 1) {
			return proxy == args[0];
		}
		if (name.equals("hashCode") && args == null) {
			return System.identityHashCode(proxy);
		}
		String sql = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;

		if (target instanceof Connection) {
			if (name.equals("createStatement")) {
				return proxy(Statement.class, new OracleStandInHandler(call(method, args), connection, false, null, 0));
			}
			if (name.equals("prepareCall") && sql != null && SNAPSHOT_REFRESH.matcher(sql).matches()) {
				return call(method, withSql(args, "CALL 0"));
			}
			if (name.equals("prepareStatement") && forUpdateSql(sql) != null) {
				try {
					Object ps = call(method, withSql(args, forUpdateSql(sql)));
					return proxy(PreparedStatement.class, new OracleStandInHandler(ps, connection, true, null, 0));
				} catch (SQLException e) {
					// a select _ROWID_ cannot be added to: the caller's SQL, without write-through
				}
			}
		} else if (target instanceof Statement) {
			if ((name.equals("executeQuery") || name.equals("execute")) && sql != null) {
				forUpdate = false;
				if (forUpdateSql(sql) != null) {
					try {
						Object result = call(method, withSql(args, forUpdateSql(sql)));
						forUpdate = true;
						return name.equals("execute") ? result : wrapResultSet(result);
					} catch (SQLException e) {
						// as above: the caller's SQL, without write-through
					}
				}
			}
			if (forUpdate && (name.equals("executeQuery") || name.equals("getResultSet"))) {
				return wrapResultSet(call(method, args));
			}
		} else if (target instanceof ResultSet) {
			if (name.equals("getClob") || name.equals("getBlob")) {
				Object lob = call(method, args);
				return lob == null ? null : writableLob((ResultSet) target, args[0], lob);
			}
		} else if ((target instanceof Clob && name.equals("setCharacterStream")) || (target instanceof Blob && name.equals("setBinaryStream"))) {
			if ((Long) args[0] < 1) {
				throw new SQLException("Invalid LOB position " + args[0] + ": positions start at 1");
			}
			if ((Long) args[0] > 1) {
				throw new SQLFeatureNotSupportedException("The Oracle stand-in writes LOBs from the start only (position 1)");
			}
			return target instanceof Clob ? clobWriter() : blobOutputStream();
		}
		return call(method, args);
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private Object call(Method method, Object[] args) throws Throwable {
		return call(target, method, args);
	}

	private static Object[] withSql(Object[] args, String sql) {
		Object[] result = args.clone();
		result[0] = sql;
		return result;
	}

	/**
	 * The select with _ROWID_ appended to its select list, or null when it is no select FOR UPDATE.
	 */
	private static String forUpdateSql(String sql) {
		if (sql == null || !FOR_UPDATE.matcher(sql).matches()) {
			return null;
		}
		Matcher from = FROM.matcher(sql);
		return from.find() ? sql.substring(0, from.start()) + ", " + ROWID + sql.substring(from.start()) : null;
	}

	private ResultSet wrapResultSet(Object resultSet) {
		return resultSet == null ? null : proxy(ResultSet.class, new OracleStandInHandler(resultSet, connection, true, null, 0));
	}

	/**
	 * The LOB of the current row as a writable one, when its column belongs to a table and _ROWID_ is the
	 * last column; otherwise the LOB as H2 gives it.
	 */
	private Object writableLob(ResultSet rs, Object column, Object lob) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int last = md.getColumnCount();
		int index = column instanceof String ? rs.findColumn((String) column) : (Integer) column;
		if (!forUpdate || !ROWID.equals(md.getColumnName(last)) || md.getTableName(index).isEmpty()) {
			return lob;
		}
		String update = "UPDATE \"" + md.getSchemaName(index) + "\".\"" + md.getTableName(index) + "\" SET \""
				+ md.getColumnName(index) + "\" = ? WHERE " + ROWID + " = ?";
		OracleStandInHandler handler = new OracleStandInHandler(lob, connection, false, update, rs.getLong(last));
		return lob instanceof Clob ? proxy(Clob.class, handler) : proxy(Blob.class, handler);
	}

	/**
	 * Writes the whole value into the LOB's column and row.
	 */
	private void writeThrough(Object value) throws IOException {
		try (PreparedStatement ps = connection.prepareStatement(lobUpdate)) {
			if (value instanceof String) {
				String text = (String) value;
				ps.setCharacterStream(1, new StringReader(text), text.length());
			} else {
				byte[] bytes = (byte[]) value;
				ps.setBinaryStream(1, new ByteArrayInputStream(bytes), bytes.length);
			}
			ps.setLong(2, rowId);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IOException("Oracle stand-in: LOB write failed", e);
		}
	}

	private Writer clobWriter() {
		return new Writer() {
			private final StringBuilder value = new StringBuilder();

			@Override
			public void write(char[] chars, int offset, int length) {
				value.append(chars, offset, length);
			}

			@Override
			public void flush() throws IOException {
				writeThrough(value.toString());
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		};
	}

	private ByteArrayOutputStream blobOutputStream() {
		return new ByteArrayOutputStream() {
			@Override
			public void flush() throws IOException {
				writeThrough(toByteArray());
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		};
	}
}
