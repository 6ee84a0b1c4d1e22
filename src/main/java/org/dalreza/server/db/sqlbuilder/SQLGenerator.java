/*
 * Single-method contract for rendering an SQL string; failures surface as Throwable.
 */
package org.dalreza.server.db.sqlbuilder;

public interface SQLGenerator {
	public String compile() throws Throwable;
	
}
