package org.dalreza.common.business;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes the relation of a complex DBColumn field (a related business object or a Vector of them).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBRelationClass {

	/**
	 * The columns of the owning table that refer to the related table.
	 */
	String[] foreignKey();

	/**
	 * The matching columns of the related table, in the foreignKey order; empty when they have the foreignKey names.
	 */
	String[] primaryKey() default {};
}
