/*
 * Pairs an SQL builder with the values for its "?" placeholders, kept in the order they were added
 * so that SQLFactory can bind them starting from index 1.
 */
package org.dalreza.server.db.sqlbuilder;

import java.util.Vector;

/**
 * Elemento sql builder con riferimento ai valori in caso di ??
 * 
 */
public class PartialSQLBuilderWithQuestionPointValue {
	
	private SqlBuilder sqlBuilder = new SqlBuilder();
	private Vector<Object> questionMarkValue = new Vector<Object>();
	
	
	public void setSqlBuilder(SqlBuilder sqlBuilder) {
		this.sqlBuilder = sqlBuilder;
	}
	
	public SqlBuilder getSqlBuilder() {
		return sqlBuilder;
	}
	

	public Vector<Object> getQuestionMarkValue() {
		return questionMarkValue;
	}
	
	
}
