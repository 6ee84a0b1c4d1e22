/*
 * Runs DataAccess against a newly opened database for each test. open() binds an empty anonymous
 * DataAccess subclass to it. The category and item helpers save beans and assert that the save
 * succeeded, so later steps start from rows with generated keys. load forwards to
 * fillBusinessClassByPK, and the tests check relations, row callbacks, cursors, LOB streams, the
 * sequence, timestamp and user helpers, error codes and the table built from annotations. The
 * static counter is the only state kept between tests.
 */
package org.dalreza.server.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBTable;
import org.dalreza.common.exception.RefException;
import org.dalreza.server.db.sqlbuilder.InsertUpdateBuilder;
import org.dalreza.server.db.sqlbuilder.SqlWhereCondition;
import org.dalreza.server.testapp.DataCategory;
import org.dalreza.server.testapp.DataItem;
import org.dalreza.server.testapp.DataReview;
import org.dalreza.server.testapp.StandInData;
import org.junit.Before;
import org.junit.Test;

/**
 * DataAccess on the Oracle stand-in: beans saved and loaded through their DB annotations, relations,
 * loaders, cursors, LOBs, the Oracle helpers and the table creator. Each test gets its own database.
 */
public class DataAccessTest {

	/**
	 * Incremented before use, so the databases are named data1, data2 and so on, and no two tests
	 * in one JVM share one.
	 */
	private static int databases = 0;

	private Connection connection;
	private DataAccess da;

	@Before
	public void open() throws Exception {
		connection = StandInData.open("data" + (++databases));
		// An empty anonymous subclass, so DataAccess runs with its own behaviour unchanged.
		da = new DataAccess() {
		};
		da.setConnection(connection);
	}

	private DataCategory category(String label) throws RefException {
		DataCategory category = new DataCategory();
		category.setLabel(label);
		// The save is asserted here so that a failed insert stops the test at setup, not at a
		// later assertion.
		assertTrue(da.saveBusinessClass(category));
		return category;
	}

	private DataItem item(String name, DataCategory category) throws RefException {
		DataItem item = new DataItem(null, name);
		item.setCategory(category);
		assertTrue(da.saveBusinessClass(item));
		return item;
	}

	/**
	 * fillBusinessClassByPK returns an untyped bean, which is cast back to the caller's type. It
	 * can be null when no row has the key, as errorPaths shows.
	 */
	private <T> T load(T bean) throws Throwable {
		@SuppressWarnings("unchecked")
		T loaded = (T) da.fillBusinessClassByPK(bean);
		return loaded;
	}

	@Test
	public void savesBeansAndLoadsThemWithTheirRelations() throws Throwable {
		DataCategory office = category("office");
		assertNotNull("key from DATA_CATEGORY_SEQ", office.getId());
		DataItem pen = item("pen", office);
		assertNotNull("identity key read back", pen.getId());
		DataReview review = new DataReview();
		review.setCategory(office);
		assertTrue(da.saveBusinessClass(review));

		// Saving a bean that already has its key is an update. The reload below expects the label
		// in upper case.
		office.setLabel("stationery");
		assertTrue("an update", da.saveBusinessClass(office));
		DataCategory key = new DataCategory();
		key.setId(office.getId());
		DataCategory loaded = load(key);
		assertEquals("STATIONERY", loaded.getLabel());
		assertEquals("pen", loaded.getItems().get(0).getName());
		// The item comes back without its own category, so relations are filled only one level
		// deep from the bean being loaded.
		assertNull("one level only", loaded.getItems().get(0).getCategory());

		assertEquals("STATIONERY", load(new DataItem(pen.getId(), null)).getCategory().getLabel());
		assertEquals(office.getId(), load(review).getCategory().getId());
		assertEquals(1, da.getAllBusinessTypeForClass(DataCategory.class).size());

		// DATA_NOTE is not part of the opened schema, so it is created here. DataNote maps no key
		// column, so its save must be an insert.
		connection.createStatement().execute("create table DATA_NOTE (TEXT varchar2(10))");
		assertTrue("a table without a key: an insert", da.saveBusinessClass(new DataNote()));
	}

	/**
	 * A mapping with a single TEXT column, defaulting to "memo", and no primary key.
	 */
	@DBTable(name = "DATA_NOTE")
	public static class DataNote extends BusinessObject {
		private static final long serialVersionUID = 1L;
		@DBColumn(name = "TEXT")
		private String text = "memo";
	}

	@Test
	public void relationLoaderAndCursorFillBeansRowByRow() throws Throwable {
		DataCategory office = category("office");
		item("pen", office);
		item("ink", office);
		final List<String> loaded = new ArrayList<String>();
		// The callback gets each filled bean together with the live ResultSet positioned on its
		// row. That lets it read CAT_ID next to the bean, so "pen" plus a category key of 1 gives
		// "pen1".
		da.executeQueryPreparedStatementAndClose(da.getPreparedStatementForSQLCommand("select * from DATA_ITEM order by ID"), DataItem.class, null,
				(bean, rs) -> loaded.add(((DataItem) bean).getName() + rs.getInt("CAT_ID")), false);
		assertEquals(Arrays.asList("pen" + office.getId(), "ink" + office.getId()), loaded);

		// The order is descending, so the first next() gives ink. The second gives pen, whose
		// category relation is filled and reads back as "OFFICE".
		DataAccessCursor<?> cursor = da.createCursorFromPreparedStatement(da.getPreparedStatementForSQLCommand("select * from DATA_ITEM order by ID desc"), DataItem.class, null);
		assertEquals("ink", ((DataItem) cursor.next()).getName());
		assertEquals("OFFICE", ((DataItem) cursor.next()).getCategory().getLabel());
		assertFalse(cursor.hasNext());
		cursor.close();
	}

