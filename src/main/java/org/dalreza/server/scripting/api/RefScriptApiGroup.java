/*
 * Runtime class marker the loader requires before it registers a group; an empty name makes the
 * simple class name the alias.
 */
package org.dalreza.server.scripting.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value=RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RefScriptApiGroup {
	String name() default "";
	String description() default "";
}
