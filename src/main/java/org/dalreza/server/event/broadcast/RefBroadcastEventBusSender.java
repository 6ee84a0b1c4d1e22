package org.dalreza.server.event.broadcast;

import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventTopicPatternSubscriber;

/**
 * Sender degli eventi
 * 
 *
 */
public class RefBroadcastEventBusSender<T, E> {

	/**
	 * A random UUID per sender instance, so each reply is matched to the one sender that asked for
	 * it. A sender reused for a second wait keeps the same ID.
	 */
	private String eventID = UUID.randomUUID().toString();
	
	private T      firedObject = null;
	
	private E      eventType = null;
	
	private RefBroadcastEventBusResult<T> result = null;
	
	/**
	 * Starts with no permits, so acquire blocks until a matching reply releases one. If the reply
	 * arrives before acquire, the permit is kept and acquire returns at once.
	 */
	private Semaphore semaphore = new Semaphore(0);
	
	/**
	 * Costruttore.
	 * 
	 * @param firedObject
	 * 	Oggetto da pubblicare
	 * @param eventType
	 * 	Tipo di evento
	 * 
	 */
	public RefBroadcastEventBusSender(T firedObject, E eventType) {
		// Registers handleReturn before any event is published, so an immediate reply is not
		// missed.
		AnnotationProcessor.process(this);
		setEventType(eventType);
		setFiredObject(firedObject);
	}
	
	/**
	 * Metodo per la fetch del valore di ritorno
	 * 
	 * @param topic
	 *  Nome della topic
	 * @param eventResult
	 * 	Risultato da pubblicare in ascolto
	 * 
	 */
	@EventTopicPatternSubscriber(topicPattern="OPERATION_[a-zA-Z0-9]*")
	public void handleReturn(String topic, RefBroadcastEventBusResult<T> eventResult) {
			
		// Every sender receives every OPERATION_ reply; only the one carrying this sender's ID is
		// kept.
		if (!eventID.equals(eventResult.getEventID())) return;
		
		// The result is written before release, so the waiting thread sees it once acquire
		// returns.
		result = eventResult;
		semaphore.release();
	}
	
	/**
	 * Pubblicazione dell'evento
	 * 
	 * @return
	 * 	Risultato dell'operazione sull'evento
	 * @throws InterruptedException
	 * 
	 */
	public RefBroadcastEventBusResult<T> sendEventAndWaith() throws InterruptedException {
		RefBroadcastEventBusDescriptor<T> eventdescriptor = new RefBroadcastEventBusDescriptor<T>(getFiredObject());
		eventdescriptor.setEventID(eventID);
		// The event type's string form is the topic and must match a topic an executor subscribes
		// to. The wait below has no timeout.
		EventBus.publish(getEventType().toString(), eventdescriptor);
		semaphore.acquire();
		return result;
	}
	
	/**
	 * Pubblicazione dell'evento
	 * 
	 * @throws InterruptedException
	 * 
	 */
	public void sendEvent() throws InterruptedException {
		// No event ID is set, so no reply is awaited or matched.
		RefBroadcastEventBusDescriptor<T> eventdescriptor = new RefBroadcastEventBusDescriptor<T>(getFiredObject());
		EventBus.publish(getEventType().toString(), eventdescriptor);
	}
	
	@Override
	protected void finalize() throws Throwable {
		AnnotationProcessor.unprocess(this);
		super.finalize();
	}
	
	/**
	 * Imposta l'oggetto da pubblicare
	 * 
	 * @param firedObject
	 * 	Oggetto da pubblicare
	 */
	public void setFiredObject(T firedObject) {
		this.firedObject = firedObject;
	}
	
	/**
	 * Recupera l'oggetto in pubblicazione
	 * 
	 * @return Ritorna l'oggetto in pubblicazione
	 * 
	 */
	public T getFiredObject() {
		return firedObject;
	}
	
	/**
	 * Imposta il tipo di evento
	 * 
	 * @param eventType
	 * 	Tipo di evento da pubblicare
	 * 
	 */
	public void setEventType(E eventType) {
		this.eventType = eventType;
	}
	
	/**
	 * Recupera il tipo di evento
	 * 
	 * @return Ritorna il tipo di evento
	 * 
	 */
	public E getEventType() {
		return eventType;
	}
}
