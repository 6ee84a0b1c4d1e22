package org.dalreza.server.data;

import java.sql.ResultSet;

/**
 * Loads the related data of a business object filled from a query, in place of the automatic
 * loading of its complex fields. Called once per row, after the object is filled.
 */
public interface DataAccessRelationLoader {

	/**
	 * @param businessObject the object just filled from the current row
	 * @param rs the result set positioned on that row
	 */
	public void getRelationData(Object businessObject, ResultSet rs) throws Throwable;
}
