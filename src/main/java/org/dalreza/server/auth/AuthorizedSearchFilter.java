package org.dalreza.server.auth;

import org.dalreza.common.business.PagedSearchFilter;

/**
 * Pagged search filter with specialized employment restrictions
 *
 */
public class AuthorizedSearchFilter extends PagedSearchFilter
{

    private static final long serialVersionUID = -2143773615382302082L;
    private Object[] autorization = null;

    /**
     * Construct a new {@link AuthorizedSearchFilter} from {@link PagedSearchFilter}
     */
    public AuthorizedSearchFilter(PagedSearchFilter psf)
    {
	// Copies only the search keys, page size and type from the given filter; the authorization
	// list starts null until setAuthorization is called.
	this.setChiaviDiRicerca(psf.getChiaviDiRicerca());
	this.setPageDimension(psf.getPageDimension());
	this.setType(psf.getType());
    }

    /**
     * Mette una lista di oggetti abilitati per la ricerca
     * 
     * @param aut
     *            lista degli oggetti abilitati
     */
    public void setAuthorization(Object... aut)
    {
	// Keeps the varargs array as passed; a call with no arguments stores an empty array, not null.
	this.autorization = aut;
    }

    /**
     * Restitusce la lista degli oggetti autorizzati
     * 
     * @return
     */
    public Object[] getAutorization()
    {
	return this.autorization;
    }

}
