/*
 * Type annotation, kept at runtime, that tells whether a process needs an SQL connection.
 */
package org.dalreza.server.process;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RefProcessPorpertyAnnotation {
	/**
	 * Defaults to true when the element is omitted.
	 */
	boolean needSqlConnection() default true;
}
