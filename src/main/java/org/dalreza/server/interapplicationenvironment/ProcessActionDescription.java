/*
 * Marks a public process method as an action; ConfigProcessDefaultHandler registers it under
 * publicAlias, or the method name when empty.
 */
package org.dalreza.server.interapplicationenvironment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( {  ElementType.METHOD } )
public @interface ProcessActionDescription {
	String publicAlias() default "";
}
