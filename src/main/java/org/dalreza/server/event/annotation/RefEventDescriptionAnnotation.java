package org.dalreza.server.event.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotazione per definire un evento nel sistema
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RefEventDescriptionAnnotation {
	
	/**
	 * Nome dell'evento
	 * 
	 */
	String eventName();
	
	/**
	 * Descrizione dell'evento
	 * 
	 */
	String eventDescription();
}
