package org.dalreza.server.testapp;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.dalreza.server.data.RefCustomSqlFieldMapper;

/**
 * Test mapper of DataCategory: reads the label upper case, leaves the other fields to the default conversion.
 */
public class CategoryLabelMapper implements RefCustomSqlFieldMapper {

	@Override
	public Object customResultSetFieldConversion(ResultSet rs, String fieldName, String columnName) throws SQLException {
		String value = "label".equals(fieldName) ? rs.getString(columnName) : null;
		return value == null ? null : value.toUpperCase();
	}
}
