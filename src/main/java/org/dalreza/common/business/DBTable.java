package org.dalreza.common.business;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a business class to a database table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBTable {

	/**
	 * The table name.
	 */
	String name();

	/**
	 * The schema of the table, empty for the connection's own schema.
	 */
	String schema() default "";

	/**
	 * The name (e.g. a view) the rows are read from when the class is loaded as a relation; empty to use name().
	 */
	String readOnlyName() default "";

	/**
	 * Fully qualified name of a RefCustomSqlFieldMapper applied while filling the class; empty for none.
	 */
	String customFieldMapper() default "";
}
