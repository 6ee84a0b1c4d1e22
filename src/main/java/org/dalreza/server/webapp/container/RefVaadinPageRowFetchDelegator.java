/*
 * updateSearch stores the filter, clears cached and pending pages, starts the search on the server
 * and records the total record and page counts. getObjectForRow then serves rows from the page
 * cache and fetches a missing page through LoadPageJob. The container's timer calls
 * purgePagedCacheOutsideStartEndRowIndex to evict pages outside the visible rows. The cache map
 * and the pending-key list each have their own lock, and page loads and purges also lock the
 * delegator itself.
 */
package org.dalreza.server.webapp.container;

import com.vaadin.ui.Table;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.PagedSearchFilter;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.searchpaging.PagingResultInformation;
import org.dalreza.server.httptransaction.RefServerProcessManage;

/**
 * Fetches search results page by page through RefServerProcessManage and caches each page under a
 * "start_end" key. Record indexes here are 1-based; getObjectForRow takes a 0-based table row
 * and adds 1.
 */
public class RefVaadinPageRowFetchDelegator<T extends BusinessObject>
{

	/**
	 * One page fetch for a 1-based record index; its key stays in the pending list while the fetch
	 * runs, so a second request for the same page returns at once.
	 */
	class LoadPageJob{
		private PagingResultInformation pagedResult = null;
		int recordIndex = 0;
		
		public LoadPageJob(int recordIndex)
		{
			super();
			this.recordIndex = recordIndex;
		}

		public PagingResultInformation getPagedResult()
		{
			return pagedResult;
		}

		 public void loadPage(){
			String keyPageForRecordIndex = null;
			try{
				if(isInPendingPage(recordIndex)) return;
				keyPageForRecordIndex = getCacheKeyStringFromRecordIndex(recordIndex);
				addPageKeyToLoadingPending(keyPageForRecordIndex);
				// setPagedResult also refreshes the record and page totals from each page answer,
				// so the row count the table sees can change on any page load.
				setPagedResult(((PagingResultInformation)getRcpm().execAction(ACTION_GET_PAGE_FOR_RECORD_INDEX,getCurrentSearchFilter().getType(),recordIndex)));
				if(! isPageLoadingPending(keyPageForRecordIndex) )return;// pending list was cleared by a reset
				synchronized(cachedPageHash){
					// A null list removes the key, so the row reads as missing and a later request
					// fetches the page again.
					if(pagedResult.getResult() != null){
						cachedPageHash.put(keyPageForRecordIndex, pagedResult.getResult());
					}else
						cachedPageHash.remove(keyPageForRecordIndex);
				}
			
			}catch (Throwable e) {
				e.printStackTrace();
			}finally{
				if(keyPageForRecordIndex != null)
					removePageKeyToLoadingPending(keyPageForRecordIndex);
			}
		}

		public void setPagedResult(PagingResultInformation pagedResult)
		{
			this.pagedResult = pagedResult;
			updateRecordValueFormPagingResult( this.pagedResult);
		}	
	}
	private static final String ACTION_START_SEARCH = "startSearch";
	private static final String ACTION_GET_PAGE_FOR_RECORD_INDEX = "getPageForRecordIndex";
	private static final String ACTION_GET_RECORD_FOR_LOCAL_INDEX = "getRecordAtGlobaIndex";
	
	/**
	 * Page lists keyed by their 1-based record range, e.g. "41_60" for the third page of 20.
	 */
	private Hashtable<String,Vector<T>> cachedPageHash = new Hashtable<String,Vector<T>>();
	
	
	private PagedSearchFilter currentSearchFilter = null;
	private boolean enable = true;
	private int endRow = 0;

	
	/**
	 * Time of the last real purge; purges run at most once every 5 seconds.
	 */
	private long lastMSecUpdate = 0;
	/**
	 * Keys of pages being fetched; reset clears it, which makes an in-flight load drop its result.
	 */
	private Vector<String> pendingPageLoading = new Vector<String>();
	private RefServerProcessManage rspm = null;
	
	
	/**
	 * 1-based visible-row bounds as last reported by a purge call, stored even when the purge
	 * itself is skipped.
	 */
	private int startRow = 0;
	
	
	
	private Table table = null;
	
	private int totalPageFound = 0;
	
	private int totalRecordFound = 0;
	
	public RefVaadinPageRowFetchDelegator(RefServerProcessManage rspm, Table table)
	{
		super();
		this.table = table;
		setRspm(rspm);
	}



	
	private  void addPageKeyToLoadingPending(String cachePageKey){
		synchronized (pendingPageLoading) {
			if(!pendingPageLoading.contains(cachePageKey)) pendingPageLoading.add(cachePageKey);
			
		}
	}
	
