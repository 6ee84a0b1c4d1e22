package org.dalreza.server.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Cursor over the rows of a query: each row is turned into a business object only when it is read.
 * The query runs when the cursor is created; close() releases the result set and the statement.
 *
 * @param <T> the business object class
 */
public class DataAccessCursor<T> {

	private final Class<T> businessObjectClass;
	private final DataAccess da;
	private final PreparedStatement ps;
	private final String tableAlias;
	private ResultSet rs = null;

	/**
	 * True when the row under the cursor is fetched and not read yet.
	 */
	private boolean rowPending = false;

	public DataAccessCursor(Class<T> businessObjectClass, DataAccess da, PreparedStatement ps, String tableAlias) throws SQLException {
		this.businessObjectClass = businessObjectClass;
		this.da = da;
		this.ps = ps;
		this.tableAlias = tableAlias;
		this.rs = ps.executeQuery();
	}

	/**
	 * @return true if one more row can be read
	 */
	public boolean hasNext() throws SQLException {
		if (!rowPending) {
			rowPending = rs.next();
		}
		return rowPending;
	}

	/**
	 * Fills a new business object from the next row (complex fields loaded at level 1).
	 *
	 * @return the object, null when there are no more rows
	 */
	public T next() throws Throwable {
		if (!hasNext()) return null;
		rowPending = false;
		return businessObjectClass.cast(da.fillBusinessClass(rs, businessObjectClass.newInstance(), businessObjectClass, tableAlias, true, false, 1));
	}

	/**
	 * Closes the result set and the statement.
	 */
	public void close() {
		da.closeResultSet(rs);
		da.closePreparedStatement(ps);
	}
}
