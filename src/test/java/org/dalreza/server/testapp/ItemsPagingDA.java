package org.dalreza.server.testapp;

import java.sql.PreparedStatement;
import java.util.Vector;

import org.dalreza.server.data.paging.PagingDataAccess;
import org.dalreza.server.db.sqlbuilder.SqlBuilder;

/**
 * Test search provider: the search type ITEM finds the DATA_ITEM rows from a given ID on, keyed by ID.
 */
public class ItemsPagingDA extends PagingDataAccess {

	@Override
	public String[] getManagedSearchTypes() {
		return new String[] { "ITEM" };
	}

	@Override
	public int getPrimaryKeyNumberForType(String searchType) {
		return 1;
	}

	/**
	 * @param searchObject the first ID to find (a number)
	 */
	@Override
	public String getPagedSearchSQLBySearchType(String searchType, Object[] searchObject) {
		return "select ID from DATA_ITEM where ID >= " + ((Number) searchObject[0]).intValue() + " order by ID";
	}

	@Override
	public Vector<?> getPagedElement(String searchType, Vector<Vector<String>> keyElements) throws Throwable {
		SqlBuilder select = new SqlBuilder();
		select.addTableColumnToSelect("DATA_ITEM", "*");
		select.addInClauseCondition(true, "ID", keyElements.size());
		select.addFooter("ORDER BY ID");
		PreparedStatement ps = getPreparedStatementForSQLBuilder(select);
		for (int i = 0; i < keyElements.size(); i++) {
			ps.setString(i + 1, keyElements.get(i).get(0));
		}
		return executeQueryPreparedStatementAndClose(ps, DataItem.class, null, null, false, 0);
	}
}
