package com.syvalor.web;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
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

	/**
	 * T_SYS_PARAMETER, the table the system filter and servlet load static settings from, with one
	 * row of cls's for each name and value pair.
	 */
	public static void createSysParameter(Class<?> cls, String... nameValues) throws SQLException {
		exec("DROP TABLE IF EXISTS T_SYS_PARAMETER",
				"CREATE TABLE T_SYS_PARAMETER (ID INT PRIMARY KEY, ASSOCIATED_CLS VARCHAR(200), "
						+ "PARAM_NAME VARCHAR(100), PARAM_VALUE VARCHAR(200))");
		try (Connection conn = connect();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO T_SYS_PARAMETER VALUES (?, ?, ?, ?)")) {
			for (int i = 0; i < nameValues.length; i += 2) {
				ps.setInt(1, i / 2 + 1);
				ps.setString(2, cls.getName());
				ps.setString(3, nameValues[i]);
				ps.setString(4, nameValues[i + 1]);
				ps.executeUpdate();
			}
		}
	}
}
