/*
 * Callback type whose doIt receives the raw ResultSet and may throw SQLException.
 */
package com.syvalor.dboperate;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 如果要从ResultSet中不能获取RowSet，直接对这个回调处理
 */
public abstract class DBOperResultSetCB extends DBOperCallback {
	public abstract void doIt(ResultSet result) throws SQLException;
}
