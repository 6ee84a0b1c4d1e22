package org.dalreza.server.process.job;

import java.io.InputStream;
import java.util.Vector;

import org.dalreza.common.business.jobs.RefJobScheduleInfo;

/**
 * Interfaccia generica di lavoro per la classe che implementa
 * le logiche di sistema per la schedulazione. Tipicamente si
 * tratta del connettore del motore schedulatore per lo specifico
 * SID.<br>
 */
public interface RefJobScheduler {

	/**
	 * Restituisce un vettore di informazioni su quale è 
	 * la prossima schedulazione da effettuare. In pratica
	 * cerca nel database e trova il prossimo lavoro da eseguire
	 * configurando opportunamente lo stato.<br>
	 * Il numero massimo di valori nel vettore è corrispondente al 
	 * parametro numberOfJobThatCanbeExecuted.
	 * @param numberOfJobThatCanBeExecuted Numero massimo di job restituibili.
	 * @return Un vettore con al massimo numberOfJobThatCanbeExecuted elementi.
	 * @throws Throwable Se c'è stato un qualche problema.
	 */
	Vector<RefJobScheduleInfo> getNextJobToSchedule(int numberOfJobThatCanBeExecuted) throws Throwable;
	
	/**
	 * Aggiorna lo stato relativo all'info scheduler contenuta in scheduleInfo.
	 * @param scheduleInfo L'informazione sulla schedula da aggiornare.
	 * @throws Throwable Se c'è stato un qualche errore.
	 */
	void updateScheduleStatus(RefJobScheduleInfo scheduleInfo) throws Throwable;
	
	/**
	 * Consente di scrivere all'interno del log.<br>
	 * @param queueElement Descrizione generica di ciclo di job dai quali recuperare informazioni.
	 * @param fileInputStream Lo stream del file da scrivere. 
	 * @throws Throwable Eccezione generica nella scrittura dell'evento.
	 */
	void writeScheduleLog(final RefJobScheduleInfo queueElement,final InputStream fileInputStream) throws Throwable;
	
	/**
	 * Permette di recuperare il SID dello schedulatore.
	 * @return Il SID dello schedulatore.
	 */
	String getSID();
	
	/**
	 * Aggiorna ll'hartbeat di partenza e lo stato di esecuzione di
	 * una schedula.<br>
	 * @param scheduleInfo Informazioni sulla schedula da aggiornare.
	 * @param firstHB Indica se è il primo hb di un ciclo di esecuzione.
	 * @throws Throwable Se c'è stato un problema nell'hartbeat della tabella dello schedule.
	 */
	void updateScheduleHeartBeat(RefJobScheduleInfo scheduleInfo,boolean firstHB) throws Throwable;
}
