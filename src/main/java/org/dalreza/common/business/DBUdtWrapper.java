package org.dalreza.common.business;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a business class to a database user defined (object) type through a UserDefinedTypeWrapper.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBUdtWrapper {

	/**
	 * Fully qualified name of the UserDefinedTypeWrapper of the class.
	 */
	String wrapperClass();

	/**
	 * The database collection type used for arrays of the class; empty for none.
	 */
	String arrayTypeName() default "";
}
