/*
 * Holds one WHERE fragment as raw SQL text plus an and flag, which SQLCondition exposes through
 * isAnd. The two static factories build an IN or NOT IN fragment on a column, either from literal
 * values or from a count of ? placeholders for a prepared statement.
 */
package org.dalreza.server.db.sqlbuilder;

/**
 * Oggetto che modella una singola condizione di WHERE  
 */
public class SqlWhereCondition implements SQLCondition{
	/**
	 * Defaults to true, so a condition made with the no-argument constructor reports isAnd true.
	 */
	private boolean and=true;
	private String whereString=null;
	
	
	public SqlWhereCondition() {
		super();
	}
	public SqlWhereCondition(boolean and,String whereString) {
		super();
		this.and=and;
		this.whereString=whereString;
	}
	/* (non-Javadoc)
	 * @see org.dalreza.server.db.sqlbuilder.SQLCondition#isAnd()
	 */
	public boolean isAnd() {
		return and;
	}
	/**
	 * @param and The and to set.
	 */
	public void setAnd(boolean and) {
		this.and = and;
	}
	
	/* (non-Javadoc)
	 * @see org.dalreza.server.db.sqlbuilder.SQLCondition#getWhereString()
	 */
	public String getWhereString() {
		
		return whereString;
	}
	/**
	 * @param whereString The whereString to set.
	 */
	public void setWhereString(String whereString) {
		this.whereString = whereString;
	}
	
	public static SqlWhereCondition makeNewInClauseCondition(boolean and, boolean inClause,String tableColumn,Object[] valueArray){
		StringBuilder sb=new StringBuilder();
		// A missing column or an empty value list gives null, not a condition, so callers must
		// check the result before adding it.
		if ((tableColumn==null) || (valueArray==null) || (valueArray.length==0)) {
			return null;
		}
		sb.append(tableColumn);
		if (inClause) {
			sb.append(" in (");
		}
		else {
			sb.append(" not in (");
		}
		for (Object object:valueArray) {
			sb.append(String.valueOf(object));
			sb.append(",");
		}
		// Drops the comma after the last value: column ID with values 3 and 7 gives "ID in (3,7)".
		sb.setLength(sb.length()-1);
		sb.append(")");
		return new SqlWhereCondition(and,sb.toString());
	}
	
	public static SqlWhereCondition makeNewInClauseCondition(boolean and, boolean inClause,String tableColumn,int numOfVariable){
		StringBuilder sb=new StringBuilder();
		// Only a count of zero is rejected; the count sets how many ? markers are written.
		if ((tableColumn==null) || (numOfVariable==0)) {
			return null;
		}
		sb.append(tableColumn);
		if (inClause) {
			sb.append(" in (");
		}
		else {
			sb.append(" not in (");
		}
		for (int i=0;i<numOfVariable;i++) {
			sb.append("?,");
		}
		// With a count of 3 this gives "ID not in (?,?,?)", and the caller binds that many values
		// in order.
		sb.setLength(sb.length()-1);
		sb.append(")");
		return new SqlWhereCondition(and,sb.toString());
	}
}
