package org.dalreza.server.db.sqlbuilder;

/**
 * 
 * Condition per la clausola WHERE
 * 
 */
public interface SQLCondition {
	
	/**
	 * Se true rappresenta un AND , OR in caso di false
	 * 
	 * @return
	 */
	public boolean isAnd();
	
	/**
	 * Restiuisce la stringa di where
	 * 
	 * @return
	 */
	public String getWhereString();
	
}