	private String  getCacheKeyStringForStartEndRecordIndex(int startIndex,int endIndex) {
		StringBuilder sb = new StringBuilder();
		sb.append(startIndex);
		sb.append("_");
		sb.append(endIndex );
		
		return sb.toString();
	}

	/**
	 * With page size 20, record 45 is on page 3, giving end 60, start 41 and key "41_60"; record
	 * 40 gives "21_40". While no records are counted the key is "0_0".
	 */
	private String getCacheKeyStringFromRecordIndex(int globalRecordIndex) throws RefException{
		int startIndex = 0,endIndex = 0;
		int pageDimension = getCurrentSearchFilter().getPageDimension();
		
		if(getTotalRecordFound() > 0){
			endIndex = (getPageNumberForRecordIndex(globalRecordIndex) * pageDimension);
			startIndex = (endIndex - pageDimension) + 1;
			
		}
		return getCacheKeyStringForStartEndRecordIndex( (startIndex ), endIndex);
	}

	private PagedSearchFilter getCurrentSearchFilter() throws RefException{
		if(currentSearchFilter == null) throw new RefException("RefPagedTablePageRowFetchDelegator->PagedSearchFilter has not been set");
		return currentSearchFilter;
	}


	public int getEndRow(){
		return endRow;
	}


	@SuppressWarnings( "unchecked")
	public Vector<T> getObjectAtGlobaIndex(Integer ... globarIndex)
			throws RefException,Throwable {
		// Asks the server for the records at the given indexes directly, without the page cache.
		return (Vector<T>)getRcpm().execAction(ACTION_GET_RECORD_FOR_LOCAL_INDEX,getCurrentSearchFilter().getType(),(Object[])globarIndex);
	}




	/**
	 * Reads the row from the cache; when its page is not cached (or was purged since) loads the
	 * page synchronously and reads again. A page that still cannot be had gives null.
	 */
	public T getObjectForRow(int recordIndex) throws RefException{
		T result = getObjectInCacheByIndex(recordIndex + 1);
		if(result == null){
			loadPageForIndex(recordIndex + 1);
			result = getObjectInCacheByIndex(recordIndex + 1);
		}
		return result;
	}




	/**
	 * Key and position come from the same 1-based index; record 40 is position 20 of "21_40", read
	 * as element 19.
	 */
	private  T getObjectInCacheByIndex(int recordIndex) throws RefException{
		T result = null;
		synchronized (cachedPageHash) {
			int positionInVec = getPositionInPage(recordIndex);
			Vector<T> recordForPage = cachedPageHash.get(getCacheKeyStringFromRecordIndex(recordIndex));
			// A page that is not cached (failed, skipped, purged or empty) or too short has no row.
			if(recordForPage == null || recordForPage.size() < positionInVec) return null;
			result = recordForPage.elementAt(positionInVec - 1);
		}
			
			
		return result;
	}



	/**
	 * Rounds up: 45/20 is 2 with a remainder, so page 3; 40/20 is exactly 2, so page 2. Index 0
	 * gives page 0.
	 */
	private int getPageNumberForRecordIndex(int globalRecordIndex) throws RefException{
		if(globalRecordIndex == 0) return 0;
		int pageDimension = getCurrentSearchFilter().getPageDimension();
		int recordPositionInPage = globalRecordIndex % pageDimension;
		int pageNumberForRecordIndex = (globalRecordIndex /pageDimension) +  (recordPositionInPage == 0 ? 0 : 1);
		
		return pageNumberForRecordIndex;
	}


	private int getPositionInPage(int globalRecordIndex) throws RefException{
	  	int pageDim = getCurrentSearchFilter().getPageDimension();
		int pos = globalRecordIndex % pageDim; 
		
	  	// A zero remainder is the last slot of a page, so record 40 with page size 20 is position
	  	// 20, not 0.
	  	return (pos == 0 ? pageDim : pos);
	}


	public RefServerProcessManage getRcpm() throws RefException{
		if(rspm == null) throw new RefException("RefPagedTablePageRowFetchDelegator->RefClientProcessManage has not been set");
		return rspm;
	}
	
	public int getStartRow(){
		return startRow;
	}

	public Table getTable(){
		return table;
	}


	public int getTotalPageFound(){
		return totalPageFound;
	}


	public int getTotalRecord(){
		return getTotalRecordFound();
	}



	public int getTotalRecordFound(){
		return totalRecordFound;
	}


	public boolean isEnable(){
		return enable;
	}

	/**
	 * Takes a 1-based record index; returns false when no search filter is set.
	 */
	public boolean isInPendingPage(int recordIndex) {
		boolean result = false;
		try{
			result = isPageLoadingPending(getCacheKeyStringFromRecordIndex(recordIndex));
		}catch(RefException e){
			
		}
		return result;
	}


