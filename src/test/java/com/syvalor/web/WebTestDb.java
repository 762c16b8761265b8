package com.syvalor.web;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** The local MariaDB of the web tests (system properties db.host, db.port, db.user, db.password, db.name). */
public class WebTestDb {
	public static Connection connect() throws SQLException {
		String url = "jdbc:mariadb://" + System.getProperty("db.host", "127.0.0.1") + ":"
				+ System.getProperty("db.port", "3306") + "/" + System.getProperty("db.name", "test");
		return DriverManager.getConnection(url, System.getProperty("db.user", "root"),
				System.getProperty("db.password", ""));
	}

	/** Runs each statement in turn. */
	public static void exec(String... sqls) throws SQLException {
		Connection conn = connect();
		try {
			Statement st = conn.createStatement();
			for (String sql : sqls) {
				st.execute(sql);
			}
			st.close();
		} finally {
			conn.close();
		}
	}

	/** T_SYS_PARAMETER, the table the system filter and servlet load static settings from, with the given rows. */
	public static void createSysParameter(String... rowValues) throws SQLException {
		exec("DROP TABLE IF EXISTS T_SYS_PARAMETER",
				"CREATE TABLE T_SYS_PARAMETER (ID INT PRIMARY KEY, ASSOCIATED_CLS VARCHAR(200), "
						+ "PARAM_NAME VARCHAR(100), PARAM_VALUE VARCHAR(200))");
		for (String values : rowValues) {
			exec("INSERT INTO T_SYS_PARAMETER VALUES (" + values + ")");
		}
	}
}
