package com.syvalor.dboperate.jdbc.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvalor.AppProcess;
import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.dbconnect.DBConnectFactory;
import com.syvalor.dboperate.jdbc.DBOperConnection;
import com.syvalor.dboperate.jdbc.DBOperDatabaseMetaData;
import com.syvalor.dboperate.jdbc.DBOperResultSet;
import com.syvalor.dboperate.jdbc.client.DBOperNetWorkClient;
import com.syvalor.dboperate.jdbc.ser.DBBlob;
import com.syvalor.dboperate.jdbc.ser.DBClob;
import com.syvalor.dboperate.jdbc.transfer.JdbcReqObj;
import com.syvalor.dboperate.jdbc.transfer.JdbcRespObj;
import com.syvalor.dboperate.jdbc.transfer.TransferObj;
import com.syvalor.dboperate.sqlwrapper.ExecSqlAction;

import java.io.InvalidClassException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.Description;

/**
 * The remote jdbc server over the test database, started by the connection provider's
 * setJdbcProxy(true) on an ephemeral port, and its client driven through invokeRemote.
 */
public class NIOJdbcServerTest {
	static DBConnectFactory provider;
	static NIOJdbcServer server;
	static Connection db;
	static final String URL = "jdbc:mariadb://" + System.getProperty("db.host", "127.0.0.1") + ":"
			+ System.getProperty("db.port", "3306") + "/" + System.getProperty("db.name", "test");
	static final String USER = System.getProperty("db.user", "root"), PWD = System.getProperty("db.password", "");

	@BeforeClass
	public static void startProxy() throws Exception {
		db = DriverManager.getConnection(URL, USER, PWD);
		db.createStatement().execute("CREATE TABLE IF NOT EXISTS T_RJDBC (ID INT, NAME VARCHAR(20), AMT DECIMAL(10,2),"
				+ " D DATE, B BLOB, C TEXT) ENGINE=InnoDB");
		db.createStatement().execute("DELETE FROM T_RJDBC");
		provider = new DBConnectFactory();
		provider.putDBConnectSet("main", "org.mariadb.jdbc.Driver", URL, USER, PWD, null, ConnectionCfg.DBPRODUCT_MYSQL);
		provider.setJdbcProxyPort(0);
		provider.setJdbcProxy(true);
		server = provider.getJdbcProxyServer();
	}

	@AfterClass
	public static void stopProxy() throws Exception {
		provider.setJdbcProxy(false);
		provider.close();
		db.createStatement().execute("DROP TABLE IF EXISTS T_RJDBC");
		db.close();
	}

