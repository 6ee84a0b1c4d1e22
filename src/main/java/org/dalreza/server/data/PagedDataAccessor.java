package org.dalreza.server.data;

import java.util.Vector;

/**
 * Supplies the elements of a page for the (deprecated) SEARCH_RESULT paging.
 */
public interface PagedDataAccessor {

	/**
	 * @return the key columns of the paged element; the first one is matched with the found ids
	 */
	public String[] getPagerPKName();

	/**
	 * @param pagingJoin the join with the search table and the ordering, to append after
	 *        "select ... from &lt;own tables&gt;, "
	 * @return the elements of the page
	 */
	public Vector<?> getPagedData(String pagingJoin) throws Throwable;
}
