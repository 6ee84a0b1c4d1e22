package org.dalreza.server.event;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.dalreza.server.event.broadcast.RefBroadcastEventBusDescriptor;
import org.dalreza.server.event.broadcast.RefBroadcastEventBusResult;

/**
 * Classe astratta generica per l'executor dell'evento.
 * 
 *
 */
public abstract class RefBroadcastEventBusExecutor<T> {
	/**
	 * Stringa per il risultato positivo di un'operazione
	 */
	public static final String OPERATION_COMPLETED = "OPERATION_COMPLETED";
	/**
	 * Stringa per il risultato negativo di un'operazione
	 */
	public static final String OPERATION_ABORTED = "OPERATION_ABORTED";
	
	/**
	 * Registers the annotated subscriber methods of the concrete subclass, such as its topic
	 * handlers, so an executor starts receiving events as soon as it is built.
	 */
	public RefBroadcastEventBusExecutor() {
		AnnotationProcessor.process(this);
	}

	/**
	 * Metodo pubblicazione esito servizio
	 * 
	 * @param operationStatus
	 * 	Stato dell'operazione
	 * @param eventDescriptor
	 *  Descrittore dell'evento ricevuto sulla coda
	 * @param result
	 *  Risultato dell'operazione
	 *
	 */
	protected void sendResponse(String operationStatus, RefBroadcastEventBusDescriptor<T> eventDescriptor, Object result) {
		RefBroadcastEventBusResult<T> resultObject = new RefBroadcastEventBusResult<T>(eventDescriptor.getObjectFired(), eventDescriptor.getEventID(), result);
		resultObject.setResultScope(operationStatus);
		// The topic is the status string. The sender listens on OPERATION_ followed by letters and
		// digits, so both constants reach it, and the copied event ID picks out the waiting
		// sender.
		EventBus.publish(operationStatus, resultObject);
	}

	@Override
	protected void finalize() throws Throwable {
		// Removes the subscriptions added in the constructor.
		AnnotationProcessor.unprocess(this);
		super.finalize();
	}
}
