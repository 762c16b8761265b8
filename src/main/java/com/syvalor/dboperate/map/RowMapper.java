package com.syvalor.dboperate.map;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps the current row of a ResultSet to one object.
 */
public interface RowMapper {
	/**
	 * @param rs     the ResultSet, on the row to map
	 * @param rowNum 0-based number of the row
	 */
	public Object mapRow(ResultSet rs, int rowNum) throws SQLException;
}
