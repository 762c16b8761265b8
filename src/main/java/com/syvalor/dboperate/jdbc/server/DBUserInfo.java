package com.syvalor.dboperate.jdbc.server;

/**
 * 连接远程jdbc服务的用户信息:dbName为要连接的数据源
 */
public class DBUserInfo {
	private String dbName;
	private String user;

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
