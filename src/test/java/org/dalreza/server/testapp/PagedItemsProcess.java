package org.dalreza.server.testapp;

import org.dalreza.server.interapplicationenvironment.ProcessDescription;
import org.dalreza.server.process.PagedRefProcess;

/**
 * Test process: paged search of items (ItemsPagingDA) with the keys in the ITEM_CACHE temporary table.
 */
@ProcessDescription(publicAlias = "PagedItems")
public class PagedItemsProcess extends PagedRefProcess {

	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws Throwable {
		setPagingDA(ItemsPagingDA.class);
	}
}
