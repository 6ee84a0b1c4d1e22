package org.dalreza.server.data.searchpaging;

import java.sql.SQLException;
import java.util.Vector;

import org.dalreza.common.searchpaging.PagingResultInformation;
import org.dalreza.server.data.PagedDataAccessor;

/**
 * Helper per la gestione della paginazione completa a database
 *
 */

@Deprecated
public class PagingLogicHelper  {

	/**
	 * Pages one pair of type and processIdentification. pDA must be set through setPDA before
	 * navigating, because only startSearch and deinit check it for null.
	 */
	private PagingDA pDA = null;  	
	private int pageDimension = 25; 			// record per pagina
	private int totalPage = 0;					// totale pagine
	/**
	 * This starts at 1 while totalPage starts at 0. totalPage is recalculated only by startSearch
	 * and setPageDimension.
	 */
	private int totalRecordFound = 1;				// record totali
	private int currentPage = 1; 				// current page

	private int type = 0;
	private int processIdentification = 0;
	private int[] pageRecordFound = null;

	/**
	 * costruttore 
	 * @param type
	 * @param processIdentification
	 */
	public PagingLogicHelper(int type, int processIdentification) {
		super();
		this.type = type;
		this.processIdentification = processIdentification;
	}

	/**
	 * imposta il Paging Database Access
	 */
	public void setPDA(PagingDA pda) {
		this.pDA = pda;
	}
	
	/**
	 * va alla prima pagina ed estrae i dati paginati
	 * @return
	 * @throws SQLException
	 */
	public int[] goToFirst() throws SQLException {
		
		int[] pageIndex = null;
		
		currentPage = 1;
		pageIndex = getStartEndForCurPage(currentPage);

		pageRecordFound = pDA.getResultId(type, processIdentification, pageIndex[0], pageIndex[1]);
		
		return getPageRecordFound();
	}

	/**
	 * va all'ultima pagina ed estrae i dati paginati
	 * @return
	 * @throws SQLException
	 */
	public int[] goToLast() throws SQLException {
		int[] pageIndex = null;
		// With totalPage 0 this moves to page 0, and at 25 per page its range -24..0 matches no
		// sequence.
		currentPage = totalPage;
		
		pageIndex = getStartEndForCurPage(currentPage);
		
		pageRecordFound = pDA.getResultId(type, processIdentification, pageIndex[0], pageIndex[1]);
		return pageRecordFound;
	}

	/**
	 * va alla pagina successiva alla corrente ed estrae i dati paginati
	 * @return
	 * @throws SQLException
	 */
	public int[] next() throws SQLException {
		int[] pageIndex = null;
		
		// At the last page the same page is fetched again. prev does the same at page 1.
		if (hasNext()) {
			currentPage++;
		} 
		pageIndex = getStartEndForCurPage(currentPage);
		pageRecordFound = pDA.getResultId(type, processIdentification, pageIndex[0], pageIndex[1]);
		return getPageRecordFound();
	}

	/**
	 * va alla pagina precedente a quella corrente ed estrae i dati paginati
	 * @return
	 * @throws SQLException
	 */
	public int[] prev() throws SQLException {
		int[] pageIndex = null;
		if (hasPrev()) {
			currentPage--;
		} 
		
		pageIndex = getStartEndForCurPage(currentPage);
		pageRecordFound = pDA.getResultId(type, processIdentification, pageIndex[0], pageIndex[1]);
		return getPageRecordFound();
	}

	/**
	 * Recupera i dati da visualizzare nella pagina corrente
	 * 
	 * @return dati paginati
	 * @throws Throwable 
	 */
	public Vector<?> getPagedData(PagedDataAccessor pda) throws Throwable {
		int[] pageIndex = getStartEndForCurPage(currentPage);
		return pDA.getPagedData(pda, type, processIdentification, pageIndex[0], pageIndex[1]);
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
	 * operazioni di deinit (desctruzione)
	 */
	public void deinit() throws SQLException {
		
		if(pDA != null) {
			pDA.deleteSearchType(type, processIdentification);
		}
		
	}

	// /////////////////////////////////////////////////////////////////////////
	// Base Logic

	/**
	 * avvia una ricerca
	 * @param searchSelect
	 * @return
	 * @throws SQLException
	 */
	public PagingResultInformation startSearch(String searchSelect) throws SQLException {
		
		PagingResultInformation paginInfo = new PagingResultInformation();
		
		// Without pDA, empty information is returned and nothing is reset.
		if(pDA == null) {
			return paginInfo;
		}
		
		currentPage = 1;
		
		// Old rows for this pair are removed first, otherwise their sequence numbers would repeat
		// alongside the new ones.
		pDA.deleteSearchType(type, processIdentification);
		
		totalRecordFound = pDA.insertSearchByType(type, processIdentification, searchSelect);
		updateTotalPage();
		
		paginInfo.setElementFound(totalRecordFound);
		paginInfo.setTotalPage(totalPage);
		
		return paginInfo;
	}
	
	private int updateTotalPage() {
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
		int[] result = new int[2];
		// The range is not cut at the record count. Page 3 of 60 records at 25 per page asks for
		// 51..75, and only sequences 51..60 exist.
		result[1] = pageNumber * pageDimension;
		result[0] = result[1] - pageDimension + 1;
		return result;
	}

	// /////////////////////////////////////////////////////////////////////////
	// GETTER & SETTER

	public int getPageDimension() {
		return pageDimension;
	}

	/**
	 * imposta il numero di elementi per pagina
	 * @param pageDimension
	 */
	public void setPageDimension(int pageDimension) {
		// The current page number is kept as it is, up to the last page. At 10 per page, page 3
		// moves from records 51..75 to 21..30. Zero throws ArithmeticException in updateTotalPage.
		this.pageDimension = pageDimension;		
		updateTotalPage();
		if (totalPage > 0 && currentPage > totalPage) currentPage = totalPage;
	}

	public int[] getPageRecordFound() {
		return pageRecordFound;
	}

	public PagingDA getPDA() {
		return pDA;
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

}