	static DBOperNetWorkClient connect(int port, String user, DBOperConnection conn) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new DBOperNetWorkClient("127.0.0.1", String.valueOf(port), "main", user, PWD, conn);
			} catch (RuntimeException e) {
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static JdbcRespObj call(DBOperNetWorkClient client, String id, String method, Class<?>[] cls, Object... args)
			throws SQLException {
		return client.invokeRemote(new JdbcReqObj(method, cls, id, args));
	}

	static String stmt(DBOperNetWorkClient client, DBOperConnection conn) throws SQLException {
		return call(client, conn.getRemoteId(), "createStatement", new Class<?>[0]).getServiceId();
	}

	static ResultSet query(DBOperNetWorkClient client, String stmtId, String sql) throws SQLException {
		JdbcRespObj resp = call(client, stmtId, "executeQuery", new Class<?>[] { String.class }, sql);
		return DBOperResultSet.instResultSet(client, resp.getServiceId(), resp.getRetObj());
	}

	static int count(DBOperNetWorkClient client, String stmtId, String sql) throws SQLException {
		ResultSet rs = query(client, stmtId, sql);
		int n = 0;
		while (rs.next())
			n++;
		rs.close();
		return n;
	}

	/** Both ways to start the server serve a query: setJdbcProxy(true) and main with -D arguments. */
	@Test
	public void serverStartsByProxySettingAndByMain() throws Exception {
		DBOperConnection conn = new DBOperConnection();
		DBOperNetWorkClient client = connect(server.getListenPortRuntime(), USER, conn);
		assertEquals(1, count(client, stmt(client, conn), "SELECT 1"));
		client.close();

		int port = AppProcess.freePort();
		NIOJdbcServer.main(new String[] { "-DlistenPort=" + port, "-DlistenIp=127.0.0.1", "-DdbUrl=" + URL,
				"-DdbUser=" + USER, "-DdbPassword=" + PWD });
		conn = new DBOperConnection();
		client = connect(port, USER, conn);
		ResultSet rs = query(client, stmt(client, conn), "SELECT DATABASE()");
		assertTrue(rs.next());
		assertEquals(System.getProperty("db.name", "test"), rs.getString(1));
		client.close();
	}

	/**
	 * A statement reads 450 rows in three fragments; a prepared insert takes an int, a string, a
	 * decimal, a date, a blob larger than the server's buffers and a clob and returns its update
	 * count; the row read back holds them.
	 */
	@Test
	public void clientQueriesAndUpdatesThroughStatements() throws Exception {
		DBOperConnection conn = new DBOperConnection();
		DBOperNetWorkClient client = connect(server.getListenPortRuntime(), USER, conn);
		try {
			String stmtId = stmt(client, conn);
			ResultSet rs = query(client, stmtId,
					"WITH RECURSIVE t(n) AS (SELECT 1 UNION ALL SELECT n+1 FROM t WHERE n<450) SELECT n FROM t");
			for (int i = 1; i <= 450; i++) {
				assertTrue(rs.next());
				assertEquals(i, rs.getInt(1));
			}
			assertFalse(rs.next());
			rs.close();

			String psId = call(client, conn.getRemoteId(), "prepareStatement", new Class<?>[] { String.class },
					"INSERT INTO T_RJDBC (ID, NAME, AMT, D, B, C) VALUES (?, ?, ?, ?, ?, ?)").getServiceId();
			java.sql.Date day = java.sql.Date.valueOf("2024-02-29");
			byte[] bytes = new byte[20000];
			bytes[19999] = 9;
			call(client, psId, "setInt", new Class<?>[] { int.class, int.class }, 1, 7);
			call(client, psId, "setString", new Class<?>[] { int.class, String.class }, 2, "seven");
			call(client, psId, "setBigDecimal", new Class<?>[] { int.class, BigDecimal.class }, 3, new BigDecimal("7.25"));
			call(client, psId, "setDate", new Class<?>[] { int.class, java.sql.Date.class }, 4, day);
			call(client, psId, "setBlob", new Class<?>[] { int.class, Blob.class }, 5, new DBBlob(bytes));
			call(client, psId, "setClob", new Class<?>[] { int.class, Clob.class }, 6, new DBClob("long text"));
			assertEquals(1, call(client, psId, "executeUpdate", new Class<?>[0]).getRetObj());

			rs = query(client, stmtId, "SELECT ID, NAME, AMT, D, B, C FROM T_RJDBC WHERE ID = 7");
			assertTrue(rs.next());
			assertEquals("seven", rs.getString("NAME"));
			assertEquals(new BigDecimal("7.25"), rs.getBigDecimal("AMT"));
			assertEquals(day, rs.getDate("D"));
			assertArrayEquals(bytes, rs.getBytes("B"));
			assertEquals("long text", rs.getString("C"));
			assertEquals(1, call(client, stmtId, "executeUpdate", new Class<?>[] { String.class },
					"DELETE FROM T_RJDBC WHERE ID = 7").getRetObj());
		} finally {
			client.close();
		}
	}

	/**
	 * A string parameter of 70000 characters, past writeUTF's 65535 bytes, reaches the server
	 * whole; after a statement that gives no rows, getResultSet answers null.
	 */
	@Test
	public void longStringGoesThroughAndNoResultSetIsNull() throws Exception {
		DBOperConnection conn = new DBOperConnection();
		DBOperNetWorkClient client = connect(server.getListenPortRuntime(), USER, conn);
		try {
			String psId = call(client, conn.getRemoteId(), "prepareStatement", new Class<?>[] { String.class },
					"SELECT CHAR_LENGTH(?)").getServiceId();
			call(client, psId, "setString", new Class<?>[] { int.class, String.class }, 1, "x".repeat(70000));
			JdbcRespObj resp = call(client, psId, "executeQuery", new Class<?>[0]);
			ResultSet rs = DBOperResultSet.instResultSet(client, resp.getServiceId(), resp.getRetObj());
			assertTrue(rs.next());
			assertEquals(70000, rs.getInt(1));
			rs.close();
			call(client, psId, "setClob", new Class<?>[] { int.class, Clob.class }, 1, new DBClob("y".repeat(70000)));
			resp = call(client, psId, "executeQuery", new Class<?>[0]);
			rs = DBOperResultSet.instResultSet(client, resp.getServiceId(), resp.getRetObj());
			assertTrue(rs.next());
			assertEquals(70000, rs.getInt(1));
			rs.close();

			String stmtId = stmt(client, conn);
			assertEquals(false, call(client, stmtId, "execute", new Class<?>[] { String.class }, "SET @rjdbc = 2")
					.getRetObj());
			assertEquals(null, call(client, stmtId, "getResultSet", new Class<?>[0]).getRetObj());
		} finally {
			client.close();
		}
	}

	/** Objects from the network are read only when their classes are the JDK's or this project's. */
	@Test
	public void transferReadsOnlyJdkAndOwnClasses() {
		JdbcReqObj req = new JdbcReqObj("setObject", new Class<?>[] { int.class, Object.class }, "s1",
				new Object[] { 1, new java.util.GregorianCalendar() });
		assertEquals("setObject", ((JdbcReqObj) TransferObj.buildObject(TransferObj.serializeObject(req).toByteArray()))
				.getMethodName());
		try {
			TransferObj.buildObject(TransferObj.serializeObject(Description.createSuiteDescription("x")).toByteArray());
			fail("a class of a library was read");
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof InvalidClassException);
		}
	}

	/**
	 * With autocommit off a rollback drops an insert, a commit keeps one, and a rollback to a
	 * savepoint drops only what came after it. A closed statement is gone from the server.
	 */
	@Test
	public void transactionsSavepointsAndClose() throws Exception {
		DBOperConnection conn = new DBOperConnection();
		DBOperNetWorkClient client = connect(server.getListenPortRuntime(), USER, conn);
		String connId = conn.getRemoteId();
		try {
			call(client, connId, "setAutoCommit", new Class<?>[] { boolean.class }, false);
			String stmtId = stmt(client, conn);
			Class<?>[] sqlArg = new Class<?>[] { String.class };
			call(client, stmtId, "executeUpdate", sqlArg, "INSERT INTO T_RJDBC (ID) VALUES (21)");
			call(client, connId, "rollback", new Class<?>[0]);
			call(client, stmtId, "executeUpdate", sqlArg, "INSERT INTO T_RJDBC (ID) VALUES (22)");
			String spId = call(client, connId, "setSavepoint", new Class<?>[0]).getServiceId();
			call(client, stmtId, "executeUpdate", sqlArg, "INSERT INTO T_RJDBC (ID) VALUES (23)");
			call(client, connId, "rollback", new Class<?>[] { Savepoint.class }, new JdbcReqObj.ServiceObjArg(spId));
			call(client, connId, "commit", new Class<?>[0]);
			call(client, connId, "setAutoCommit", new Class<?>[] { boolean.class }, true);
			assertEquals(1, count(client, stmtId, "SELECT ID FROM T_RJDBC WHERE ID IN (21, 22, 23)"));
			assertEquals(1, count(client, stmtId, "SELECT ID FROM T_RJDBC WHERE ID = 22"));
			call(client, stmtId, "executeUpdate", sqlArg, "DELETE FROM T_RJDBC WHERE ID = 22");

			client.addCloseRemoteObj(stmtId);
			try {
				count(client, stmtId, "SELECT 1");
				fail("closed statement still served");
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("not found remote service [" + stmtId + "]"));
			}
		} finally {
			client.close();
		}
	}

	/**
	 * Bad SQL, an unknown method and a batched request that returns a value come back as
	 * SQLExceptions and the connection goes on.
	 */
	@Test(timeout = 30000)
	public void serverErrorsComeBackAndConnectionStaysUsable() throws Exception {
		DBOperConnection conn = new DBOperConnection();
		DBOperNetWorkClient client = connect(server.getListenPortRuntime(), USER, conn);
		try {
			String stmtId = stmt(client, conn);
			try {
				query(client, stmtId, "SELEC 1");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("RemoteStatement.executeQuery] error."));
				assertEquals("42000", e.getSQLState());
			}
			try {
				call(client, stmtId, "noSuchMethod", new Class<?>[0]);
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("RemoteStatement.noSuchMethod] error."));
			}
			JdbcReqObj batched = new JdbcReqObj("executeUpdate", new Class<?>[] { String.class }, stmtId,
					new Object[] { "SET @rjdbc = 1" });
			batched.setRetValue(false);
			assertEquals(null, client.invokeRemote(batched));
			try {
				count(client, stmtId, "SELECT 1");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("return value must be last request"));
			}
			assertEquals(1, count(client, stmtId, "SELECT 1"));
		} finally {
			client.close();
		}
	}

	/**
	 * A ValidateDBUser on the server refuses an unknown user; the server's FilterSqlAction rewrites
	 * the client's SQL and its ExecSqlAction sees the rewritten SQL.
	 */
	@Test
	public void serverValidatesUsersAndHooksSql() throws Exception {
		final List<Object> seen = new ArrayList<Object>();
		server.setValDbUser((dbName, user, pwd) -> {
			if (!USER.equals(user))
				return null;
			DBUserInfo info = new DBUserInfo();
			info.setDbName(dbName);
			return info;
		});
		server.setFilterSqlAction(sql -> sql.replace("T_VIEW", "(SELECT 7 AS V) t"));
		server.setExecSqlAction(new ExecSqlAction() {
			public boolean beforeExecSql(Statement statement, String sql, Object[] paramArr) {
				seen.add(paramArr[0]);
				return true;
			}

			public void afterExecSql(Statement statement, String sql, long cost, Object[] paramArr) {
			}

			public boolean onException(Statement statement, String sql, Object[] paramArr, Throwable e) {
				return false;
			}
		});
		DBOperNetWorkClient client = null;
		try {
			try {
				connect(server.getListenPortRuntime(), "intruder", new DBOperConnection()).close();
				fail("wrong user connected");
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("user is invalidate"));
			}
			DBOperConnection conn = new DBOperConnection();
			client = connect(server.getListenPortRuntime(), USER, conn);
			ResultSet rs = query(client, stmt(client, conn), "SELECT V FROM T_VIEW");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			assertEquals("[SELECT V FROM (SELECT 7 AS V) t]", seen.toString());
		} finally {
			server.setValDbUser(null);
			server.setFilterSqlAction(null);
			server.setExecSqlAction(null);
			if (client != null)
				client.close();
		}
	}

	/**
	 * Sixteen connections make 3000 quick calls each at once, and every call is answered: a worker
	 * that asks to write its answer before the selector has set the key's interest ops again still
	 * gets it written.
	 */
	@Test(timeout = 20000)
	public void quickCallsOnManyConnectionsAreAllAnswered() throws Exception {
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 16; t++) {
			Thread thread = new Thread(() -> {
				try {
					DBOperConnection conn = new DBOperConnection();
					DBOperNetWorkClient client = connect(server.getListenPortRuntime(), USER, conn);
					for (int i = 0; i < 3000; i++)
						assertEquals(true, call(client, conn.getRemoteId(), "getAutoCommit", new Class<?>[0]).getRetObj());
					client.close();
				} catch (Throwable e) {
					errors.add(e);
				}
			});
			thread.setDaemon(true);
			thread.start();
			threads.add(thread);
		}
		for (Thread thread : threads)
			thread.join();
		assertEquals("[]", errors.toString());
	}

	/** Metadata result sets come back as serialized rows read through DBOperDatabaseMetaData. */
	@Test
	public void clientReadsRemoteMetaDataResultSet() throws Exception {
		DBOperConnection conn = new DBOperConnection();
		DBOperNetWorkClient client = connect(server.getListenPortRuntime(), USER, conn);
		try {
			JdbcRespObj resp = call(client, conn.getRemoteId(), "getMetaData", new Class<?>[0]);
			DBOperDatabaseMetaData md = new DBOperDatabaseMetaData(client, resp.getServiceId());
			assertEquals("MariaDB", md.getDatabaseProductName());
			ResultSet rs = md.getTables(null, null, "T_RJDBC", null);
			assertTrue(rs.next());
			assertEquals("T_RJDBC", rs.getString("TABLE_NAME"));
			assertFalse(rs.next());
			rs.close();
		} finally {
			client.close();
		}
	}
}
