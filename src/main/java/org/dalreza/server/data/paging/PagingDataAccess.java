package org.dalreza.server.data.paging;

import java.util.Vector;

import org.dalreza.server.data.DataAccess;

/**
 * Estensione del DataAccess per la gestione delle ricerche paginate
 *
 */
public abstract class PagingDataAccess extends DataAccess implements PagedDA {

	/**
	 * restituisce l'insieme dei tipi di dato gestiti
	 */
	@Override
	public abstract String[] getManagedSearchTypes();

	/**
	 * restituisce il numero di chiavi primarie per il tipo dato (di norma uno)
	 * @param searchType
	 * @return
	 */
	@Override
	public abstract int getPrimaryKeyNumberForType(String searchType);
	
	/**
	 * Restituisce l'SQL di ricerca
	 * @param searchType
	 * @param searchObject
	 * @return
	 */
	@Override
	public abstract String getPagedSearchSQLBySearchType(String searchType,	Object[] searchObject) throws Throwable;

	/**
	 * Receives the key tuples of one page and returns the matching elements. PagerDA calls it only
	 * when that set is not empty.
	 */
	@Override
	public abstract Vector<?> getPagedElement(String searchType, Vector<Vector<String>> keyElements) throws Throwable;

}
