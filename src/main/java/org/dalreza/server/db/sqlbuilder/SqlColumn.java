package org.dalreza.server.db.sqlbuilder;

/**
 * A selected column of a SqlTable, with an optional operator applied to it.
 */
public class SqlColumn {

	private String columnName = null;

	/**
	 * A String.format pattern with one %s for the column (e.g. "count(%s)"), null for none.
	 */
	private String columnOperator = null;

	public SqlColumn(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnOperator() {
		return columnOperator;
	}

	public void setColumnOperator(String columnOperator) {
		this.columnOperator = columnOperator;
	}
}
