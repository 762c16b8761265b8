package com.syvalor.dboperate;

import com.syvalor.dboperate.dbconnect.DBConnectFactory;

/**
 * Test helper of the dboperate tests: the test database (db.host, db.port, db.user, db.password,
 * db.name) as a DBConnectFactory pool, product MYSQL.
 */
public final class DbTestEnv {
	public static final String DRIVER = "org.mariadb.jdbc.Driver";

	private DbTestEnv() {
	}

	public static String url() {
		return "jdbc:mariadb://" + System.getProperty("db.host", "127.0.0.1") + ":"
				+ System.getProperty("db.port", "3306") + "/" + db();
	}

	public static String user() {
		return System.getProperty("db.user", "root");
	}

	public static String pwd() {
		return System.getProperty("db.password", "");
	}

	public static String db() {
		return System.getProperty("db.name", "test");
	}

	/**
	 * A pooled provider with the given id as its default DBID.
	 */
	public static DBConnectFactory newFactory(String dbId) {
		DBConnectFactory f = new DBConnectFactory();
		f.putDBConnectSet(dbId, DRIVER, url(), user(), pwd(), db(), ConnectionCfg.DBPRODUCT_MYSQL);
		f.setDftDBID(dbId);
		return f;
	}
}
