package com.syvalor.dboperate.jdbc.server;

/**
 * 连接远程jdbc服务的用户信息:dbName为要连接的数据源
 */
public class DBUserInfo {
	private String dbName;

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
}
