/*
 * Describes one table of a generated select: its name, optional schema and alias, or an inner
 * SQLGenerator whose compiled text replaces the name as a parenthesised subquery. Selected columns
 * are kept in insertion order and only prefixed with the alias and run through any format operator
 * when getSelectedColumn is called, so an alias set later still applies.
 */
package org.dalreza.server.db.sqlbuilder;

import java.util.Vector;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBTable;

public class SqlTable {
	private String tableName=null;
	private String tableSchema = null;
	private String alias=null;
	private SQLGenerator sqlGenerator=null;
	private final Vector<SqlColumn> selectedColumns=new Vector<SqlColumn>();
	private int tableID=0;
	
	public SqlTable()
	{
		
	}
	
	public SqlTable(String tableName, SQLGenerator sqlGenerator,String alias) {
		setTableName(tableName);
		setSqlGenerator(sqlGenerator);
		setAlias(alias);
	}
	
	public SqlTable(String name) {
		setTableName(name);
	}
	
	public SqlTable(Class<? extends BusinessObject> table) {
		DBTable ann = table.getAnnotation(DBTable.class);
		setTableName(ann.name());
		// The class must carry DBTable; without it ann is null and this line throws
		// NullPointerException.
		setTableSchema(ann.schema());
	}

	
	public String getTableName() {
		return tableName;
	}
	
	/**
	 * A null or empty schema adds no prefix: schema sales with table orders gives sales.orders,
	 * and no schema gives orders.
	 */
	public String getTableNameWithSchema() {
		return String.format("%s%s", ((tableSchema!=null && !tableSchema.isEmpty() )?(tableSchema+"."):""),tableName);
	}
	
	protected String getTableNameForSelect(){
		String tableTmpl = "";
		try
		{
			// If compiling the inner generator throws, the trace is printed and the still empty
			// tableTmpl is returned in place of the table.
			tableTmpl=(getSqlGenerator()!=null)?"("+getSqlGenerator().compile()+")":tableName;
			tableTmpl = tableTmpl + (getAlias()!=null?" "+getAlias():"");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return tableTmpl;
	}
	
	public SqlTable setAsInnerTable(SQLGenerator sqlGenerator){
		setSqlGenerator(sqlGenerator);
		setAlias(alias);
		return this;
	}
	
	public SqlTable setTableName(String tableName) {
		this.tableName = tableName;
		return this;
	}
	public String getAlias() {
		return alias;
	}
	public SqlTable setAlias(String alias) {
		this.alias = alias;
		return this;
	}
	public Vector<String> getSelectedColumn() {
		Vector<String> aliasesSelectedColumn=new Vector<String>();
		for(SqlColumn selectColumn:selectedColumns){
			String aliasesColumn=(getAlias()!=null)?(getAlias()+"."+selectColumn.getColumnName()):selectColumn.getColumnName();
			// With alias T_1, column id and operator count(%s), the entry becomes count(T_1.id);
			// the operator must hold one %s.
			aliasesSelectedColumn.add((selectColumn.getColumnOperator()==null)?aliasesColumn:String.format(selectColumn.getColumnOperator(), aliasesColumn));
		}
		return aliasesSelectedColumn;
	}
	
	public SqlTable addSelectedColumn(String selectedColumn) {
		selectedColumns.add(new SqlColumn(selectedColumn));
		return this;
	}
	
	public SqlTable addSelectedColumnOperator(int columnIdx,String operator) {
		// columnIdx is the position in addSelectedColumn order; an index outside that range throws
		// ArrayIndexOutOfBoundsException.
		selectedColumns.elementAt(columnIdx).setColumnOperator(operator);
		return this;
	}
	
	public void setSqlGenerator(SQLGenerator sqlGenerator) {
		this.sqlGenerator = sqlGenerator;
	}
	public SQLGenerator getSqlGenerator() {
		return sqlGenerator;
	}
	public void setTableID(int tableID) {
		this.tableID = tableID;
	}
	public int getTableID() {
		return tableID;
	}

	public void setTableSchema(String tableSchema) {
		this.tableSchema = tableSchema;
	}

	public String getTableSchema() {
		return tableSchema;
	}

	
}
