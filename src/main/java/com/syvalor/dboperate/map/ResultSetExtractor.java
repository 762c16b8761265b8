package com.syvalor.dboperate.map;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns a query's ResultSet into one object. DBOperImpl closes the ResultSet afterwards.
 */
public interface ResultSetExtractor {
	/**
	 * @param rs        the open ResultSet, positioned before the first row to read
	 * @param maxRowCnt -1 all rows, 0 none, n at most n rows
	 */
	public Object extractData(ResultSet rs, int maxRowCnt) throws SQLException;
}
