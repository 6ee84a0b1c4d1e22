package org.dalreza.server.data.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.dalreza.common.business.DBTable;
import org.dalreza.common.exception.RefException;
import org.dalreza.server.data.DataAccess;

/**
 * Creates the table mapped by an annotated business class, with the DDL of the table creator,
 * when the table does not exist yet. In Oracle the DDL commits the current transaction.
 */
public class RefDBTableCreatorDataAccess extends DataAccess {

	private RefOracleSqlTableCreator tableCreator = null;
	private Class<?> annotatedClass = null;

	public RefDBTableCreatorDataAccess() {
		super();
	}

	/**
	 * @param tableCreator the DDL generator
	 */
	public void setTableCreator(RefOracleSqlTableCreator tableCreator) {
		this.tableCreator = tableCreator;
	}

	/**
	 * @param annotatedClass the DBTable class whose table create() makes
	 */
	public void setAnnotatedClass(Class<?> annotatedClass) {
		this.annotatedClass = annotatedClass;
	}

	/**
	 * Creates the table (and its sequences) of the annotated class; does nothing if a table
	 * with that name already exists in the table's schema (the connection's schema when none is given).
	 *
	 * @throws RefException if the class has no DBTable annotation or the DDL fails
	 */
	public void create() throws RefException {
		DBTable table = annotatedClass.getAnnotation(DBTable.class);
		if (table == null) {
			throw new RefException(annotatedClass.getName() + " has no DBTable annotation", 1, "RefDBTableCreatorDataAccess::create");
		}
		try {
			if (tableExists(table)) return;
			for (String ddl : tableCreator.getCreateStatements(annotatedClass)) {
				executeInsertUpdateAndClose(getPreparedStatementForSQLCommand(ddl));
			}
		} catch (SQLException e) {
			throw new RefException(e.getMessage(), 2, "RefDBTableCreatorDataAccess::create");
		}
	}

	/**
	 * Looks the table up in the database metadata (unquoted names are upper case).
	 */
	private boolean tableExists(DBTable table) throws SQLException {
		String schema = table.schema().equals("") ? getConnection().getSchema() : table.schema().toUpperCase();
		ResultSet rs = null;
		try {
			rs = getConnection().getMetaData().getTables(null, schema, table.name().toUpperCase(), null);
			while (rs.next()) {
				if (table.name().equalsIgnoreCase(rs.getString("TABLE_NAME"))) return true;
			}
		} finally {
			closeResultSet(rs);
		}
		return false;
	}
}
