/*
 * PagingLogicHelper runs a search SQL, stores the keys it finds under a pair of numbers through
 * PagingDA, and pages over them as int arrays of keys. getPagedData passes a join fragment to a
 * PagedDataAccessor, which turns the current page into beans. ItemsAccessor is that accessor for
 * DATA_ITEM.
 */
package org.dalreza.server.data.searchpaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Vector;

import org.dalreza.common.searchpaging.PagingResultInformation;
import org.dalreza.server.data.DataAccess;
import org.dalreza.server.data.PagedDataAccessor;
import org.dalreza.server.testapp.DataItem;
import org.dalreza.server.testapp.StandInData;
import org.junit.Test;

/**
 * The older paged search over SEARCH_RESULT on the Oracle stand-in.
 */
public class PagingLogicHelperTest {

	/**
	 * The application's part: the DATA_ITEM rows of a page.
	 */
	public static class ItemsAccessor extends DataAccess implements PagedDataAccessor {

		@Override
		public String[] getPagerPKName() {
			// This column is matched against the stored keys. Its alias "i" must match the alias
			// in getPagedData's FROM clause.
			return new String[] { "i.ID" };
		}

		@Override
		public Vector<?> getPagedData(String pagingJoin) throws Throwable {
			// pagingJoin is appended after "DATA_ITEM i, ", so it must bring the remaining table
			// and the join condition on i.ID.
			return executeQueryAndClose("select i.* from DATA_ITEM i, " + pagingJoin, DataItem.class, null, null, false);
		}
	}

	@Test
	public void pagesOverSearchResult() throws Throwable {
		Connection connection = StandInData.open("searchpaging");
		try (Statement s = connection.createStatement()) {
			s.executeUpdate("insert into DATA_ITEM (ID, NAME) values (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')");
		}
		PagingDA pda = new PagingDA();
		pda.setConnection(connection);
		ItemsAccessor items = new ItemsAccessor();
		items.setConnection(connection);
		// The pair 7, 42 identifies this search's stored rows. The same pair is checked after
		// deinit.
		PagingLogicHelper helper = new PagingLogicHelper(7, 42);
		helper.setPDA(pda);
		helper.setPageDimension(2);

		// The search must return the key as ID_FOUND. ID > 1 in descending order gives 5, 4, 3, 2:
		// four keys, which make two pages of two.
		PagingResultInformation info = helper.startSearch("select ID ID_FOUND from DATA_ITEM where ID > 1 order by ID desc");
		assertEquals(4, info.getElementFound());
		assertEquals(2, info.getTotalPage());
		assertArrayEquals(new int[] { 5, 4 }, helper.goToFirst());
		assertArrayEquals(new int[] { 3, 2 }, helper.next());
		assertArrayEquals(new int[] { 5, 4 }, helper.prev());
		assertArrayEquals(new int[] { 3, 2 }, helper.goToLast());
		// The current page after goToLast holds keys 3 and 2, so the beans come back as c, then b.
		Vector<?> page = helper.getPagedData(items);
		assertEquals("c", ((DataItem) page.get(0)).getName());
		assertEquals("b", ((DataItem) page.get(1)).getName());

		helper.deinit();
		// deinit removes the stored keys for the pair, so the count for 7, 42 is 0.
		assertEquals(0, pda.countResultForSearchType(7, 42));
	}
}
