/*
 * Renders two SQL generators as one set operation, UNION or MINUS, with optional ALL, by compiling
 * each element in turn. Any where or footer parts inherited from SqlBuilder are applied to the
 * combined result by wrapping it in an outer select.
 */
package org.dalreza.server.db.sqlbuilder;

import java.util.Vector;

/**
 * Describe a union between two tables generators so it possible to create something like
 * 
 *	<p>select * from table1 union select * from table2<br>
 *	or<br>
 *	select count(*) from (select * from table1 union select * from table2)
 *	</P>
*/

public class SQLUnion extends SqlBuilder{
	public enum SQL_UNION_TYPE{UNION,MINUS};
	private Vector<SQLGenerator> unionElement = new Vector<SQLGenerator>();
	private SQLGenerator firstElement = null;
	private SQLGenerator secondElement = null;
	private boolean all = false;
	private SQL_UNION_TYPE type=SQL_UNION_TYPE.UNION;
	@Override
	public String compile() throws Throwable{
		StringBuilder sql=new StringBuilder();
		StringBuilder sqlTrail=new StringBuilder();
		addTrailCondition(sqlTrail);
		// Trailing conditions cannot follow a bare union, so the union becomes a derived table;
		// with a where part x=1 the result reads SELECT * FROM(A\nUNION \nB) where x=1.
		if(sqlTrail.length()>0) sql.append("SELECT * FROM(");
		String unionType="";
		switch(getType()){
			case UNION:unionType="UNION";break;
			case MINUS:unionType="MINUS";break;
			default:unionType="UNION";break;
		}
		// A null element compiles to an empty string; without ALL the keyword is still followed by
		// a space, as in UNION \n.
		sql.append(String.format("%s\n%s %s\n%s",(getFirstElement()!=null)?getFirstElement().compile():"",unionType,(isAll())?"ALL":"",(getSecondElement()!=null)?getSecondElement().compile():""));
		if(sqlTrail.length()>0){sql.append(")");sql.append(sqlTrail);}
		return sql.toString();
	}
	public SQLGenerator getFirstElement() {
		return firstElement;
	}
	public void setFirstElement(SQLGenerator firstElement) {
		this.firstElement = firstElement;
	}
	public SQLGenerator getSecondElement() {
		return secondElement;
	}
	public void setSecondElement(SQLGenerator secondElement) {
		this.secondElement = secondElement;
	}
	public void setAll(boolean all) {
		this.all = all;
	}
	public boolean isAll() {
		return all;
	}
	public void setType(SQL_UNION_TYPE type) {
		this.type = type;
	}
	public SQL_UNION_TYPE getType() {
		return type;
	}	
}
