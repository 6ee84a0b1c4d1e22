package org.dalreza.server.event;

import org.dalreza.common.business.event.RefEventDescription;
import org.dalreza.common.business.event.RefEventGroupDescription;
import org.dalreza.common.exception.RefException;
import org.dalreza.server.data.db.event.RefEventDA;
import org.dalreza.server.process.RefProcess;

/**
 * Processo di inserimento eventi nel database
 * 
 *
 */
public class RefEventProcess extends RefProcess {
	
	/**
	 * Metodo di inizializzazione delle strutture dati.
	 * 
	 * @throws RefException
	 * 	Errore nella creazione oppure caricamento delle informazioni.
	 * 
	 */
	public void initializeStructure() throws RefException { 
		// Prepares the event storage before any group or event is added.
		RefEventDA reDA = (RefEventDA) getDataAccessInstance(RefEventDA.class);
		reDA.initEventStructure();
	}
	
	/**
	 * Aggiunta di gruppi di eventi al sistema
	 * @param groupDescription
	 * 	Descrizione del gruppo di eventi
	 * @throws RefException
	 * @throws NullPointerException
	 * @throws SQLException
	 * 
	 */
	public void addGroupEvent(RefEventGroupDescription groupDescription) throws Throwable {
		RefEventDA reDA = (RefEventDA) getDataAccessInstance(RefEventDA.class);
		// The lookup by name keeps registration idempotent. Rescanning the same class inserts
		// nothing, and a commit happens only after an insert.
		RefEventGroupDescription groupComplete = reDA.getGroupByName(groupDescription.getName());
		
		if (groupComplete==null) {
			reDA.insertGroupEvent(groupDescription);
			commit();
		}
	}
	
	/**
	 * Aggiunta di eventi al sistema
	 * @param eventDescription
	 * 	Descrizione dell'evento
	 * @throws RefException
	 * @throws NullPointerException
	 * @throws SQLException
	 * 
	 */
	public void addEvent(RefEventDescription eventDescription) throws Throwable {
		RefEventDA reDA = (RefEventDA) getDataAccessInstance(RefEventDA.class);
		// Events are keyed by group and name together, so the same event name may appear under
		// different groups.
		RefEventDescription eventDescriptionComplete = reDA.getEventByGroupAndName(eventDescription.getParentGroupName(), eventDescription.getName());
		
		if (eventDescriptionComplete==null) {
			reDA.insertEvent(eventDescription);
			commit();
		}
	}
	
}
