package com.syvalor.http.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.AppProcess;
import com.syvalor.util.log.ConsoleOrFileLogger;
import com.syvalor.util.stream.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database service (DefaultDbHttpService) over HTTP on both servers. The client here writes
 * requests and reads answers in DefaultTransform's GBK stream format. The service works on the
 * database of the shipped /cfg/objFactory.xml (MariaDB test database on this machine).
 */
public class DbHttpServiceTest {
	private static final String CS = "GBK";
	private static Connection conn;

	@BeforeClass
	public static void setUpDb() throws Exception {
		conn = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("db.host", "127.0.0.1") + ":"
				+ System.getProperty("db.port", "3306") + "/" + System.getProperty("db.name", "test"),
				System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
		Statement st = conn.createStatement();
		st.execute("DROP TABLE IF EXISTS T_HTTP_ITEM");
		st.execute("CREATE TABLE T_HTTP_ITEM (ID BIGINT PRIMARY KEY, NAME VARCHAR(40), QTY INT)");
		st.execute("DROP SEQUENCE IF EXISTS T_HTTP_SEQ");
		st.execute("CREATE SEQUENCE T_HTTP_SEQ START WITH 100");
		st.close();
	}

	@AfterClass
	public static void tearDownDb() throws Exception {
		Statement st = conn.createStatement();
		st.execute("DROP TABLE IF EXISTS T_HTTP_ITEM");
		st.execute("DROP SEQUENCE IF EXISTS T_HTTP_SEQ");
		st.close();
		conn.close();
	}

	@Test
	public void serviceOnDbHttpServer() throws Exception {
		DbHttpServer server = new DbHttpServer(new ConsoleOrFileLogger(4));
		runServiceJobs(server);
	}

	@Test
	public void serviceOnNIOHttpServer() throws Exception {
		NIOHttpServer server = new NIOHttpServer(new ConsoleOrFileLogger(4));
		runServiceJobs(server);
	}

	/**
	 * TRANSFLAG=begin opens a client transaction whose id comes back in the TRANSID header; later
	 * requests with TRANSID run in it, and TRANSFLAG=commit/rollback ends it.
	 */
	@Test
	public void clientTransactionSpansRequests() throws Exception {
		conn.createStatement().execute("DELETE FROM T_HTTP_ITEM");
		DbHttpServer server = new DbHttpServer(new ConsoleOrFileLogger(4));
		int port = AppProcess.freePort();
		server.setListenPort(port);
		server.setLogAccess(false);
		server.start();
		try {
			String[] ends = { "rollback", "commit" };
			for (int i = 0; i < ends.length; i++) {
				ByteArrayOutputStream req = new ByteArrayOutputStream();
				StreamUtil.writeInteger(req, 1);
				writeSql(req, "INSERT INTO T_HTTP_ITEM (ID,NAME,QTY) VALUES (?,'t',1)", new int[] { Types.BIGINT },
						new String[][] { { String.valueOf(10 + i) } });
				StreamUtil.writeEndSign(req);
				HttpTestClient.Resp r = post(port, "executeSQL&TRANSFLAG=begin", req);
				assertEquals(200, r.status);
				String transId = r.headers.get("TRANSID");
				assertEquals(0, count(10 + i));
				r = HttpTestClient.get(port, "/?TRANSFLAG=" + ends[i] + "&TRANSID=" + transId);
				assertEquals(200, r.status);
				assertEquals(i, count(10 + i));
			}
		} finally {
			server.stop();
		}
	}

	private static int count(long id) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM T_HTTP_ITEM WHERE ID=?");
		ps.setLong(1, id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		int cnt = rs.getInt(1);
		ps.close();
		return cnt;
	}

