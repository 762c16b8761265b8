package com.syvalor.dboperate.map;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

/**
 * RowMapper that makes one bean of the given class a row, setting the properties named as the
 * columns (USER_NAME or user_name fills userName). Spring's BeanPropertyRowMapper does the work.
 */
public class BeanPropRowMapper implements RowMapper {
	private final BeanPropertyRowMapper<?> mapper;

	public BeanPropRowMapper(Class<?> beanCls) {
		this.mapper = new BeanPropertyRowMapper<>(beanCls);
	}

	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		return this.mapper.mapRow(rs, rowNum);
	}
}
