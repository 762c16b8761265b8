/*
 * Callback base for work done on a JDBC Connection; subclasses implement doIt, which may throw
 * SQLException.
 */
package com.syvalor.dboperate;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 使用Connection执行操作的回调
 */
public abstract class DBOperConnCB extends DBOperCallback{
	public DBOperConnCB() {
	}
	/**
	 *
	 * <p>
	 * 执行具体的dbop操作.<br>
	 *</p>
	 */
	public abstract void doIt(Connection $con)  throws SQLException ;
}