	@Test
	public void lobsAreWrittenAndReadBack() throws Throwable {
		DataItem item = item("pen", null);
		// The empty LOBs are stored first so that the row holds locators that getBlobByFiled and
		// getClob can then write into.
		PreparedStatement empty = da.getPreparedStatementForSQLCommand("update DATA_ITEM set PAYLOAD = EMPTY_BLOB(), NOTES = EMPTY_CLOB() where ID = ?");
		empty.setInt(1, item.getId());
		da.executeInsertUpdateAndClose(empty);
		// The BLOB of the payload field is located through the item's key. setBinaryStream(1)
		// writes from the first byte, since JDBC LOB positions start at 1, and close() completes
		// the write.
		OutputStream blob = da.getBlobByFiled(DataItem.class.getDeclaredField("payload"), item).setBinaryStream(1);
		blob.write(new byte[] { 1, 2, 3 });
		blob.close();
		assertArrayEquals(new byte[] { 1, 2, 3 }, load(item).getPayload());

		// US-ASCII encodes each 'n' as one byte, so the 6000-byte stream must read back as exactly
		// this 6000-character string.
		String notes = "n".repeat(6000);
		da.writeInputStreamToCLOB(da.getClob("DATA_ITEM", "NOTES", new SqlWhereCondition(true, "ID=?"), item.getId()),
				new ByteArrayInputStream(notes.getBytes(StandardCharsets.US_ASCII)));
		assertEquals(notes, load(item).getNotes());

		// a BLOB streamed in without length comes back from H2 in several reads
		byte[] large = new byte[300000];
		Arrays.fill(large, (byte) 7);
		// Key 500 is set explicitly, so the builder inserts key and payload in a single statement.
		DataItem big = new DataItem(500, "big");
		big.setPayload(large);
		InsertUpdateBuilder insert = new InsertUpdateBuilder();
		insert.fillWithBusinessClass(big);
		da.executeInsertUpdateAndClose(da.getPreparedStatementForInputUpdateBuilder(insert));
		assertArrayEquals(large, load(new DataItem(500, null)).getPayload());
	}

	@Test
	public void oracleHelpers() throws Throwable {
		// Two calls in a row must differ by one, which holds while the sequence steps by 1 and
		// nothing else draws from it in between.
		assertEquals(da.getSeqNextVal("DATA_CATEGORY_SEQ") + 1, da.getSeqNextVal("DATA_CATEGORY_SEQ"));
		// The expected shape is a two-digit day, a capitalised three-letter month, a two-digit
		// year and a time with fractional seconds. The value itself is the failure message, so a
		// mismatch shows what came back.
		assertTrue(da.getDBCurrentTimestampAsString(), da.getDBCurrentTimestampAsString().matches("\\d\\d-[A-Z][a-z]{2}-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+"));
		// The session user comes back in upper case as SA.
		assertEquals("SA", da.getDbUserEnv("SESSION_USER"));
	}

	@Test
	public void errorPaths() throws Throwable {
		// A key with no row yields null, not an exception.
		assertNull("a missing row", load(new DataItem(999, null)));
		// A bean that already has a key is saved as an update. With no matching row the save
		// reports false and does not fall back to an insert.
		assertFalse("a key with no row is not inserted", da.saveBusinessClass(new DataItem(999, "pen")));
		assertEquals(0, da.getAllBusinessTypeForClass(DataItem.class).size());
		try {
			// 65 characters exceed the NAME column. The SQL error surfaces as a RefException with
			// code 4.
			da.saveBusinessClass(new DataItem(null, "n".repeat(65)));
			fail();
		} catch (RefException e) {
			assertEquals("an SQL error (value too long)", 4, e.getCode());
		}
	}

	@Test
	public void tableCreatorCreatesOnceFromTheAnnotations() throws Throwable {
		List<String> columns = new ArrayList<String>();
		// JDBC returns getColumns ordered by table and ordinal position, so the list follows the
		// order in which the creator declared the columns.
		try (ResultSet rs = connection.getMetaData().getColumns(null, null, "DATA_ITEM", null)) {
			while (rs.next()) {
				columns.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME"));
			}
		}
		assertEquals(Arrays.asList("ID NUMERIC", "NAME CHARACTER VARYING", "NOTES CHARACTER LARGE OBJECT", "PAYLOAD BINARY LARGE OBJECT", "CAT_ID NUMERIC"), columns);
		try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, "DATA_ITEM")) {
			assertTrue(rs.next());
			assertEquals("ID", rs.getString("COLUMN_NAME"));
		}
		// The table already exists and holds one row. Running the creator again must leave both in
		// place, so the count stays at 1.
		item("pen", null);
		StandInData.creator(connection, DataItem.class).create();
		assertEquals(1, da.getAllBusinessTypeForClass(DataItem.class).size());
	}
}
