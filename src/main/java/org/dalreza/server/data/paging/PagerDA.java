package org.dalreza.server.data.paging;

import java.util.UUID;
import java.util.Vector;

import org.dalreza.common.searchpaging.PagingResultInformation;
import org.dalreza.server.data.DataAccess;

/**
 * Pages over one search type at a time: the key store holds the ordered keys found, and pagedDA
 * turns a page of keys into elements. Pages and record indexes start at 1.
 */
public class PagerDA extends DataAccess {
	private PagedDA pagedDA = null;
	private PagedKeyStore pagedKeyStore = null;

	private int pageDimension = 25; 			// record per pagina
	private int totalPage = 0;					// totale pagine
	private int totalRecordFound = 1;			// number of record founded
	private int currentPage = 1; 				// the current page
	private String type = null;
	private UUID searchInstance = null;
	
	private int[] pageRecordFound = null;

	public PagerDA() {
		searchInstance = UUID.randomUUID();
	}
	/**
	 * Costruttore
	 * @param pagedDA
	 * @param pagedKeyStore
	 */
	public PagerDA(PagedDA pagedDA, PagedKeyStore pagedKeyStore) {
		// This must run first because it creates searchInstance, which setPagedKeyStore passes to
		// the store as the session identifier.
		this();
		this.setPagedDA(pagedDA);
		this.setPagedKeyStore(pagedKeyStore);
	}
	
	public void init() throws Throwable {
		String[] searchType = pagedDA.getManagedSearchTypes();
		for (String search : searchType) {
			pagedKeyStore.setNumberOfPrimaryKey( pagedDA.getPrimaryKeyNumberForType(search));
			pagedKeyStore.initSearchType(search); //TODO: rimuovere il tipo?
		}
	}
	
	/**
	 * avvia una ricerca
	 * @param searchObject
	 * @throws Throwable 
	 */
	public void startSearch(Object... searchObject) throws Throwable {
		// Returns without error when no pagedDA is set. type must already be set through setType.
		if(this.getPagedDA() == null) {
			return ; // errore assenza del PagedDA
		}
		currentPage = 1;
		// The previous results for this type are removed, and the key count is set, before the new
		// search is inserted.
		pagedKeyStore.deleteSearchForTypeInstance(type);
		pagedKeyStore.setNumberOfPrimaryKey( pagedDA.getPrimaryKeyNumberForType(type));
		
		totalRecordFound = getPagedKeyStore().insertSearchByType(type, pagedDA.getPagedSearchSQLBySearchType(type, searchObject));
		updateTotalPage();
	}
	
	public void deinit() throws Throwable {
		if(this.getPagedKeyStore() != null) {
			String[] searchType = pagedDA.getManagedSearchTypes();
			for (String search : searchType) {
				this.getPagedKeyStore().deleteSearchForTypeInstance(search);
			}
		}
	}
	
	/**
	 * va alla prima pagina ed estrae i dati paginati
	 * @return
	 * @throws Throwable 
	 */
	public PagingResultInformation getFirst() throws Throwable {
		currentPage = 1;
		return getPagedData();
	}

	/**
	 * va all'ultima pagina ed estrae i dati paginati
	 * @return
	 * @throws Throwable 
	 */
	public PagingResultInformation goToLast() throws Throwable {
		// Before any search totalPage is 0, so this moves to page 0.
		currentPage = totalPage;		
		return getPagedData();
	}

	/**
	 * va alla pagina successiva alla corrente ed estrae i dati paginati
	 * @return
	 * @throws Throwable 
	 */
	public PagingResultInformation next() throws Throwable {
		// At the last page the page number stays the same and that page is fetched again. prev
		// does the same at page 1.
		if (hasNext()) {
			currentPage++;
		} 
		return getPagedData();
	}

	/**
	 * va alla pagina precedente a quella corrente ed estrae i dati paginati
	 * @return
	 * @throws Throwable 
	 */
	public PagingResultInformation prev() throws Throwable {
		if (hasPrev()) {
			currentPage--;
		} 
		return getPagedData();
	}
	
	/**
	 * restituisce i dati della pagina entro la quale si trova il record con index specificato 
	 * @param recordIndex
	 * @return
	 * @throws Throwable 
	 */
	public PagingResultInformation getPageDataForRecordIndex(int recordIndex) throws Throwable {
		int pageDimension = this.getPageDimension(); // da calcoli
		int modRecord = (recordIndex % pageDimension);
		// Ceiling of recordIndex / pageDimension. With 25 per page, index 25 gives page 1, 26
		// gives page 2 and 0 gives page 0.
		int pageNumber = (recordIndex / pageDimension) + ((modRecord == 0) ? 0 : 1 );
		return getPagedData(pageNumber);
		
	}
	
	/**
	 * Recupera i dati da visualizzare nella pagina corrente
	 * 
	 * @return dati paginati
	 * @throws Throwable 
	 */
	public PagingResultInformation getPagedData()  throws Throwable{
		return getPagedData(this.getCurrentPage());
	}

	/**
	 * recupera i dati relativi alla pagina specificata
	 * @param pageNumber
	 * @return
	 * @throws Throwable 
	 */
	public synchronized PagingResultInformation getPagedData(int pageNumber)  throws Throwable{

		// Synchronized on this instance. The methods that change currentPage or type are not
		// synchronized.
		int[] pageIndex = getStartEndForCurPage(pageNumber);
		PagingResultInformation pri = new PagingResultInformation();
		pri.setCurrentPage(pageNumber);
		
		pri.setElementFound(this.getTotalRecordFound());
		pri.setTotalPage(this.getTotalPage());
		
		pri.setFirstRecordIndex(pageIndex[0]);
		pri.setLastRecordIndex(pageIndex[1]);
		
		Vector<Vector<String>> keyElements = getPagedKeyStore().getPageElement(type, pageIndex[0], pageIndex[1]);
		// With no keys in the range, pagedDA is not queried and no result is set.
		if(keyElements.size() > 0) {
			pri.setResult(getPagedDA().getPagedElement(type, keyElements));
		}
		
		return pri;
	}
	
