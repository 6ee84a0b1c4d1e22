package org.dalreza.common.business;

import java.io.Serializable;

/**
 * The parameters of a paged search: the search type, the page size and the search keys.
 */
public class PagedSearchFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type = null;
	private Integer pageDimension = null;
	private Object[] chiaviDiRicerca = null;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getPageDimension() {
		return pageDimension;
	}

	public void setPageDimension(Integer pageDimension) {
		this.pageDimension = pageDimension;
	}

	public Object[] getChiaviDiRicerca() {
		return chiaviDiRicerca;
	}

	public void setChiaviDiRicerca(Object[] chiaviDiRicerca) {
		this.chiaviDiRicerca = chiaviDiRicerca;
	}
}
