package org.dalreza.server.process.job;

import java.io.PrintStream;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.process.RefSystemProcess;

/**
 * Classe astratta di base per il desing di un job per il motore schedulatore.<br>
 * Un job schedulabile possiede 2 cicli di vita fondamentali.<br><br>
 * Nel primo ciclo viene inizializzato.<br>
 * Nel secondo ciclo viene eseguito.<br><br>
 * Pertanto il job entra in esecuzione 2 volte.<br>
 */
public abstract class RefBatchJob extends RefSystemProcess {
	
	
	/**
	 * Il Print Stream che identifica il log 
	 */
	private PrintStream out = null;
	
	/**
	 * La mappa di parametri utilizzati in transito
	 */
	private Hashtable<String,Object> paramInput = null;
	
	/**
	 * L'identificativo univoco UUID del processo.
	 */
	private String batchUUID = null;
	
	/**
	 * Il logger di riferimento per questo batch job.
	 */
	private Logger logger = null;

	
	/**
	 * Rappresenta la descrizione della schedula eseguita in questo momento dal batch.
	 * Viene resettato ad ogni inizio esecuzione del ciclo di vita.<br>
	 */
	private RefJobScheduleInfo currentScheduleDescription = null;
	
	
	
	
	/**
	 * Until init runs, getLogger returns null and deinit skips logger cleanup.
	 */
	@Override
	public void init() throws Throwable {
		logger=RTTFLogManager.getLogInstance(this.getProcessName());
	}
	
	/**
	 * Metodo di esecuzione del job schedulato.<br>
	 * L'implementazione di questo metodo è all'interno delle classi
	 * concrete derivate da questa classe.<br>
	 * @throws Throwable
	 */
	public abstract void execute() throws Throwable;
	
	
	/**
	 * Chiude il logger associato al batch e lo stream di log
	 * associato a questo process di lavoro.<br>
	 */
	public void deinit() throws Throwable {
		// The stream is set to null after closing, so a repeated deinit does not close it twice.
		if (logger!=null) {
			RTTFLogManager.cleanLogger(logger);
		}
		if (out!=null) {
			out.close();
			out=null;
		}
	}

	/**
	 * @return the out
	 */
	public PrintStream getOut() {
		return out;
	}

	/**
	 * @param out the out to set
	 */
	public void setOut(PrintStream out) {
		this.out = out;
	}

	/**
	 * @return the paramInput
	 */
	public Hashtable<String,Object> getParamInput() {
		return paramInput;
	}

	/**
	 * @param paramInput the paramInput to set
	 */
	public void setParamInput(Hashtable<String,Object> paramInput) {
		this.paramInput = paramInput;
	}
	

	/**
	 * Setter dell'UUID per questo file di lavoro.
	 * @param batchUUID Identificativo univoco, invisibile all'utente, utilizzato per
	 * l'identificazione del processo all'interno del connettore per il motore schedulatore 
	 * e per la risoluzione dei nomi di file comune. 
	 */
	public void setBatchUUID(String batchUUID) {
		this.batchUUID = batchUUID;
	}
	
	/**
	 * @return  Un identificativo univoco, invisibile all'utente, utilizzato per l'identificazione
	 * del processo all'interno del connettore per il motore schedulatore e per la risoluzione dei 
	 * nomi di file comune.
	 */
	public String getBatchUUID() {
		return batchUUID;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * Scrive una riga di log con riferimento temporale.<br>
	 * Formatta la stringa con le stesse specifiche della classe {@link String}.<br>
	 * Utilizza la classe {@link GregorianCalendar} per determinare l'ora 
	 * di log. 
	 * @param format La formattazione della stringa.
	 * @param logData I dati per la formattazione.
	 */
	public void timedLog(String format,Object ... logData){
		String userLogEntry = String.format(format, logData);
		this.getOut().println(String.format("[%tT] - %s",GregorianCalendar.getInstance(),userLogEntry));
	}

	/**
	 * @return the currentScheduleDescription
	 */
	public RefJobScheduleInfo getCurrentScheduleDescription() {
		return currentScheduleDescription;
	}

	/**
	 * @param currentScheduleDescription the currentScheduleDescription to set
	 */
	public void setCurrentScheduleDescription(
			RefJobScheduleInfo currentScheduleDescription) {
		this.currentScheduleDescription = currentScheduleDescription;
	}
}