	private boolean isPageLoadingPending(String cachePageKey){
		boolean pageLoadingendingStatus = false;
		synchronized (pendingPageLoading) {
			if(cachePageKey != null){
				pageLoadingendingStatus = pendingPageLoading.contains(cachePageKey);
			}
		}
		return pageLoadingendingStatus;
	}



	/**
	 * Synchronized on the delegator, so pages load one at a time and never during a purge.
	 */
	private synchronized void  loadPageForIndex(int recordIndexForPageFetch) throws RefException{
		if(isInPendingPage(recordIndexForPageFetch))return;
		RefVaadinPageRowFetchDelegator<T>.LoadPageJob loadPageJob = new LoadPageJob(recordIndexForPageFetch);
		loadPageJob.loadPage();
			
	}
	/**
	 * Takes the table's 0-based start and exclusive end and stores both shifted to 1-based.
	 */
	synchronized public void purgePagedCacheOutsideStartEndRowIndex(int startRow,int endRow) throws RefException{
		setStartRow(startRow+ 1);
		setEndRow(endRow+ 1);
		
		long locaMSec = Calendar.getInstance().getTimeInMillis();
		// Calls within 5000 ms of the last purge return here, so with a 250 ms timer most calls
		// only update the stored rows.
		if( ( locaMSec- lastMSecUpdate )< (5 * 1000) )return;
		lastMSecUpdate  = locaMSec;
		
		Vector<String> validCacheKey = new Vector<String>();
		// Keeps the key of each page touching rows start+1 to end; rows 0 to 15 with page size 20
		// keep only "1_20", and an empty range keeps no page at all.
		for (int i = startRow + 1; i < endRow+ 1; i++) {
			String pageKey = getCacheKeyStringFromRecordIndex(i);
			if(!validCacheKey.contains(pageKey)){
				validCacheKey.add(pageKey);
			}
		}
		synchronized (cachedPageHash) {
			Enumeration<String> keyEnum = cachedPageHash.keys();
			while(keyEnum.hasMoreElements()){
				String key = keyEnum.nextElement();
				if(validCacheKey.contains(key))continue;
				System.out.println(new StringBuilder("Purge cached page key:").append(key).toString());
				cachedPageHash.remove(key);
			}
		}
		
	}
	
	private void removePageKeyToLoadingPending(String cachePageKey){
		synchronized (pendingPageLoading) {
			if(pendingPageLoading.contains(cachePageKey))
				pendingPageLoading.removeElement(cachePageKey);
		}
	}
	
	/**
	 * Table items are removed only when a total was recorded; clearing the pending list makes
	 * loads already in flight drop their pages instead of caching them for an old search.
	 */
	public void reset() throws RefException{
		if(getTotalRecordFound() > 0) {
			getTable().removeAllItems();
			setTotalRecordFound(0);
		}
		pendingPageLoading.clear();
		cachedPageHash.clear();
	}


	public void resetResult() throws RefException {
		reset();
		getTable().refreshRowCache();
		
	}

	/**
	 * Disabling also resets, ignoring its failure; updateSearch then does nothing until enabled
	 * again.
	 */
	public void setEnable(boolean enable){
		this.enable = enable;
		if(! this.enable) 
			try{reset();}catch(RefException e){}
	
	}


	public void setEndRow(int endRow)
	{
		this.endRow = endRow;
	}

	public void setRspm(RefServerProcessManage rspm){
		this.rspm = rspm;
	}


	
	public void setStartRow(int startRow){
		this.startRow = startRow;
	}



	public void setTable(Table table){
		this.table = table;
	}



	private void setTotalPageFound(int totalPageFound){
		this.totalPageFound = totalPageFound;
	}


	private void setTotalRecordFound(int totalRecordFound){
		this.totalRecordFound = totalRecordFound;
	}


	private synchronized void updateRecordValueFormPagingResult(PagingResultInformation result){
		if(result == null) {
			setTotalRecordFound(0);setTotalPageFound(0);
		}else{
			setTotalRecordFound(result.getElementFound());
			setTotalPageFound(result.getTotalPage());
		}
		
		
		
	}


	public void updateSearch(PagedSearchFilter searchFilter) throws Throwable
	{
		if(!isEnable() )return;
		// Stored before reset and the search call, since page keys and server actions read it from
		// here.
		currentSearchFilter = searchFilter;
		reset();
		try{
			PagingResultInformation result = (PagingResultInformation)getRcpm().execAction(ACTION_START_SEARCH,getCurrentSearchFilter());
			updateRecordValueFormPagingResult(result);
		}catch (Throwable e) {
			// A failure whose message contains this text is swallowed, leaving the record count at
			// zero from reset; any other failure is rethrown and the table is not refreshed.
			if(e.getMessage() == null || ! e.getMessage().contains("non autorizzato")){
				throw e;
			}
		}
		
		getTable().refreshRowCache();	
	}




}
