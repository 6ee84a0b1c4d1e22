/*
 * Builds SELECT, INSERT, UPDATE, DELETE, query-by-example and set-operation statements with the
 * sqlbuilder classes and runs each one against a per-test database seeded in open(). The results
 * are compared as rows rendered by the rows helpers. The string overload binds its values
 * positionally, so each test lists its parameters in the order in which the builder emits the
 * placeholders.
 */
package org.dalreza.server.db.sqlbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBRelationClass;
import org.dalreza.common.business.DBTable;
import org.dalreza.server.testapp.DataCategory;
import org.dalreza.server.testapp.DataItem;
import org.dalreza.server.testapp.StandInData;
import org.junit.Before;
import org.junit.Test;

/**
 * The SQL builders, each statement run on the Oracle stand-in over categories 1 office, 2 garden and
 * items 1 pen, 2 ink (office), 3 hoe (garden). Each test gets its own database.
 */
public class SqlBuildersTest {

	/**
	 * Incremented before use, giving builders1, builders2 and so on, one database per test.
	 */
	private static int databases = 0;

	private Connection connection;

	@Before
	public void open() throws Exception {
		connection = StandInData.open("builders" + (++databases));
		try (Statement s = connection.createStatement()) {
			s.executeUpdate("insert into DATA_CATEGORY (CATEGORY_ID, LABEL) values (1, 'office'), (2, 'garden')");
			s.executeUpdate("insert into DATA_ITEM (ID, NAME, CAT_ID) values (1, 'pen', 1), (2, 'ink', 1), (3, 'hoe', 2)");
		}
	}

