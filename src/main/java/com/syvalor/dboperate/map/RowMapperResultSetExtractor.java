package com.syvalor.dboperate.map;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * ResultSetExtractor that maps each row with a RowMapper and returns the List of the results.
 */
public class RowMapperResultSetExtractor implements ResultSetExtractor {
	private final RowMapper rowMapper;

	public RowMapperResultSetExtractor(RowMapper rowMapper) {
		this.rowMapper = rowMapper;
	}

	public Object extractData(ResultSet rs, int maxRowCnt) throws SQLException {
		List<Object> results = new ArrayList<Object>();
		int rowNum = 0;
		while ((maxRowCnt < 0 || rowNum < maxRowCnt) && rs.next()) {
			results.add(this.rowMapper.mapRow(rs, rowNum++));
		}
		return results;
	}
}
