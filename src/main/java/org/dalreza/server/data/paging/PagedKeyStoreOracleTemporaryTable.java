/*
 * Keeps the ordered key rows of a paged search in an Oracle global temporary table per search
 * type, named after the type with a _CACHE suffix. initSearchType creates the table if it is
 * missing, with one text column per primary key. So setNumberOfPrimaryKey must come first, and the
 * same count must hold when rows are inserted and read. insertSearchByType copies the search
 * result into the table with a running position. The read methods select by session identifier and
 * by position range or list. Since the table deletes its rows on commit, the keys last only within
 * the current transaction.
 */
package org.dalreza.server.data.paging;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.dalreza.server.data.DataAccess;
import org.dalreza.server.db.sqlbuilder.SqlBuilder;

public class PagedKeyStoreOracleTemporaryTable extends DataAccess implements PagedKeyStore {
	private int primaryKeyNumber = 0;
	private String instance = null;

	public PagedKeyStoreOracleTemporaryTable() {
	}

	public void setSessionIdentifier(String instance) {
		this.instance = instance;
	}

	public void initSearchType(String searchType) throws SQLException {
		ResultSet rs = null;
		PreparedStatement ps = null;
		boolean searchTableIsPresent = false;
		// Looks the table up by name in the CAT view, ignoring case.
		String countTableSelect = "select count(*) from cat where upper(table_name) = upper(?)";
		StringBuilder createTableSQL = new StringBuilder("CREATE GLOBAL TEMPORARY TABLE ");

		createTableSQL.append(getSearchTableName(searchType));
		createTableSQL.append("  (");
		createTableSQL.append("SEARCH_INSTANCE VARCHAR2(40) NOT NULL, ");
		createTableSQL.append("SEARCH_ORDER NUMBER NOT NULL ");
		// With two keys and type ORDERS, the table is ORDERS_CACHE(SEARCH_INSTANCE, SEARCH_ORDER,
		// PK_COLUMN_0_VALUE, PK_COLUMN_1_VALUE).
		for (int i=0; i < primaryKeyNumber; i++) {
			createTableSQL.append(", " + getIndexecColumnName(i) + " VARCHAR2(256) NOT NULL ");
		}
		createTableSQL.append(" )");
		createTableSQL.append(" ON COMMIT DELETE ROWS");

		ps = getPreparedStatementForSQLCommand(countTableSelect);
		ps.setString(1, getSearchTableName(searchType));
		rs = ps.executeQuery();
		if (rs.next()){
			// Only a count of exactly one marks the table as present.
			searchTableIsPresent = rs.getInt(1) == 1;
		}
		closeResultSet(rs);
		closePreparedStatement(ps);
		
		if (!searchTableIsPresent) {
			executeInsertUpdateAndClose(getPreparedStatementForSQLCommand(createTableSQL.toString()));
		}
	}

	public void setNumberOfPrimaryKey(int primaryKeyNumber) {
		this.primaryKeyNumber = primaryKeyNumber;
	}

	public void  deletAllSearchForType(String searchType) throws Throwable {
		// Removes the rows of every session from the type's table, not only this session's.
		String deleteAllCachedSearch = "delete " + getSearchTableName(searchType);

		executeInsertUpdateAndClose(getPreparedStatementForSQLCommand(deleteAllCachedSearch));
	}

	public void deleteSearchForTypeInstance(String searchType) throws Throwable {
		String deleteCachedSearch = "delete " + getSearchTableName(searchType) + " where SEARCH_INSTANCE = ?";
		PreparedStatement ps = getPreparedStatementForSQLCommand(deleteCachedSearch);

		ps.setString(1, instance);
		executeInsertUpdateAndClose(ps);
	}

