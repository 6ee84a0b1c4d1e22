package org.dalreza.server.db.sqlbuilder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBTable;

/**
 * A very simple SQL builder class made to hide the sql syntax.<br>
 * The SQL builder it can be used for single table as well for more complex sql statement that joins
 * several table or wrap a select statement .
 */
public class SqlBuilder implements SQLGenerator{
	protected static final String DEEFAULT_TABLE_ALIAS_FORMAT = "T_%d";
	private String sqlHeader=null;
	private final Vector<SqlWhereCondition> whereClause=new Vector<SqlWhereCondition>();
	private final Vector<SqlSubCondition> subClause=new Vector<SqlSubCondition>();
	private final Hashtable<String, SqlTable> tables=new Hashtable<String, SqlTable>();
	private Vector<String> footer = new Vector<String>();

	private final Vector<String> pseudoColumn = new Vector<String>();
	
	public void clear(){
		whereClause.clear();
		subClause.clear();
		tables.clear();
		footer.clear();
		pseudoColumn.clear();
	}
	
	/**
	 * 
	 * @return please note that this method can return null
	 */
	public String getSqlHeader() {
		return sqlHeader;
	}

	public void setSqlHeader(String sqlHeader) {
		this.sqlHeader = sqlHeader;
	}

	/**
	 * Return the "where condition" as a vectot
	 * @return the "where condition" as a vectot (not a where string)
	 */
	public Vector<SqlWhereCondition> getWhereClause() {
		return whereClause;
	}
	
	public void addCondition(boolean and,String wereString){
		whereClause.add(new SqlWhereCondition(and, wereString));
	}
	
	public void addCondition(SqlWhereCondition whereCondition){
		whereClause.add(whereCondition);
	}
	
	
	
	public void addInClauseCondition(boolean and,String tableColumn,Object valueArray[]){
		addInClauseCondition(and, true, tableColumn, valueArray);
	}
	
	public void addInClauseCondition(boolean and,boolean inClause,String tableColumn,Object valueArray[]){
		addInClauseCondition(and, inClause, SqlWhereCondition.makeNewInClauseCondition(and,inClause, tableColumn, valueArray));
	}
	
	
	public void addInClauseCondition(boolean and,String tableColumn,int numOfVariable){
		addInClauseCondition(and, true, tableColumn, numOfVariable);		
	}
	
	public void addInClauseCondition(boolean and,boolean inClause,String tableColumn,int numOfVariable){
		addInClauseCondition(and, inClause, SqlWhereCondition.makeNewInClauseCondition(and,inClause, tableColumn, numOfVariable));
	}
	
	/**
	 * Adds an IN condition; an empty list (null condition) matches no row with IN and every row with NOT IN
	 */
	private void addInClauseCondition(boolean and,boolean inClause,SqlWhereCondition condition){
		whereClause.add((condition != null) ? condition : new SqlWhereCondition(and, inClause ? "1=0" : "1=1"));
	}
	
	public SqlSubCondition createSubCondition(boolean and){
		SqlSubCondition result=new SqlSubCondition(and);
		return result;
	}
	public void addSubCondition(SqlSubCondition subCondition){
		subClause.add(subCondition);
	}
	
	public SqlSubCondition addSubCondition(boolean and){
		SqlSubCondition result=new SqlSubCondition(and);
		subClause.add(result);
		return result;
	}
	
	
	public void addFooter(String footer){
		getFooter().add(footer);
	}
	
	
	public Hashtable<String,SqlTable> getTables() {
		return tables;
	}
	
	public boolean isTableNamePresent(String tableName){
		return tables.containsKey(tableName);
	}
	
	public SqlTable addTable(Class<? extends BusinessObject> businessObjectClass)
	{
		DBTable dbTableAnnotation=businessObjectClass.getAnnotation(DBTable.class);
		if(dbTableAnnotation==null) return null;
		String schemaPrefix=(dbTableAnnotation.schema()!=null && !dbTableAnnotation.schema().isEmpty() )?(dbTableAnnotation.schema()+"."):"";
		String nameWithSchema=String.format("%s%s", schemaPrefix,dbTableAnnotation.name());
		SqlTable sqlTable=tables.get(nameWithSchema);
		if(sqlTable==null){
			sqlTable=new SqlTable(nameWithSchema);
			sqlTable.setTableID(tables.size()+1);
			tables.put(nameWithSchema, sqlTable);
		}
		return sqlTable;
	}
	