	private void runServiceJobs(AbstractHttpServer server) throws Exception {
		conn.createStatement().execute("DELETE FROM T_HTTP_ITEM");
		int port = AppProcess.freePort();
		server.setListenPort(port);
		server.setLogAccess(false);
		server.start();
		try {
			// executeSQL: one statement with two parameter rows gives two update counts
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			StreamUtil.writeInteger(req, 1);
			writeSql(req, "INSERT INTO T_HTTP_ITEM (ID,NAME,QTY) VALUES (?,?,?)",
					new int[] { Types.BIGINT, Types.VARCHAR, Types.INTEGER },
					new String[][] { { "1", "apple", "3" }, { "2", "pear", "5" } });
			StreamUtil.writeEndSign(req);
			InputStream is = call(port, "executeSQL", req);
			assertEquals(2, StreamUtil.readInteger(is));
			assertEquals(1, StreamUtil.readInteger(is));
			assertEquals(1, StreamUtil.readInteger(is));
			StreamUtil.checkEndSign(is);

			// querySQL: the rows as a table object
			req = new ByteArrayOutputStream();
			StreamUtil.writeInteger(req, 1);
			writeSql(req, "SELECT NAME,QTY FROM T_HTTP_ITEM WHERE QTY>=? ORDER BY ID", new int[] { Types.INTEGER },
					new String[][] { { "3" } });
			StreamUtil.writeEndSign(req);
			is = call(port, "querySQL", req);
			assertEquals(1, StreamUtil.readInteger(is));
			assertEquals("[[apple, 3], [pear, 5]]", readRows(is, false).toString());
			assertEquals(0, StreamUtil.readByte(is));
			StreamUtil.checkEndSign(is);

			// qrySQLNoCache: the same rows streamed from the open result set
			is = call(port, "qrySQLNoCache", req);
			assertEquals(1, StreamUtil.readInteger(is));
			assertEquals("[[apple, 3], [pear, 5]]", readRows(is, true).toString());
			StreamUtil.checkEndSign(is);

			// executeTabObj: two inserted rows get their keys from the sequence
			req = new ByteArrayOutputStream();
			StreamUtil.writeInteger(req, 1);
			req.write(1);
			req.write(255);
			StreamUtil.writeString(req, CS, null);
			StreamUtil.writeString(req, CS, "T_HTTP_ITEM");
			StreamUtil.writeString(req, CS, "T_HTTP_SEQ");
			StreamUtil.writeString(req, CS, "ID");
			req.write(2);
			StreamUtil.writeString(req, CS, "NAME");
			StreamUtil.writeString(req, CS, "QTY");
			StreamUtil.writeInteger(req, 2);
			for (String[] row : new String[][] { { "plum", "7" }, { "fig", "9" } }) {
				req.write(1);
				req.write(2);
				for (int i = 0; i < 2; i++) {
					req.write(i);
					req.write(0);
					StreamUtil.writeString(req, CS, row[i]);
				}
			}
			StreamUtil.writeEndSign(req);
			is = call(port, "executeTabObj", req);
			long[] keys = new long[2];
			for (int i = 0; i < 2; i++) {
				assertEquals(0, StreamUtil.readInteger(is));
				assertEquals(i, StreamUtil.readInteger(is));
				keys[i] = StreamUtil.readLong(is);
			}
			assertEquals(-1, StreamUtil.readInteger(is));
			StreamUtil.checkEndSign(is);
			ResultSet rs = conn.createStatement().executeQuery("SELECT ID FROM T_HTTP_ITEM WHERE QTY>6 ORDER BY QTY");
			for (int i = 0; i < 2; i++) {
				assertTrue(rs.next());
				assertEquals(keys[i], rs.getLong(1));
			}
			rs.close();

			// getSeqValue: the next values of the sequence
			req = new ByteArrayOutputStream();
			StreamUtil.writeString(req, CS, "T_HTTP_SEQ");
			StreamUtil.writeInteger(req, 2);
			StreamUtil.writeEndSign(req);
			is = call(port, "getSeqValue", req);
			assertEquals(2, StreamUtil.readInteger(is));
			long v1 = StreamUtil.readLong(is);
			assertEquals(v1 + 1, StreamUtil.readLong(is));
			assertTrue(v1 > keys[1]);
			StreamUtil.checkEndSign(is);

			// an SQL error comes back as an error response
			req = new ByteArrayOutputStream();
			StreamUtil.writeInteger(req, 1);
			writeSql(req, "UPDATE T_HTTP_NO_SUCH SET QTY=1", new int[0], new String[][] { {} });
			StreamUtil.writeEndSign(req);
			HttpTestClient.Resp r = post(port, "executeSQL", req);
			assertEquals(500, r.status);
			assertTrue(r.text().contains("T_HTTP_NO_SUCH"));
		} finally {
			server.stop();
		}
		assertTrue(HttpTestClient.waitPortFree(port, 10000));
	}

	/** One statement as SQLParamRecPage.readFromStream reads it; extra rows go as a batch. */
	private static void writeSql(ByteArrayOutputStream os, String sql, int[] types, String[][] rows) {
		StreamUtil.writeString(os, CS, sql);
		StreamUtil.writeInteger(os, types.length);
		for (int i = 0; i < types.length; i++) {
			StreamUtil.writeInteger(os, types[i]);
			StreamUtil.writeString(os, CS, rows[0][i]);
		}
		os.write(rows.length > 1 ? 4 : 0);
		if (rows.length > 1) {
			StreamUtil.writeInteger(os, rows.length - 1);
			for (int r = 1; r < rows.length; r++)
				for (int i = 0; i < types.length; i++)
					StreamUtil.writeString(os, CS, rows[r][i]);
		}
	}

	/** Reads columns and rows; a streamed result set ends with 127 instead of a row count. */
	private static List<List<Object>> readRows(InputStream is, boolean streamed) {
		int colCnt = StreamUtil.readInteger(is);
		int[] types = new int[colCnt];
		for (int i = 0; i < colCnt; i++) {
			StreamUtil.readString(is, CS, false);
			types[i] = StreamUtil.readInteger(is);
			StreamUtil.readInteger(is);
		}
		int rowCnt = StreamUtil.readInteger(is);
		assertEquals(streamed, rowCnt == -1);
		List<List<Object>> rows = new ArrayList<List<Object>>();
		for (int r = 0; streamed || r < rowCnt; r++) {
			List<Object> row = new ArrayList<Object>();
			for (int i = 0; i < colCnt; i++) {
				int flag = StreamUtil.readByte(is);
				if (streamed && i == 0 && flag == 127)
					return rows;
				if (flag == 0)
					row.add(null);
				else if (types[i] == Types.INTEGER)
					row.add(StreamUtil.readInteger(is));
				else
					row.add(StreamUtil.readString(is, CS, true));
			}
			rows.add(row);
		}
		return rows;
	}

	private static HttpTestClient.Resp post(int port, String method, ByteArrayOutputStream body) throws Exception {
		HttpTestClient c = new HttpTestClient(port);
		try {
			return c.request("POST", "/?method=" + method, "application/octet-stream", body.toByteArray(), true);
		} finally {
			c.close();
		}
	}

	private static InputStream call(int port, String method, ByteArrayOutputStream body) throws Exception {
		HttpTestClient.Resp r = post(port, method, body);
		assertEquals(r.text(), 200, r.status);
		return new ByteArrayInputStream(r.body);
	}
}
