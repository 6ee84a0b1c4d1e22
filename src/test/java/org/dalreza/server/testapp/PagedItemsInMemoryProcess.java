package org.dalreza.server.testapp;

import org.dalreza.server.data.paging.PagedKeyStoreInMemoryDA;
import org.dalreza.server.data.paging.PagerDA;
import org.dalreza.server.data.paging.PagingDataAccess;
import org.dalreza.server.interapplicationenvironment.ProcessDescription;

/**
 * Test process: the paged search of PagedItemsProcess with the keys kept in memory.
 */
@ProcessDescription(publicAlias = "PagedItemsInMemory")
public class PagedItemsInMemoryProcess extends PagedItemsProcess {

	private static final long serialVersionUID = 1L;

	/**
	 * Swaps the pager's key store (the process's cached PagerDA) for a PagedKeyStoreInMemoryDA.
	 */
	@Override
	protected void setPagingDA(PagingDataAccess pagedDA) throws Throwable {
		super.setPagingDA(pagedDA);
		PagerDA pager = (PagerDA) getDataAccessInstance(PagerDA.class);
		PagedKeyStoreInMemoryDA store = new PagedKeyStoreInMemoryDA();
		store.setConnection(pager.getConnection());
		pager.setPagedKeyStore(store);
	}
}