	/**
	 * @return the rows of the statement, each as its columns joined by '/'
	 */
	private static List<String> rows(PreparedStatement ps) throws Exception {
		List<String> result = new ArrayList<String>();
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append('/').append(rs.getString(i));
				}
				result.add(row.toString());
			}
		}
		// The statement is closed after reading, so callers pass statements they do not reuse.
		ps.close();
		return result;
	}

	private List<String> rows(String sql, Object... values) throws Exception {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			// JDBC parameter indexes start at 1, so value i binds to placeholder i + 1.
			ps.setObject(i + 1, values[i]);
		}
		return rows(ps);
	}

	@Test
	public void selectWithConditionsSubConditionsAndAnInnerSelect() throws Exception {
		SqlBuilder inner = new SqlBuilder();
		inner.addTableColumnToSelect("DATA_ITEM", "NAME");
		inner.addTableColumnToSelect("DATA_ITEM", "CAT_ID");
		// The inner select's placeholder comes first in the SQL text, so the first value, 4, binds
		// here and keeps items 1 to 3.
		inner.addCondition(true, "ID < ?");
		SqlBuilder select = new SqlBuilder();
		select.addTableAlias("ITEMS", "i");
		select.setTableAsInnerSelect("ITEMS", inner);
		select.addTableAlias("DATA_CATEGORY", "c");
		select.addPseudoColumntoSelect("i.NAME, c.LABEL");
		select.addCondition(true, "i.CAT_ID = c.CATEGORY_ID");
		// With the extra false flag, an empty IN list adds no restriction and rows still come
		// back. The three-argument form below, given an empty list, matches nothing.
		select.addInClauseCondition(true, false, "i.NAME", new Object[0]);
		// An empty sub-condition leaves the result unchanged.
		select.addSubCondition(true);
		SqlSubCondition names = select.addSubCondition(true);
		// Conditions added with false are joined by OR: "pen" matches by name and "garden" brings
		// hoe by label, while ink matches neither.
		names.addCondition(false, "i.NAME = ?");
		names.addCondition(false, "c.LABEL = ?");
		select.addFooter("ORDER BY i.NAME");
		assertEquals(List.of("hoe/garden", "pen/office"), rows(select.toString(), 4, "pen", "garden"));

		SqlBuilder none = new SqlBuilder();
		none.addTableColumnToSelect("DATA_ITEM", "NAME");
		none.addInClauseCondition(true, "ID", new Object[0]);
		assertEquals(List.of(), rows(none.toString()));
	}

	@Test
	public void insertUpdateAndDelete() throws Throwable {
		DataCategory tools = new DataCategory();
		tools.setId(3);
		// A '$' at the start of a bean value is stored literally, as the last assertion shows.
		tools.setLabel("$tools");
		InsertUpdateBuilder fromBean = new InsertUpdateBuilder();
		fromBean.fillWithBusinessClass(tools);
		fromBean.getPreparedStatement(connection).executeUpdate();

		InsertUpdateBuilder insert = new InsertUpdateBuilder(InsertUpdateBuilder.MODE_INSERT);
		insert.addTable("DATA_ITEM");
		insert.addColumnAndValue("ID", 4);
		insert.addColumnAndValue("NAME", "saw");
		insert.addColumnAndValue("CAT_ID", 3);
		// In addColumnAndValue, a leading '$' makes the value SQL rather than a bound string.
		// NOTES then holds an empty CLOB of length 0.
		insert.addColumnAndValue("NOTES", "$EMPTY_CLOB()");
		insert.getPreparedStatement(connection).executeUpdate();

		InsertUpdateBuilder update = new InsertUpdateBuilder(InsertUpdateBuilder.MODE_UPDATE);
		update.addTable("DATA_ITEM");
		update.addColumnAndValue("NAME", "quill");
		update.addCondition(true, "ID = ?");
		PreparedStatement ps = connection.prepareStatement(update.compile());
		// fillPreparedStatement binds the SET values (NAME at 1) and returns the next free index
		// (2), where the WHERE key is bound.
		ps.setInt(update.fillPreparedStatement(ps), 1);
		assertEquals(1, ps.executeUpdate());

		DeleteSqlBuilder delete = new DeleteSqlBuilder();
		delete.addTable("DATA_ITEM");
		delete.addCondition(true, "NAME = ?");
		ps = connection.prepareStatement(delete.compile());
		ps.setString(1, "ink");
		assertEquals(1, ps.executeUpdate());
		assertEquals(List.of("1/quill/1", "3/hoe/2", "4/saw/3"), rows("select ID, NAME, CAT_ID from DATA_ITEM order by ID"));
		assertEquals(List.of("$tools/0"), rows("select LABEL, LENGTH(NOTES) from DATA_CATEGORY, DATA_ITEM where CATEGORY_ID = CAT_ID and ID = 4"));
	}

	@Test
	public void queryByExampleOverABeanTree() throws Exception {
		DataCategory office = new DataCategory();
		office.setLabel("office");
		DataItem pen = new DataItem(null, "pen");
		pen.setCategory(office);

		SqlFromObjectTreeBuilder tree = new SqlFromObjectTreeBuilder();
		tree.addTreePathColumnToSelect("DATA_ITEM", "ID");
		// A dotted path addresses the category table as reached from DATA_ITEM through the item's
		// relation.
		tree.addTreePathColumnToSelect("DATA_ITEM.DATA_CATEGORY", "CATEGORY_ID");
		// The example's non-null fields become conditions: name pen in a category labelled office.
		// That selects item 1 in category 1.
		tree.makeSelectFromObject(pen);
		PreparedStatement ps = connection.prepareStatement(tree.toString());
		tree.fillPreparedStatemen(ps);
		assertEquals(List.of("1/1"), rows(ps));

		// SQLFactory builds and binds in one call. Columns are chosen per mapped class, not per
		// table path.
		ps = SQLFactory.getInstance().makeSelectFromObject(connection, pen, new ColumnToSelectForClass(DataItem.class, "NAME"),
				new ColumnToSelectForClass(DataCategory.class, "LABEL"));
		try (ResultSet rs = ps.executeQuery()) {
			assertTrue(rs.next());
			assertEquals("pen/office", rs.getString("NAME") + "/" + rs.getString("LABEL"));
			assertFalse(rs.next());
		}

		// requested columns that the example holds no value for: the items of the example's category
		DataItem inOffice = new DataItem();
		inOffice.setCategory(office);
		ps = SQLFactory.getInstance().makeSelectFromObject(connection, inOffice, new ColumnToSelectForClass(DataItem.class, "ID", "NAME"));
		List<String> items = rows(ps);
		// The query sets no order, so the rows are sorted before they are compared.
		items.sort(null);
		assertEquals(List.of("1/pen", "2/ink"), items);

		// a bidirectional relation: the category's item refers back to it
		Shelf shelf = new Shelf();
		shelf.item = new ShelfItem();
		shelf.item.shelf = shelf;
		shelf.item.name = "pen";
		tree = new SqlFromObjectTreeBuilder();
		tree.addTreePathColumnToSelect("DATA_CATEGORY", "LABEL");
		// shelf refers to its item and the item back to shelf. The builder must stop at the cycle,
		// and the example name pen leads to the office label.
		tree.makeSelectFromObject(shelf);
		ps = connection.prepareStatement(tree.toString());
		tree.fillPreparedStatemen(ps);
		assertEquals(List.of("office"), rows(ps));
	}

	@DBTable(name = "DATA_CATEGORY")
	public static class Shelf extends BusinessObject {
		private static final long serialVersionUID = 1L;
		/**
		 * Shelf joins its CATEGORY_ID to the item's CAT_ID. ShelfItem declares the reverse pair,
		 * which makes the relation bidirectional.
		 */
		@DBRelationClass(foreignKey = { "CATEGORY_ID" }, primaryKey = { "CAT_ID" })
		@DBColumn(name = "ITEM", isComplex = true)
		ShelfItem item;
	}

	@DBTable(name = "DATA_ITEM")
	public static class ShelfItem extends BusinessObject {
		private static final long serialVersionUID = 1L;
		@DBColumn(name = "NAME")
		String name;
		@DBRelationClass(foreignKey = { "CAT_ID" }, primaryKey = { "CATEGORY_ID" })
		@DBColumn(name = "SHELF", isComplex = true)
		Shelf shelf;
	}

	@Test
	public void unionAndMinus() throws Exception {
		SqlBuilder all = new SqlBuilder();
		all.addTableColumnToSelect("DATA_ITEM", "NAME");
		SqlBuilder office = new SqlBuilder();
		office.addTableColumnToSelect("DATA_ITEM", "NAME");
		office.addCondition(true, "CAT_ID = ?");
		SQLUnion minus = new SQLUnion();
		minus.setType(SQLUnion.SQL_UNION_TYPE.MINUS);
		minus.setFirstElement(all);
		minus.setSecondElement(office);
		// All names minus the names of category 1 (pen, ink) leaves hoe. The single value binds
		// office's CAT_ID.
		assertEquals(List.of("hoe"), rows(minus.toString(), 1));

		SQLUnion union = new SQLUnion();
		union.setAll(true);
		union.setFirstElement(office);
		union.setSecondElement(office);
		union.addCondition(true, "NAME <> ?");
		union.addFooter("ORDER BY NAME");
		// UNION ALL keeps both copies of the office names. Each branch binds its own CAT_ID (1,
		// 1), then NAME <> 'ink' filters the combined rows, leaving pen twice.
		assertEquals(List.of("pen", "pen"), rows(union.toString(), 1, 1, "ink"));

		SQLUnion withPredefined = new SQLUnion();
		withPredefined.setFirstElement(office);
		// The raw SQL takes part as a branch as it is. Without ALL, pen and ink from category 1
		// plus hoe (ID 3) give three distinct names.
		withPredefined.setSecondElement(new SqlVirtualTable("select NAME from DATA_ITEM where ID = ?"));
		withPredefined.addFooter("ORDER BY NAME");
		assertEquals(List.of("hoe", "ink", "pen"), rows(withPredefined.toString(), 1, 3));
	}
}
