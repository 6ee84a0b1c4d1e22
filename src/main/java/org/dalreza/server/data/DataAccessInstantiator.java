package org.dalreza.server.data;

import org.dalreza.common.exception.RefException;

/**
 * Supplies DataAccess instances (wired to a connection) to the data accesses that need other ones.
 */
public interface DataAccessInstantiator {

	/**
	 * @param classType the class of the data access
	 * @return the data access instance of the given class
	 */
	public DataAccess getDataAccessInstance(Class<? extends DataAccess> classType) throws RefException;

	/**
	 * @param daName the name of the data access
	 * @return the data access instance associated with the name
	 */
	public DataAccess getDataAccessInstance(String daName) throws RefException;
}
