package org.dalreza.server.event.broadcast;

/**
 * Oggetto di ritorno del servizio di execution
 * 
 *  @param <T>
 *   Classe dell'oggetto passato
 * 
 */

public class RefBroadcastEventBusResult<T> {

	
	/**
	 * Holds the status topic the result was published on, e.g. OPERATION_COMPLETED; sendResponse
	 * stores the status string here.
	 */
	private Object resultScope = null;
	
	private T firedObject = null;
	
	/**
	 * Copied from the request descriptor. The sender compares it with its own ID to claim the
	 * reply.
	 */
	private String eventID = null;
	
	/**
	 * Whatever the executor produced, e.g. "risultato:" followed by the fired object's name.
	 */
	private Object resultObject = null;
	
	public RefBroadcastEventBusResult(T firedObject, String eventID, Object result) {
		setFiredObject(firedObject);
		setEventID(eventID);
		setResultObject(result);
	}
	
	/**
	 * Imposta l'identificativo univoco dell'evento
	 * 
	 * @param eventID
	 * 	Identificativo univoco dell'evento
	 * 
	 */
	public void setEventID(String eventID) {
		this.eventID = eventID;
	}
	
	/**
	 * Recupera l'identificativo univoco dell'evento
	 * 
	 * @return Ritorna l'identificativo univoco dell'evento
	 * 
	 */
	public String getEventID() {
		return eventID;
	}
	
	/**
	 * Imposta l'oggetto di ritorno
	 * 
	 * @param firedObject
	 * 	Oggetto da riconsegnare 
	 */
	public void setFiredObject(T firedObject) {
		this.firedObject = firedObject;
	}
	
	/**
	 * Recupera l'oggetto di ritorno
	 * 
	 * @return
	 * 	Ritorna l'oggetto di ritorno
	 * 
	 */
	public T getFiredObject() {
		return firedObject;
	}
	
	/**
	 * Imposta il valore di ritorno
	 * 
	 * @param resultObject
	 * 	Risultato da pubblicare
	 * 
	 */
	public void setResultObject(Object resultObject) {
		this.resultObject = resultObject;
	}
	
	/**
	 * Recupera il risultato di ritorno
	 * 
	 * @return
	 * 	Ritorna il risultato da pubblicare
	 * 
	 */
	public Object getResultObject() {
		return resultObject;
	}
	
	/**
	 * Imposta il tipo di evento di ritorno (es. {@link org.dalreza.server.event.RefBroadcastEventBusExecutor#OPERATION_COMPLETED })
	 * 
	 * @param resultScope
	 * 	Visibilita' del risultato
	 * 
	 */
	public void setResultScope(Object resultScope) {
		this.resultScope = resultScope;
	}
	
	/**
	 * Recupera la visibilita' del risultato di ritorno
	 * 
	 * @return
	 * 	Ritorna la visibilita' del risultato di ritorno
	 * 
	 */
	public Object getResultScope() {
		return resultScope;
	}
}
