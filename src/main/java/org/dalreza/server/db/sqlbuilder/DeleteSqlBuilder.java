/*
 * Renders a DELETE statement for exactly one table, followed by whatever trailing condition the
 * inherited SqlBuilder appends.
 */
package org.dalreza.server.db.sqlbuilder;

import java.util.Enumeration;

/**
 * Generatore di delete
 * 
 */
public class DeleteSqlBuilder extends SqlBuilder {

	@SuppressWarnings("unchecked")
	public String compile() throws Throwable {
		StringBuilder sqlStringBuilder = new StringBuilder();
		Enumeration<SqlTable> selectFroTable = null;
		
		// Zero tables or several tables throw a Throwable instead of producing SQL.
		if(this.getTables().size() != 1){
			throw new Throwable("DeleteSqlBuilder delete: La delete puo' essere fatta su una sola tabella alla volta");
		}
		
		sqlStringBuilder.append("DELETE FROM ");
		
		//Recupero la tabella su cui eseguire la cancellazione
		selectFroTable = this.getTables().elements();
		// Only the table name is written; an alias set on the table does not appear here.
		sqlStringBuilder.append((selectFroTable.nextElement()).getTableName());
		
		this.addTrailCondition(sqlStringBuilder);
		
		return sqlStringBuilder.toString();
	}
}