	public Vector<Vector<String>> getPageElement(String type, int startIndex, int endIndex) throws Throwable {
		ResultSet rs = null;
		PreparedStatement ps = null;
		Vector<String> singleRecordResult = null;
		Vector<Vector<String>> result = new Vector<Vector<String>>();
		SqlBuilder sqlBuilder = new SqlBuilder();

		sqlBuilder.addTable(getSearchTableName(type));
		sqlBuilder.addTableColumnToSelect(getSearchTableName(type), "*");
		sqlBuilder.addCondition(true, "SEARCH_INSTANCE = ?");
		// Both bounds are inclusive and not clamped. Start 11 and end 20 return positions 11 to
		// 20, or fewer if the search stored fewer.
		sqlBuilder.addCondition(true, "SEARCH_ORDER >= ?");
		sqlBuilder.addCondition(true, "SEARCH_ORDER <= ?");
		sqlBuilder.addFooter("ORDER BY SEARCH_ORDER");

		try {
			ps = getPreparedStatementForSQLCommand(sqlBuilder.toString());
			ps.setString(1, instance);
			ps.setInt(2, startIndex);
			ps.setInt(3, endIndex);
			rs = ps.executeQuery();
			while (rs.next()) {
				singleRecordResult = new Vector<String>();
				for(int i=1; i <= primaryKeyNumber; i++){
					// Columns 1 and 2 are SEARCH_INSTANCE and SEARCH_ORDER, so key values start at
					// column 3, in table column order.
					singleRecordResult.add(rs.getString(i + 2));
				}
				result.add(singleRecordResult);
			}
		} catch (SQLException e) {
		    throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return result;
	}

	public Vector<Vector<String>> getElementByIndex(String type, Integer[] globalRecordIndex) throws SQLException {
		ResultSet rs = null;
		PreparedStatement ps = null;
		Vector<String> singleRecordResult = null;
		Vector<Vector<String>> result = new Vector<Vector<String>>();
		SqlBuilder sqlBuilder = new SqlBuilder();

		sqlBuilder.addTable(getSearchTableName(type));
		sqlBuilder.addTableColumnToSelect(getSearchTableName(type), "*");
		sqlBuilder.addCondition(true, "SEARCH_INSTANCE = ?");
		// Only the session identifier is bound as a parameter. Rows come back sorted by position,
		// whatever order the indexes were given in.
		sqlBuilder.addInClauseCondition(true, "SEARCH_ORDER", globalRecordIndex);
		sqlBuilder.addFooter("ORDER BY SEARCH_ORDER");

		try {
			ps = getPreparedStatementForSQLCommand(sqlBuilder.toString());
			ps.setString(1, instance);
			rs = ps.executeQuery();
			while (rs.next()) {
				singleRecordResult = new Vector<String>();
				for(int i=1; i <= primaryKeyNumber; i++){
					singleRecordResult.add(rs.getString(i + 2));
				}
				result.add(singleRecordResult);
			}
		} catch (SQLException e) {
		    throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return result;
	}

	public int getTotalRecord(String type) throws Throwable {
		int result = 0;
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuilder totalRecord = new StringBuilder("select count(*) from ");

		totalRecord.append(getSearchTableName(type));
		totalRecord.append(" where SEARCH_INSTANCE = ?");
		try {
			ps = getPreparedStatementForSQLCommand(totalRecord.toString());
			ps.setString(1, instance);
			rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (SQLException e) {
		    throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return result;
	}

	public int insertSearchByType(String type, String searchPagedSelect) throws Throwable {
		// Without a search select nothing is inserted and -1 is returned.
		if (searchPagedSelect == null) {
			return -1;
		}

		StringBuilder insertResultRecord = new StringBuilder("insert into ");

		insertResultRecord.append(getSearchTableName(type));
		insertResultRecord.append("(");
		insertResultRecord.append("SEARCH_INSTANCE,");
		insertResultRecord.append("SEARCH_ORDER,");

		for(int i=0; i < primaryKeyNumber; i++){
			insertResultRecord.append(getIndexecColumnName(i));
			insertResultRecord.append(",");
		}
		// Drops the trailing comma after the last column name.
		insertResultRecord.setLength(insertResultRecord.length() - 1);
		insertResultRecord.append(")");
		insertResultRecord.append("(select ?");
		// ROWNUM numbers the inner select's rows from 1 in the order it returns them, and that
		// number becomes SEARCH_ORDER. The inner select must return exactly the key columns, in
		// the same order as the PK columns.
		insertResultRecord.append(", ROWNUM, ");
		insertResultRecord.append(" PAGED_SEARCH.* ");
		insertResultRecord.append(" FROM (");
		insertResultRecord.append(searchPagedSelect);
		insertResultRecord.append(") PAGED_SEARCH");
		insertResultRecord.append(")");

		PreparedStatement ps = getPreparedStatementForSQLCommand(insertResultRecord.toString());

		ps.setString(1, instance);
		// Returns the value executeInsertUpdateAndClose reports for the insert.
		return executeInsertUpdateAndClose(ps);
	}

	public void close() throws SQLException {
		super.close();
	}

	private String getSearchTableName(String type) {
		// The type goes straight into the SQL text as part of the table name.
		return type + "_CACHE";
	}

	private String getIndexecColumnName(int idx) {
		return new StringBuilder("PK_COLUMN_").append(idx).append("_VALUE").toString();
	}
}
