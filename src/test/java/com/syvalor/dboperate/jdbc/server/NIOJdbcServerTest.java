package com.syvalor.dboperate.jdbc.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.jdbc.DBOperConnection;
import com.syvalor.dboperate.jdbc.DBOperDatabaseMetaData;
import com.syvalor.dboperate.jdbc.client.DBOperNetWorkClient;
import com.syvalor.dboperate.jdbc.transfer.JdbcReqObj;
import com.syvalor.dboperate.jdbc.transfer.JdbcRespObj;
import com.syvalor.util.log.ConsoleOrFileLogger;
import com.syvalor.util.obj.ObjFactory;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class NIOJdbcServerTest {

	/**
	 * The remote jdbc server: a client connects to a database by name, asks its connection for the
	 * metadata, and reads a metadata result set that the server sends as serialized rows.
	 */
	@Test
	public void clientReadsRemoteMetaDataResultSet() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("db.host", "127.0.0.1")
				+ ":" + System.getProperty("db.port", "3306") + "/" + System.getProperty("db.name", "test"),
				System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
		conn.createStatement().execute("CREATE TABLE IF NOT EXISTS T_HTTP_JDBC (ID INT)");
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		final NIOJdbcServer server = new NIOJdbcServer(new ConsoleOrFileLogger(4));
		server.setGetConn((GetConnection) ObjFactory.getInstance().getObjectByKey("GetConnectionImpl"));
		server.setListenPort(port);
		new Thread(new Runnable() {
			public void run() {
				server.start();
			}
		}).start();
		DBOperNetWorkClient client = null;
		try {
			DBOperConnection dbConn = new DBOperConnection();
			for (int i = 0; client == null; i++) {
				try {
					client = new DBOperNetWorkClient("127.0.0.1", String.valueOf(port), "main", "root", "", dbConn);
				} catch (RuntimeException e) {
					if (i > 50)
						throw e;
					Thread.sleep(100);
				}
			}
			JdbcRespObj resp = client.invokeRemote(new JdbcReqObj("getMetaData", new Class<?>[0], dbConn.getRemoteId(),
					new Object[0]));
			DBOperDatabaseMetaData md = new DBOperDatabaseMetaData(client, resp.getServiceId());
			assertEquals("MariaDB", md.getDatabaseProductName());
			ResultSet rs = md.getTables(null, null, "T_HTTP_JDBC", null);
			assertTrue(rs.next());
			assertEquals("T_HTTP_JDBC", rs.getString("TABLE_NAME"));
			assertFalse(rs.next());
			rs.close();
		} finally {
			if (client != null)
				client.close();
			server.stop();
			conn.createStatement().execute("DROP TABLE IF EXISTS T_HTTP_JDBC");
			conn.close();
		}
	}
}