	/**
	 * Indica se esiste una pagina precedente
	 * @return true se esiste una pagina precedente a quella in corso
	 */
	public boolean hasPrev() {
		if ((currentPage - 1) >= 1) {
			return true;
		}
		return false;
	}

	/**
	 * indica se esiste una pagina successiva rispetto a quella corrente
	 * @return TRUE se esiste una pagina successiva
	 */
	public boolean hasNext() {

		if ((currentPage + 1) <= totalPage) {
			return true;
		}
		return false;
	}

	/**
	 * ricalcola il numero totale di pagine
	 * @return totale pagine
	 */
	private int updateTotalPage() {
		// Ceiling division: 60 records at 25 per page give 2 + 1 = 3 pages, and 0 records give 0
		// pages.
		totalPage = (totalRecordFound / pageDimension) + ((totalRecordFound % pageDimension) > 0 ? 1 : 0);
		return totalPage;
	}

	/**
	 * Utilizzato per recuperare un indice della pagina corrente; in questo modo e' possibile sapere
	 * e mantenere un riferimento alla posizione corrente. In azioni successive sara' possibile recuperare
	 * la pagina modificata semplicemente passando il pageNumber
	 * 
	 * @return l'indice della prima ed ultima parte dell'indice
	 */
	private int[] getStartEndForCurPage(int pageNumber) {
		// The range is inclusive, starts at 1 and is cut at the record count. Page 3 at 25 per
		// page is 51..75, or 51..60 with 60 records. With no records it is 0..0.
		int[] pagedIndex = new int[2];
		if(this.totalRecordFound > 0) {
			pagedIndex[1] = pageNumber * pageDimension;
			pagedIndex[0] = pagedIndex[1] - pageDimension + 1;
		} else {
			pagedIndex[1] = 0;
			pagedIndex[0] = 0;		
		}
		// riduzione della pagina (l'ultima puo' contenere meno elementi)
		if(pagedIndex[1] > this.totalRecordFound) {
			pagedIndex[1] = this.totalRecordFound;
		}
		return pagedIndex;
	}

	// /////////////////////////////////////////////////////////////////////////
	// GETTER & SETTER

	public int getPageDimension() {
		return pageDimension;
	}

	/**
	 * imposta il numero di elementi per pagina, tenta di mantenere un riferimento alla posizione corrente
	 * @param pageDimension
	 */
	public void setPageDimension(int pageDimension) {
		
		// salvataggio della posizione corrente (se esiste)
		int oldBegin = Math.min(this.pageDimension * this.currentPage, this.totalRecordFound);
		this.pageDimension = pageDimension;		
		if(currentPage > 0 && totalRecordFound > 0 && this.pageDimension > 0) {
			// oldBegin is the last index of the old page, so the new page still contains it. Page
			// 3 at 25 ends at 75, and at 10 per page ceil(75 / 10) gives page 8, which covers
			// 71..80; with 60 records page 3 ends at 60, and ceil(60 / 10) gives page 6.
			this.currentPage = (int) Math.ceil((double) oldBegin / this.pageDimension);
		}
		
		// A zero dimension skips the recalculation above, but this division then throws
		// ArithmeticException.
		updateTotalPage();
	}

	public int[] getPageRecordFound() {
		return pageRecordFound;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public int getTotalRecordFound() {
		return totalRecordFound;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public PagedDA getPagedDA() {
		return pagedDA;
	}

	public void setPagedDA(PagedDA pagedDA) {
		this.pagedDA = pagedDA;
	}

	public PagedKeyStore getPagedKeyStore() {
		return pagedKeyStore;
	}

	public void setPagedKeyStore(PagedKeyStore pagedKeyStore) {
		this.pagedKeyStore = pagedKeyStore;
		this.pagedKeyStore.setSessionIdentifier(this.searchInstance.toString());
	}

	public String[] getAllSearchType() {
		if(this.pagedDA != null) {
			return this.pagedDA.getManagedSearchTypes();
		}
		return null;
	}

	/**
	 * imposta il tipo di oggetto in ricerca
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Ottiene il tipo di oggetto in ricerca
	 * @return
	 */
	public String getType() {
		return this.type;
	}
	

	/**
	 * restituisce l'identificativo univoco dell'istanza di ricerca
	 * @return
	 */
	public String getSearchInstance() {
		return this.searchInstance.toString();
	}
	
	/**
	 * va alla pagina specificata
	 * @param page
	 * @return
	 * @throws Throwable 
	 */
	public PagingResultInformation goToPage(Integer page) throws Throwable {
		// There is no range check, and a null page fails on unboxing.
		this.currentPage = page;
		return this.getPagedData();
	}

	/**
	 * restituisce l'elemento alla posizione specificata
	 * @param globalRecordIndex posizione globale nel record
	 * @return
	 * @throws Throwable
	 */
	public Vector<?> getRecordAtIndex(Integer... globalRecordIndex) throws Throwable{
		Vector<?> result = null;
		Vector<Vector<String>> keyElements = getPagedKeyStore().getElementByIndex(type, globalRecordIndex);
		// Returns null, not an empty vector, when no keys match the indexes.
		if(keyElements.size() > 0) {
			result = getPagedDA().getPagedElement(type, keyElements);
		}
		return result;
	}

}
