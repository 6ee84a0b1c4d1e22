/*
 * Strategy that creates a DataAccess from a name, and may fail with a RefException.
 */
package org.dalreza.server.process;

import org.dalreza.common.exception.RefException;
import org.dalreza.server.data.DataAccess;

public interface DataAccessAllocator {
	public DataAccess allocateDA(String daName) throws RefException;
}
