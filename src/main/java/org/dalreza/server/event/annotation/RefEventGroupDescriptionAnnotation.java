package org.dalreza.server.event.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Annotazione per definire un group di eventi nel sistema
 * 
 *
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RefEventGroupDescriptionAnnotation {
	
	/**
	 * Nome del gruppo di eventi
	 * 
	 */
	String groupEventName();
	
	/**
	 * Descrizione del gruppo di eventi
	 * 
	 */
	String description();
}
