package org.dalreza.common.business;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field of a business class to a table column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBColumn {

	/**
	 * The column name.
	 */
	String name();

	/**
	 * True when the field is filled also by the loads restricted to the default fields.
	 */
	boolean isDefault() default true;

	/**
	 * True when the field holds a related business object (or a Vector of them) described by DBRelationClass.
	 */
	boolean isComplex() default false;

	/**
	 * The maximum length of the column value, 0 when not given.
	 */
	int maxDimension() default 0;

	/**
	 * True when the column is only read (not a column of the table): it is never written.
	 */
	boolean isVirtualColumn() default false;

	/**
	 * True when a null value leaves the column out of the INSERT instead of writing NULL.
	 */
	boolean isOmittableIntoInser() default false;
}
