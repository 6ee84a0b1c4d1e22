package org.dalreza.common.searchpaging;

import java.io.Serializable;
import java.util.Vector;

/**
 * One page of a paged search: position and totals of the search plus the page's elements.
 */
@SuppressWarnings("rawtypes")
public class PagingResultInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private int currentPage = 0;
	private int elementFound = 0;
	private int totalPage = 0;
	private int firstRecordIndex = 0;
	private int lastRecordIndex = 0;
	private Vector result = null;

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * @return the number of records found by the search
	 */
	public int getElementFound() {
		return elementFound;
	}

	public void setElementFound(int elementFound) {
		this.elementFound = elementFound;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	/**
	 * @return the global index of the first record of the page
	 */
	public int getFirstRecordIndex() {
		return firstRecordIndex;
	}

	public void setFirstRecordIndex(int firstRecordIndex) {
		this.firstRecordIndex = firstRecordIndex;
	}

	/**
	 * @return the global index of the last record of the page
	 */
	public int getLastRecordIndex() {
		return lastRecordIndex;
	}

	public void setLastRecordIndex(int lastRecordIndex) {
		this.lastRecordIndex = lastRecordIndex;
	}

	/**
	 * @return the elements of the page, null when none was loaded
	 */
	public Vector getResult() {
		return result;
	}

	public void setResult(Vector result) {
		this.result = result;
	}
}
