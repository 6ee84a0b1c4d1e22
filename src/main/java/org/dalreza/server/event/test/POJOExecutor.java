/*
 * Subscribes to two event-bus topics and replies to each descriptor received there. The superclass
 * constructor registers the annotated handlers, so an instance must exist before senders publish.
 * Each handler builds a text from the fired object's name and publishes it through sendResponse on
 * OPERATION_COMPLETED, keeping the descriptor's event ID so the waiting sender can match its
 * reply.
 */
package org.dalreza.server.event.test;

import org.bushe.swing.event.annotation.EventTopicSubscriber;
import org.dalreza.server.event.RefBroadcastEventBusExecutor;
import org.dalreza.server.event.annotation.RefEventDescriptionAnnotation;
import org.dalreza.server.event.annotation.RefEventGroupDescriptionAnnotation;
import org.dalreza.server.event.broadcast.RefBroadcastEventBusDescriptor;

/**
 * RefEventManager.checkClass reads this group and then stores every field carrying
 * RefEventDescriptionAnnotation as an event of the group.
 */
@RefEventGroupDescriptionAnnotation(groupEventName="Gestione Anagrafica", description="Gruppo di eventi per la gestione delle anagrafiche")
public class POJOExecutor extends RefBroadcastEventBusExecutor<POJODescriptor> {
	
	/**
	 * Evento di inserimento dell'anagrafica
	 */
	@RefEventDescriptionAnnotation(eventName="Inserimento Anagrafica", eventDescription="Evento lanciato quando una nuova anagrafica viene creata")
	public final static String INSERIMENTO_ANAGRAFICA     = "INSERIMENTO_ANAGRAFICA"; 
	
	/**
	 * Evento di aggiornamento dell'anagrafica
	 */
	@RefEventDescriptionAnnotation(eventName="Aggiornamento Anagrafica", eventDescription="Evento lanciato quando un'anagrafica viene aggiornata")
	public final static String AGGIORNAMENTO_ANAGRAFICA   = "AGGIORNAMENTO_ANAGRAFICA";
	
	/**
	 * Gestione degli eventi pubblicati su #{@value #INSERIMENTO_ANAGRAFICA}
	 * @param topic
	 * 	La topic richiesta
	 * @param eventDescriptor
	 *  Descrittore dell'evento
	 * 
	 */
	@EventTopicSubscriber(topic=INSERIMENTO_ANAGRAFICA)
	public void handleAnagraficaEvent(String topic, RefBroadcastEventBusDescriptor<POJODescriptor> eventDescriptor) throws Throwable {
		System.out.println("POJOExecutor.handleAnagraficaEvent() "+eventDescriptor.getObjectFired().toString());
		// For a fired name of abc the published result is risultato:abc, returned to the sender
		// whose event ID matches.
		sendResponse(OPERATION_COMPLETED, eventDescriptor, "risultato:" + eventDescriptor.getObjectFired().getName());
	}
	
	/**
	 * Gestione degli eventi pubblicati su #{@value #AGGIORNAMENTO_ANAGRAFICA}
	 * 
	 * @param topic
	 * 	La topic richiesta
	 * @param eventDescriptor
	 *  Descrittore dell'evento
	 * 
	 */
	@EventTopicSubscriber(topic=AGGIORNAMENTO_ANAGRAFICA)
	public void handleAnagraficaUpdateEvent(String topic, RefBroadcastEventBusDescriptor<POJODescriptor> eventDescriptor) throws Throwable {
		System.out.println("POJOExecutor.handleAnagraficaEvent() "+eventDescriptor.getObjectFired().toString());
		// Same reply path as the insert handler, with a different result prefix.
		sendResponse(OPERATION_COMPLETED, eventDescriptor, "risultato d'aggiornamento:" + eventDescriptor.getObjectFired().getName());
	}
	
}