	/**
	 * When adding a table to the sqlbuilder and using the search name of the base table information, the base alias of the table will be use, otherwise a new name will be given 
	 */
	public SqlTable addTableUsingBaseAliasAsSearchName(Class<? extends BusinessObject> businessObjectClass,boolean force){
		DBTable dbTableAnnotation=businessObjectClass.getAnnotation(DBTable.class);
		if(dbTableAnnotation==null) return null;
		SqlTable sqlTable=tables.get(dbTableAnnotation.name());
		if(sqlTable==null || force){
			sqlTable=new SqlTable(dbTableAnnotation.name());
			sqlTable.setTableID(tables.size()+1);
			sqlTable.setAlias(String.format(DEEFAULT_TABLE_ALIAS_FORMAT, sqlTable.getTableID()));
			tables.put(sqlTable.getAlias(), sqlTable);			
		}
		return sqlTable;
	}
	
	
	public SqlTable addTable(String tableName)
	{
		SqlTable sqlTable=tables.get(tableName);
		if(sqlTable==null){
			sqlTable=new SqlTable(tableName);
			sqlTable.setTableID(tables.size()+1);
			tables.put(tableName, sqlTable);
		}
		return sqlTable;
	}
	
	public void addTableAlias(String tableName,String alias)
	{	
		SqlTable sqlTable=tables.get(tableName);
		if(sqlTable==null){
			sqlTable=addTable(tableName);
		}
		sqlTable.setAlias(alias);
	}
	
	public void setTableAsInnerSelect(String tableName,SQLGenerator InnerSQLBuilder)
	{
		SqlTable sqlTable=tables.get(tableName);
		if(sqlTable!=null){
			sqlTable.setAsInnerTable(InnerSQLBuilder);
		}
	}
	
	public void addPseudoColumntoSelect(String pseudoColumn){
		getPseudoColumn().add(pseudoColumn);
	}
	
	
	public void addTableColumnToSelect(String tableName,String columnName)
	{
		SqlTable sqlTable=tables.get(tableName);
		if(sqlTable==null){
			sqlTable=addTable(tableName);
		}
		sqlTable.addSelectedColumn(columnName);
	}
	
	public void addTableColumnOperator(String tableName,int columnIdx,String operator)
	{
		SqlTable sqlTable=tables.get(tableName);
		if(sqlTable==null){
			sqlTable=addTable(tableName);
		}
		sqlTable.addSelectedColumnOperator(columnIdx, operator);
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
	public SqlSubCondition createSubconditionForStringToken(boolean and,String columnName,String searchString){
		if(searchString==null || searchString.trim().length()==0) return null;
		SqlSubCondition subCondition;
		subCondition=SqlSubCondition.createSubconditionForStringToken(and, columnName, searchString);
		return subCondition;
	}
	
	
	@Override
	public String compile() throws Throwable{
		StringBuilder sqlSB=new StringBuilder("select ");
		Vector<String> selectedColumnForTable=null;
		Vector<String> tableToAdd=new Vector<String>();
		
		Enumeration<String> tableKeys=tables.keys();
		SqlTable table;

		for(String pseudoColumn:getPseudoColumn()){
			sqlSB.append(pseudoColumn);
			sqlSB.append(", ");
		}
		
		while(tableKeys.hasMoreElements()){
			table=tables.get(tableKeys.nextElement()); 
			tableToAdd.add(table.getTableNameForSelect());
			selectedColumnForTable=table.getSelectedColumn();
			for(String selectedColumn:selectedColumnForTable){
				sqlSB.append(selectedColumn);
				sqlSB.append(", ");
			}
		}
		
		sqlSB.setLength(sqlSB.length()-2);
		sqlSB.append(" from ");
		for(String tableForSelect:tableToAdd){
			sqlSB.append(tableForSelect);
			sqlSB.append(", ");
		}
		sqlSB.setLength(sqlSB.length()-2);
		addTrailCondition(sqlSB);
		return sqlSB.toString();
	}
	
	/**
	 * It addd all the where section message and all the out predefined footer to the building select message
	 * @param sqlSB
	 */
	protected void addTrailCondition(StringBuilder sqlSB){
		
		if((whereClause.size()>0) || (subClause.size()!=0)){
			sqlSB.append(" where ");
			boolean takeAndOrCondition= false;
			for(SqlWhereCondition condition:whereClause){
				if(takeAndOrCondition){sqlSB.append((condition.isAnd())?" AND ":" OR ");}
				sqlSB.append(condition.getWhereString());
				takeAndOrCondition=true;
			}
			
			for(SqlSubCondition condition:subClause){
				boolean first=false;
				if(condition.getConditions().size()>0){
					if(takeAndOrCondition){sqlSB.append((condition.isAnd())?" AND ":" OR ");}
					sqlSB.append("(");
					for(SQLCondition subCondition:condition.getConditions()){
						if(first){sqlSB.append((subCondition.isAnd())?" AND ":" OR ");}
						sqlSB.append(subCondition.getWhereString());
						first=true;
					}
					sqlSB.append(")");
					takeAndOrCondition=true;
				}
			}
			
		}
		for(String string:getFooter()){
			sqlSB.append(" ");
			sqlSB.append(string);
		}
	}
	public void setFooter(Vector<String> footer) {
		this.footer = footer;
	}
	public Vector<String> getFooter() {
		return footer;
	}
	
	public Vector<String> getPseudoColumn() {
		return pseudoColumn;
	}
	
	@Override
	public String toString() {
		String result=null;
		try {
			return compile();
		} catch (Throwable e) {
		}
		return result;
	}
	
	

}
