package org.dalreza.server.webapp.field;

import java.util.Vector;

import org.dalreza.common.business.BusinessObject;

/*
 * Drives the search popup: opens it for a field, runs the search and
 * hands the chosen object back to the field.
 */
public interface RefVTextSearchQueryDriver {
	
	/**
	 * Opens the search popup, with the given field as the one that receives the result.
	 */
	void startSearch(RefVTextSearchField destination);
	/**
	 * Any error may be thrown; callers must catch Throwable.
	 */
	Vector<? extends BusinessObject> execSearch(String testo) throws Throwable;
	/**
	 * Hands the chosen object back to the field.
	 */
	void returnResult(BusinessObject chosenObject);

}
