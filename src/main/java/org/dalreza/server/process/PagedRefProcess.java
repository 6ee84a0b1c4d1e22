/*
 * Process that adds paged search on top of RefProcess. setPagingDA sets up a single PagerDA that
 * wraps the caller's paging data access and an Oracle temporary-table key store. Every published
 * action sets the requested type on that one pager and then delegates to it. startSearch runs the
 * query and returns the first page, and the navigation actions move from there. close
 * deinitializes the pager before the base close runs.
 */
package org.dalreza.server.process;

import org.dalreza.common.business.PagedSearchFilter;
import org.dalreza.common.searchpaging.PagingResultInformation;
import org.dalreza.server.data.DataAccess;
import org.dalreza.server.data.paging.PagedKeyStoreOracleTemporaryTable;
import org.dalreza.server.data.paging.PagerDA;
import org.dalreza.server.data.paging.PagingDataAccess;
import org.dalreza.server.interapplicationenvironment.ProcessActionDescription;
import org.dalreza.server.interapplicationenvironment.ProcessDescription;

@ProcessDescription
public class PagedRefProcess extends RefProcess {
    private PagerDA pagerda;

    /**
     * Gets the data access through getDataAccessInstance, so it is cached by class name and bound
     * to this process's connection.
     */
    public void setPagingDA(Class<? extends PagingDataAccess> cls) throws Throwable {
        this.setPagingDA((PagingDataAccess) this.getDataAccessInstance(cls));
    }
    
    /**
     * The pager is taken from the process cache, and the key store and paged DA are attached to
     * it. Both are then pointed at the pager's own connection, so all three share one connection.
     * init runs last, once everything is wired.
     */
    protected void setPagingDA(PagingDataAccess pagedDA) throws Throwable {
        this.pagerda = (PagerDA) this.getDataAccessInstance(PagerDA.class);
        this.pagerda.setPagedKeyStore(new PagedKeyStoreOracleTemporaryTable());
        this.pagerda.setPagedDA(pagedDA);
        ((DataAccess)this.pagerda.getPagedDA()).setConnection(this.pagerda.getConnection());
        ((DataAccess)this.pagerda.getPagedKeyStore()).setConnection(this.pagerda.getConnection());
        this.pagerda.init();
    }
    
	/**
	 * Returns null if setPagingDA was never called. Otherwise it sets the requested type on the
	 * shared pager before returning it, so each call retargets that one instance.
	 */
	private PagerDA getPagerDA(String type) throws Throwable {
		if (this.pagerda != null) {
			this.pagerda.setType(type);
		}
        return this.pagerda;
    }
    
	@Override
    public void close() throws ProcessException {
        try {
            if (this.pagerda != null) {
                this.pagerda.deinit();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        this.pagerda = null;
        super.close();
    }
    
    @ProcessActionDescription(publicAlias="startSearch")
	public PagingResultInformation startSearch(String type, Integer pageDimension, Object[] chiaviDiRicerca) throws Throwable {
        PagedSearchFilter frp = new PagedSearchFilter();
        
        frp.setChiaviDiRicerca(chiaviDiRicerca);
        frp.setPageDimension(pageDimension);
        frp.setType(type);
        
        return this.startSearch(frp);
    }

    @ProcessActionDescription(publicAlias="startSearch")
	public PagingResultInformation startSearch(PagedSearchFilter frp) throws Throwable {
        // A null or empty type is rejected. Otherwise the page size is applied before the search
        // starts, and the first page is read back for the same type.
        if ((frp.getType() != null) && (!frp.getType().equals(""))) {
            PagerDA pagerDA = this.getPagerDA(frp.getType());
            pagerDA.setPageDimension(frp.getPageDimension());
            pagerDA.startSearch(frp.getChiaviDiRicerca());

            return this.getFirstPageResult(frp.getType());
        }
        else {
            throw new Exception("type is not defined");
        }
    }
    
    @ProcessActionDescription(publicAlias="getRecordAtGlobaIndex")
    public Object getRecordAtGlobaIndex(String type, Integer globalRecordIndex) throws Throwable {
        return this.getPagerDA(type).getRecordAtIndex(globalRecordIndex);
    }

    @ProcessActionDescription(publicAlias="getRecordAtGlobaIndex")
    public Object getRecordAtGlobaIndex(String type, Integer... globalRecordIndex) throws Throwable {
        return this.getPagerDA(type).getRecordAtIndex(globalRecordIndex);
    }
    
    @ProcessActionDescription(publicAlias="getNextPageResult")
	public PagingResultInformation getNextPageResult(String type) throws Throwable {
		return this.getPagerDA(type).next();
	}

    @ProcessActionDescription(publicAlias="getCurrentPageResult")
	public PagingResultInformation getCurrentPageResult(String type) throws Throwable {
        return this.getPagerDA(type).getPagedData();
    }

    @ProcessActionDescription(publicAlias="getPrevPageResult")
	public PagingResultInformation getPrevPageResult(String type) throws Throwable {
		return this.getPagerDA(type).prev();
	}

    @ProcessActionDescription(publicAlias="getFirstPageResult")
	public PagingResultInformation getFirstPageResult(String type) throws Throwable {
		return this.getPagerDA(type).getFirst();
	}
	
    @ProcessActionDescription(publicAlias="getLastPageResult")
	public PagingResultInformation getLastPageResult(String type) throws Throwable {
		return this.getPagerDA(type).goToLast();
	}

    @ProcessActionDescription(publicAlias="getPageResult")
	public PagingResultInformation getPageResult(String type, Integer page) throws Throwable {
		return this.getPagerDA(type).goToPage(page);
	}
    
    @ProcessActionDescription(publicAlias="getPageForRecordIndex")
	public PagingResultInformation getPageForRecordIndex(String type, Integer recordIndex) throws Throwable {
		return this.getPagerDA(type).getPageDataForRecordIndex(recordIndex);
	}
}
