package org.dalreza.server.event.broadcast;

/**
 * Descrittore dell'evento.
 * 
 *
 */

public class RefBroadcastEventBusDescriptor<T> {
		
	private T objectFired = null;
	
	/**
	 * Stays null unless set. sendEvent leaves it unset, so replies to such events match no waiting
	 * sender.
	 */
	private String eventID   = null;
	
	/**
	 * The event ID is not set here; callers that expect a reply must set it.
	 */
	public RefBroadcastEventBusDescriptor(T objectFired) {
		setObjectFired(objectFired);
	}
	
	/**
	 * Imposta l'oggetto da pubblicare
	 * 
	 * @param objectFired
	 * 	Oggetto da pubblicare
	 * 
	 */
	public void setObjectFired(T objectFired) {
		this.objectFired = objectFired;
	}
	
	/**
	 * Recupera l'oggetto da pubblicare
	 * 
	 * @return Ritorna l'oggetto da pubblicare
	 * 
	 */
	public T getObjectFired(){
		return objectFired;
	}
	
	/**
	 * Recupera l'identificativo univoco dell'evento (serve a sapere chi ha lanciato l'evento)
	 * 
	 * @return Ritorna l'identificativo univoco dell'evento
	 */
	public String getEventID() {
		return eventID;
	}
	
	/**
	 * Imposta l'identificativo univoco dell'evento (serve a sapere chi ha lanciato l'evento)
	 * 
	 * @param eventID
	 * 	Identificativo univoco dell'evento
	 * 
	 */
	public void setEventID(String eventID) {
		this.eventID = eventID;
	}
	
}
