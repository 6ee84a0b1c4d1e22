/*
 * Holds a paged search SQL string and a count of selected columns, which stay null and zero until
 * set.
 */
package org.dalreza.server.data.paging;

public class PagedSearchDefinition {
	private String pagedSearch = null;
	private int columnSelected = 0;

	public PagedSearchDefinition() {
	}

	public void setPagedSearch(String pagedSearch) {
		this.pagedSearch = pagedSearch;
	}

	public String getPagedSearch() {
		return pagedSearch;
	}

	public void setColumnSelected(int columnSelected) {
		this.columnSelected = columnSelected;
	}

	public int getColumnSelected() {
		return columnSelected;
	}
}
