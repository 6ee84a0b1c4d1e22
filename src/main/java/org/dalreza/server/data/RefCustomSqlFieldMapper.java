package org.dalreza.server.data;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Custom conversion of result set columns into field values, named by DBTable.customFieldMapper.
 * Implementations need a public no-arg constructor.
 */
public interface RefCustomSqlFieldMapper {

	/**
	 * @param rs the result set positioned on the current row
	 * @param fieldName the name of the field to fill
	 * @param columnName the column (with the table alias, if any)
	 * @return the field value, or null to apply the default conversion
	 */
	public Object customResultSetFieldConversion(ResultSet rs, String fieldName, String columnName) throws SQLException;
}
