/*
 * Maps Attributo to and from the SQL object type ATTRIBUTO by reading and writing its key and then
 * its value as strings. Both methods must keep that order, because it has to match the attribute
 * order of the database type.
 */
package org.dalreza.server.data.sqlmapper;

import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import org.dalreza.common.business.Attributo;
import org.dalreza.common.business.UserDefinedTypeWrapper;

/**
 * 
 * Wrapper di {@link Attributo} per poterlo utilizzare nei {@link java.sql.PreparedStatement} <br>
 * 
 */
public class AttributoUDT extends
		UserDefinedTypeWrapper<Attributo> {

	@Override
	protected Attributo toBusinessObject(SQLInput stream, String typename) throws SQLException {
		Attributo attributo = new Attributo();
		attributo.setKey(stream.readString());
		attributo.setValue(stream.readString());
		return attributo;
	}

	@Override
	protected void fromBusinessObject(Attributo obj, SQLOutput stream)throws SQLException {
		stream.writeString(obj.getKey());
		stream.writeString(obj.getValue());
		
	}

	
	@Override
	public String getSQLTypeName() throws SQLException {
		// The driver receives this as the SQL type name of the object, so it must match the
		// database type exactly.
		return "ATTRIBUTO";
	}

}
