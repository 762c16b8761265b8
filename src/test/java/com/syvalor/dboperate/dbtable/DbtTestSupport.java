package com.syvalor.dboperate.dbtable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.util.obj.ObjFactory;

/**
 * Test helper of the dbtable and transfer tests: the DBTableOper that ObjFactory builds from
 * /cfg/objFactory.xml, and plain JDBC on the test database (db.host, db.port, db.user,
 * db.password, db.name) for the tests' own DDL.
 */
public final class DbtTestSupport {

	private DbtTestSupport() {
	}

	public static DBTableOperImpl tabOper() {
		return (DBTableOperImpl) ObjFactory.getInstance().getObjectByKey("DBTableOper");
	}

	public static GetConnection getConn() {
		return tabOper().getGetTabInfor().getGetConnection();
	}

	public static String jdbcUrl() {
		return "jdbc:mariadb://" + System.getProperty("db.host", "127.0.0.1") + ":"
				+ System.getProperty("db.port", "3306") + "/" + System.getProperty("db.name", "test");
	}

	public static void exec(String... sqls) throws SQLException {
		try (Connection conn = DriverManager.getConnection(jdbcUrl(), System.getProperty("db.user", "root"),
				System.getProperty("db.password", ""));
				Statement st = conn.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}
}
