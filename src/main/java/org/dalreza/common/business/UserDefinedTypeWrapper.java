package org.dalreza.common.business;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/**
 * SQLData wrapper of a business object mapped to a database user defined type.
 * Subclasses convert between the stream and the business object and name the SQL type;
 * they need a public no-arg constructor (the driver instantiates them through the type map).
 *
 * @param <T> the wrapped business object class
 */
public abstract class UserDefinedTypeWrapper<T> implements SQLData {

	/**
	 * The wrapped business object.
	 */
	private T businessObject = null;

	public T getBusinessObject() {
		return businessObject;
	}

	public void setBusinessObject(T businessObject) {
		this.businessObject = businessObject;
	}

	/**
	 * Builds the business object from the attributes of the SQL type.
	 */
	protected abstract T toBusinessObject(SQLInput stream, String typeName) throws SQLException;

	/**
	 * Writes the attributes of the SQL type from the business object.
	 */
	protected abstract void fromBusinessObject(T obj, SQLOutput stream) throws SQLException;

	@Override
	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		setBusinessObject(toBusinessObject(stream, typeName));
	}

	@Override
	public void writeSQL(SQLOutput stream) throws SQLException {
		fromBusinessObject(getBusinessObject(), stream);
	}
}
