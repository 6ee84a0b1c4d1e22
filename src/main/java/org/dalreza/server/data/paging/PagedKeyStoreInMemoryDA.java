/*
 * Keeps paged search keys in a Hashtable inside this object. insertSearchByType runs the search
 * SQL and stores every row, with all columns as strings, under a key made of search type and
 * session identifier. The read methods then pick rows from that list by 1-based position.
 * initSearchType and setNumberOfPrimaryKey do nothing here, so each stored row has as many values
 * as the select has columns.
 */
package org.dalreza.server.data.paging;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.dalreza.server.data.DataAccess;

public class PagedKeyStoreInMemoryDA extends DataAccess implements PagedKeyStore {
	private String instance = null;
	/**
	 * Maps "type_instance" to the rows of the last stored search, in select order. Hashtable
	 * synchronizes each single call.
	 */
	Hashtable<String, Vector<Vector<String>>> searchHash = new Hashtable<String, Vector<Vector<String>>>();

	public PagedKeyStoreInMemoryDA() {
	}

	public void setSessionIdentifier(String instance) {
		this.instance = instance;
	}

	public void initSearchType(String searchType) throws Throwable {
	}

	public void setNumberOfPrimaryKey(int keyNumber) {}

	public void deletAllSearchForType(String searchType) throws Throwable {
		// Empties the whole map, covering every type and session, not only the given type.
		searchHash.clear();
	}

	public void deleteSearchForTypeInstance(String searchType) throws Throwable {
		String instanceKey = searchType + "_" + instance;

		searchHash.remove(instanceKey);
	}

	public Vector<Vector<String>> getPageElement(String type, int startIndex, int endIndex) throws Throwable {
		Vector<Vector<String>> result = new Vector<Vector<String>>();
		int totalLength = getTotalRecord(type);

		if (totalLength == 0) {
			return result;
		}

		// indexes are 1-based
		if (startIndex < 1) {
			// Positions are clamped into range: with 7 stored rows, start 0 and end 10 become 1
			// and 7, and all seven rows are returned.
			startIndex = 1;
		}
		if (endIndex > totalLength) {
			endIndex = totalLength;
		}

		Vector<Vector<String>> searchInstanceResult = searchHash.get(getKey(type, instance));

		for (int idx = startIndex; idx <= endIndex && idx <= searchInstanceResult.size(); idx++) {
			// elementAt takes 0-based positions, hence idx - 1.
			result.add(searchInstanceResult.elementAt(idx - 1));
		}
		return result;
	}

	public int insertSearchByType(String type, String searchPagedSelect) throws Throwable {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int colNum = 0;
		Vector<Vector<String>> searchKeysInstance = new Vector<Vector<String>>();

		try {
			ps = getPreparedStatementForSQLCommand(searchPagedSelect);
			rs = ps.executeQuery();
			while (rs.next()) {
				colNum = rs.getMetaData().getColumnCount();
				Vector<String> searchKeyResult = new Vector<String>();

				for (int idx = 1; idx <= colNum; idx++) {
					searchKeyResult.add(rs.getString(idx));
				}
				searchKeysInstance.add(searchKeyResult);
			}
			// A new search for the same type and session replaces the earlier list.
			searchHash.put(getKey(type, instance), searchKeysInstance);
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				// Close failures are only printed, so the row count is still returned.
				e.printStackTrace();
			}
		}
		return searchKeysInstance.size();
	}

	public int getTotalRecord(String type) throws Throwable {
		Vector<Vector<String>> searchInstanceResult = searchHash.get(getKey(type, instance));
		return searchInstanceResult == null ? 0 : searchInstanceResult.size();
	}

	private String getKey(String type, String searchInstance) {
		String instanceKey = type + "_" + searchInstance;

		return instanceKey;
	}

	/**
	 * The stored keys at the given 1-based indexes, in index order as the table store gives them;
	 * indexes out of range are skipped.
	 */
	@Override
	public Vector<Vector<String>> getElementByIndex(String searchType,
			Integer[] globalRecordIndex) throws SQLException {
		Vector<Vector<String>> result = new Vector<Vector<String>>();
		Vector<Vector<String>> searchInstanceResult = searchHash.get(getKey(searchType, instance));
		// The TreeSet sorts the wanted positions and drops duplicates: asking for 5, 2, 5 gives
		// rows 2 and 5.
		for (Integer idx : new TreeSet<Integer>(Arrays.asList(globalRecordIndex))) {
			if (searchInstanceResult != null && idx > 0 && idx <= searchInstanceResult.size()) {
				result.add(searchInstanceResult.elementAt(idx - 1));
			}
		}
		return result;
	}
}
