/*
 * Pages over seven DATA_ITEM rows that are inserted once into the shared "test" database.
 * pageThrough drives the pager remotely through a RefServerProcessManage on the webapp's mediator
 * URL and runs the same action sequence for both process names, so the temporary-table key store
 * and the in-memory key store must give identical pages. The last test wires PagerDA directly to
 * an in-memory key store and an items accessor. page and names reduce results to strings such as
 * "1:bcd".
 */
package org.dalreza.server.data.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.dalreza.common.httptransaction.ProcessProxyManager;
import org.dalreza.common.searchpaging.PagingResultInformation;
import org.dalreza.server.WebappServer;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.dalreza.server.testapp.DataItem;
import org.dalreza.server.testapp.ItemsPagingDA;
import org.dalreza.server.testapp.StandInData;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Paged search through the SLFClient channel: PagedItems (keys in the ITEM_CACHE temporary table) and
 * PagedItemsInMemory (keys in memory) page over DATA_ITEM rows 1..7 of the test webapp's stand-in.
 */
public class PagedSearchTest {

	private static ProcessProxyManager proxy;

	@BeforeClass
	public static void start() throws Exception {
		// The rows are inserted once per class into the database that the webapp's processes read.
		try (Connection connection = StandInData.open("test"); Statement s = connection.createStatement()) {
			s.executeUpdate("insert into DATA_ITEM (ID, NAME) values (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e'), (6, 'f'), (7, 'g')");
		}
		proxy = ProcessProxyManager.getInstance(true);
		// The endpoint must be set before any process opens, because every RefServerProcessManage
		// below uses this proxy.
		proxy.setEndPointURL(WebappServer.mediatorURL(WebappServer.TEST));
	}

	/**
	 * @return the page number, then the names found
	 */
	private static String page(Object result) {
		PagingResultInformation page = (PagingResultInformation) result;
		return page.getCurrentPage() + ":" + names(page.getResult());
	}

	private static String names(Object items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : (Vector<?>) items) {
			sb.append(((DataItem) item).getName());
		}
		return sb.toString();
	}

	private static void pageThrough(String processName) throws Throwable {
		RefServerProcessManage process = new RefServerProcessManage(processName);
		process.setProcessProxyManager(proxy);
		process.open();
		// Type "ITEM", pages of 3, search argument 2. Six of the seven rows are found (b to g, all
		// but row 1), which makes 6 / 3 = 2 pages.
		PagingResultInformation first = (PagingResultInformation) process.execAction("startSearch", "ITEM", 3, new Object[] { 2 });
		assertEquals(6, first.getElementFound());
		assertEquals(2, first.getTotalPage());
		assertEquals("1:bcd", page(first));
		assertEquals("2:efg", page(process.execAction("getNextPageResult", "ITEM")));
		assertEquals("1:bcd", page(process.execAction("getPrevPageResult", "ITEM")));
		assertEquals("2:efg", page(process.execAction("getLastPageResult", "ITEM")));
		assertEquals("1:bcd", page(process.execAction("getPageResult", "ITEM", 1)));
		// Global indexes start at 1 (b=1 ... g=6), so index 4 is e, which sits on page 2 (efg).
		// Index 5 is f.
		assertEquals("2:efg", page(process.execAction("getPageForRecordIndex", "ITEM", 4)));
		assertEquals("f", names(process.execAction("getRecordAtGlobaIndex", "ITEM", 5)));
		// Asking for 3 and 1 returns "bd", not "db": records come back in search order, whatever
		// the order of the requested indexes.
		assertEquals("bd", names(process.execAction("getRecordAtGlobaIndex", "ITEM", new Integer[] { 3, 1 })));
		// An index beyond the six results, or an empty index array, yields null instead of an
		// empty result.
		assertNull("an index past the results", process.execAction("getRecordAtGlobaIndex", "ITEM", 99));
		assertNull("no index", process.execAction("getRecordAtGlobaIndex", "ITEM", new Integer[0]));
		process.close();
	}

	@Test
	public void pagesWithTheTemporaryTable() throws Throwable {
		pageThrough("PagedItems");
	}

	@Test
	public void pagesWithTheKeysInMemory() throws Throwable {
		pageThrough("PagedItemsInMemory");
	}

	@Test
	public void smallerPagesKeepThePartlyFilledLastPage() throws Throwable {
		try (Connection connection = StandInData.open("test")) {
			// The same components used without the webapp: the key store and the items accessor
			// share one connection, and PagerDA combines them.
			PagedKeyStoreInMemoryDA store = new PagedKeyStoreInMemoryDA();
			store.setConnection(connection);
			ItemsPagingDA items = new ItemsPagingDA();
			items.setConnection(connection);
			PagerDA pager = new PagerDA(items, store);
			pager.setType("ITEM");
			// With six results and pages of 4, the pages are bcde and fg, so the last page is
			// 2:fg. After resizing to 2 the pages become bc, de and fg. The current records f and
			// g are now on page 3.
			pager.setPageDimension(4);
			pager.startSearch(2);
			assertEquals("2:fg", page(pager.goToLast()));
			pager.setPageDimension(2);
			assertEquals("3:fg", page(pager.getPagedData()));

			// a failed search stores nothing and counts nothing
			pager.deinit();
			// deinit drops the stored keys for the type, so the count drops to 0.
			assertEquals(0, store.getTotalRecord("ITEM"));
			try {
				// The select names a table that does not exist, so the SQLException must leave the
				// count at 0 with no partial keys stored.
				store.insertSearchByType("ITEM", "select ID from NO_ITEMS");
				fail();
			} catch (SQLException e) {
				assertEquals(0, store.getTotalRecord("ITEM"));
			}
		}
	}
}
