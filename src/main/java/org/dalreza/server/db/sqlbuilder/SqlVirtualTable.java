package org.dalreza.server.db.sqlbuilder;

/**
 * A sql generator that return as string the parameter given on the constructor.<br>
 * Useful to add a predefined sql message into a {@link SQLGenerator} object query
 */
public class SqlVirtualTable implements SQLGenerator{
	private String vTableCode=null;
	public SqlVirtualTable(String vTableCode) {
		this.vTableCode=vTableCode;
	}
	@Override
	public String compile() throws Throwable{
		return (vTableCode==null)?"":vTableCode;
	}

}
