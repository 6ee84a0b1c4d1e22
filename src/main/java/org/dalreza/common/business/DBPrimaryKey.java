package org.dalreza.common.business;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a DBColumn field as part of the primary key of its table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBPrimaryKey {

	/**
	 * The Oracle sequence giving the key value of a new row; empty for none.
	 */
	String orclSequence() default "";

	/**
	 * True when the database generates the key (identity column).
	 */
	boolean autoIncrement() default false;
}
