/*
 * Stores the ordered key rows of a paged search per search type and session. It returns them by
 * 1-based position range or position list, or as a count. The session identifier is set before the
 * other calls.
 */
package org.dalreza.server.data.paging;

import java.sql.SQLException;
import java.util.Vector;

public interface PagedKeyStore {
	public void setSessionIdentifier(String instance);
	public void initSearchType(String searchType) throws Throwable;
	public void setNumberOfPrimaryKey(int keyNumber);
	public void deletAllSearchForType(String searchType) throws Throwable;
	public void deleteSearchForTypeInstance(String searchType) throws Throwable;
	public int insertSearchByType(String searchType, String searchPagedSelect) throws Throwable;
	public Vector<Vector<String>> getPageElement(String type, int startIndex, int endIndex) throws Throwable;
	public int getTotalRecord(String type) throws Throwable;
	public Vector<Vector<String>> getElementByIndex(String searchType, Integer... globalRecordIndex ) throws SQLException;
}
