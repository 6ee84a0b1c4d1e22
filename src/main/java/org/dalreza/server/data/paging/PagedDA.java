/*
 * Describes a data access that lists its paged search types and key column counts, builds the SQL
 * yielding keys, and loads elements by key rows.
 */
package org.dalreza.server.data.paging;

import java.util.Vector;

public interface PagedDA {
	public String[] getManagedSearchTypes();

	public int getPrimaryKeyNumberForType(String type);

	public String getPagedSearchSQLBySearchType(String searchType, Object[] searchParameters) throws Throwable;

	public Vector<?> getPagedElement(String beanName, Vector<Vector<String>> keys) throws Throwable;
}
