/*
 * Marks a process class; its publicAlias, or the simple class name when empty, becomes the
 * registered process name.
 */
package org.dalreza.server.interapplicationenvironment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( {  ElementType.TYPE } )
public @interface ProcessDescription {
	String publicAlias() default "";
}
