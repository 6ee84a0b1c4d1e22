package org.dalreza.server.data.searchpaging;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

import org.dalreza.server.data.DataAccess;
import org.dalreza.server.data.PagedDataAccessor;

/**
 * Data Access per tutto cio' che riguarda la paginazione dei di database
 *
 */

@Deprecated
public class PagingDA extends DataAccess {

	/**
	 * Each SEARCH_RESULT row ties a search type and search id to one found id at position
	 * RESULT_SEQ, which starts at 1. Reads go by position, not by id.
	 */
	static String SEARCH_TABLE = "SEARCH_RESULT";
	
	static String ID_SEARCH_TYPE = "SEARCH_TYPE";
	static String ID_FOUND = "ID_FOUND";
	static String SEARCH_ID = "SEARCH_ID";
	static String RESULT_SEQ = "RESULT_SEQ";
	
	public PagingDA() {

	}

	/**
	 * pubblica la ricerca nella tabella, restituisce unicamente il numero di risultati ritrovati
	 * 
	 * @param type tipo di ricerca
	 * @param idForSearchType identificatore della ricerca
	 * @param searchSelect istruzione SQL di ricerca
	 * @return numero di risultati
	 * @throws SQLException
	 */
	public int insertSearchByType(int type, int idForSearchType, String searchSelect) throws SQLException {
		// The insert lists no columns, so the table's columns must be in the order type, search
		// id, sequence, found id. The search select must return an ID_FOUND column. rownum numbers
		// its rows from 1 in the order they come back.
		Statement s = null;
		int rowUpdated = 0;
		// inserimento dei risultati della ricerca nella tabella dei paged
		String insertForSearch = "insert into " + PagingDA.SEARCH_TABLE + " select " + type + ", " + idForSearchType + ", rownum, " + PagingDA.ID_FOUND + " from ("
				+ searchSelect + ")";
		
		try {
			s = this.getConnection().createStatement();
			rowUpdated = s.executeUpdate(insertForSearch);
		
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				s.close();
			}
		}
		
		// The number of inserted rows is the number of results.
		return  rowUpdated;
	}

	/**
	 * recupera il totale delle occorrenze per il determinato processo
	 * @param type
	 * @param idForSearchType
	 * @return totale elementi
	 * @throws SQLException
	 */
	public int countResultForSearchType(int type, int idForSearchType) throws SQLException {
		Statement s = null;
		ResultSet rs = null;
		int count = 0;
		
		String selectForCount = "select count(*) from " + PagingDA.SEARCH_TABLE + " where " + PagingDA.ID_SEARCH_TYPE + "=" + type + " and " + PagingDA.SEARCH_ID + "=" + idForSearchType;
		
		try {
			s = this.getConnection().createStatement();
			rs = s.executeQuery(selectForCount);
			if(rs.next()) {
				count = rs.getInt(1);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if(rs != null) {
				rs.close();
			}
			
			if (s != null) {
				s.close();
			}
		}
		return count;
	}
	
	/**
	 * Rimuove il tipo di ricerca
	 * @param type
	 * @param idForSearchType
	 * @return il numero di aggiornamenti
	 * @throws SQLException
	 */
	public int deleteSearchType(int type, int idForSearchType) throws SQLException {

		int rowUpdated = 0;
		// Removes only the rows with this type and search id.
		String removeOldSearch = "delete " + PagingDA.SEARCH_TABLE + 
				" where " + PagingDA.ID_SEARCH_TYPE + " = " + type +
				" and " + PagingDA.SEARCH_ID + "=" + idForSearchType;
		
		Statement s = null;
		try {
			s = this.getConnection().createStatement();
			rowUpdated = s.executeUpdate(removeOldSearch);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				s.close();
			}
		}
		return rowUpdated;
	}

	/**
	 * restituisce l'insieme degli ID recuperati dalla tabella delle ricerche
	 * ricorda che il recupero degli identificativi e' per POSIZIONE e NON per identificativo!
	 * 
	 * @param searcType tipo di oggetto da ricercare (ad esempio un Documento)
	 * @param searchTypeID identificatore della ricerca
	 * @param startId [0 ,total.size()] INDICE della prima posizione dalla quale estrarre il dato
	 * @param endId  [0,totalsize] indice dell'ultima posizione dalla quale estrarre il dato.
	 * @return array di interi dei risultati
	 * @throws SQLException
	 */
	public int[] getResultId(int searcType, int searchTypeID, int startId, int endId) throws SQLException {
		int[] resultIDFound = null;
		Vector<Integer> foundIds = new Vector<Integer>();
		int idx = 0;
		ResultSet rs = null;
		// Both bounds are inclusive and rows come in sequence order, so 51..75 gives at most 25
		// ids.
		String getPagingIdFound = "select " + PagingDA.ID_FOUND + " from " + PagingDA.SEARCH_TABLE + 
									" where " + PagingDA.ID_SEARCH_TYPE + " = " + searcType +
									" and " + PagingDA.SEARCH_ID + "=" + searchTypeID +
									" and " + PagingDA.RESULT_SEQ + ">=" + startId + " and " + PagingDA.RESULT_SEQ + "<=" + endId +
									" order by " + PagingDA.RESULT_SEQ;
		
		Statement s = null;
		
		try {
			s = this.getConnection().createStatement();
			rs = s.executeQuery(getPagingIdFound);

			while (rs.next()) {
				foundIds.addElement(new Integer(rs.getInt(1)));
			}
			
			// When nothing matches, the result is an empty array, not null.
			resultIDFound = new int[foundIds.size()];
			
			Iterator<Integer> iter = foundIds.iterator();
			while(iter.hasNext()) {
				Integer integer = iter.next();
				resultIDFound[idx++] = integer.intValue();
			}
			
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				s.close();
			}
		}
		return resultIDFound;
	}

	/**
	 * recupera i dati paginati utilizzando l'elemento di tipo PagedDataAccessor
	 * @param pagedDA 
	 * @param searcType
	 * @param searchTypeID
	 * @param startId
	 * @param endId
	 * @return
	 * @throws Throwable 
	 */
	public Vector<?> getPagedData(PagedDataAccessor pagedDA, int searcType, int searchTypeID, int startId, int endId) throws Throwable {
		String[] pdaPK = pagedDA.getPagerPKName();
		// Without primary key names, no query is made.
		if(pdaPK == null) {
			return null;
		}
		// Only the first key column is matched against ID_FOUND. The fragment starts with the
		// table and its alias st and ends with the ordering.
		String paginJoin = PagingDA.SEARCH_TABLE + " st where st.ID_FOUND=" + pdaPK[0] +
		" and " + " st." + PagingDA.ID_SEARCH_TYPE + " = " + searcType +
		" and st." + PagingDA.SEARCH_ID + "=" + searchTypeID +
		" and st." + PagingDA.RESULT_SEQ + ">=" + startId + " and st." + PagingDA.RESULT_SEQ + "<=" + endId +
		" order by st." + PagingDA.RESULT_SEQ;
		
		return pagedDA.getPagedData(paginJoin);
		
	}
}
