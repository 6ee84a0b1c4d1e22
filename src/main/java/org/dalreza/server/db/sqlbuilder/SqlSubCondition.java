package org.dalreza.server.db.sqlbuilder;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class define the generic behavior of a sub condition element that it contain a list of conditions and 
 * each one of those can be a simple SqlWhereCondition or asub condition 
 *
 */
public class SqlSubCondition implements SQLCondition {
	private boolean and=true;
	private final Vector<SQLCondition> conditions=new Vector<SQLCondition>();

	public SqlSubCondition(boolean and) {
		this.and = and;
	}

	public boolean isAnd() {
		return and;
	}
	
	public String getWhereString(){
		StringBuilder sqlSB=new StringBuilder("");
		boolean first=true;
		if(getConditions().size()==0) return "";
		sqlSB.append("(");
		for(SQLCondition subCondition:getConditions()){
			if(!first){sqlSB.append((subCondition.isAnd())?" AND ":" OR ");}
			sqlSB.append(subCondition.getWhereString());
			first=false;
		}
		sqlSB.append(")");
		return sqlSB.toString();
	}

	public void setAnd(boolean and) {
		this.and = and;
	}
	
	public SqlSubCondition addSubCondition(boolean and){
		SqlSubCondition newSubcondition=new SqlSubCondition(and);
		addCondition(newSubcondition);
		return newSubcondition;
	}
	
	public void addCondition(SQLCondition condition){
		conditions.add(condition);
	}

	public void addCondition(boolean andOr,String condition){
		addCondition(new SqlWhereCondition(andOr,condition));
	}
	
	public Vector<SQLCondition> getConditions() {
		return conditions;
	}
	
	/**
	 * Create a set of condition to search in the form of "column like %token%" for all token in the searchString,<br>
	 * the token starts from a whitespace "\t " chars, so for "token1 token2 token3" there are three conditions and 
	 * all of them are in or each other 
	 * @param and
	 * @param columnName
	 * @param searchString
	 * @return
	 */
	
	public static SqlSubCondition createSubconditionForStringToken(boolean and,String columnName,String searchString){
		if(searchString==null || searchString.trim().length()==0) return null;
		StringTokenizer tokenizer;
		SqlWhereCondition condition;
		SqlSubCondition subCondition;
		tokenizer=new StringTokenizer(searchString);
		subCondition=new SqlSubCondition(and);
		while(tokenizer.hasMoreTokens()){
			// quotes are doubled so the token stays inside the SQL string literal
			String token=tokenizer.nextToken().replace("'", "''");
			condition=new SqlWhereCondition(false,String.format("%s like '%%%s%%'",columnName,token));
			subCondition.addCondition(condition);
		}
		return subCondition;
	}

}
