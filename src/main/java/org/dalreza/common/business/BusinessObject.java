package org.dalreza.common.business;

import java.io.Serializable;

/**
 * Base class of the business beans mapped to database tables through the DB* annotations.
 * The data layer walks a bean's superclasses until it reaches this class; its subclasses
 * need a public no-arg constructor.
 */
public class BusinessObject implements Serializable {

	private static final long serialVersionUID = 1L;

}
