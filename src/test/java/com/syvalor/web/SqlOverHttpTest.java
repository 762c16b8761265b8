package com.syvalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.util.stream.StreamUtil;
import com.syvalor.web.WebTestServer.Resp;
import com.syvalor.web.example.ExampleSystemFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Types;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL over HTTP: /SystemServlet of the system filter (SystemUriAction) and AbstractSystemServlet
 * hand requests in DefaultTransform's format to DefaultDbHttpServletSer; the servlet's own
 * methods reloadSysParameter and reloadLog4j.
 */
public class SqlOverHttpTest {
	private static final String CS = "GBK";
	public static String reloaded = "no";
	private static WebTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		WebTestDb.exec("DROP TABLE IF EXISTS T_WEB_ITEM", "CREATE TABLE T_WEB_ITEM (ID INT PRIMARY KEY, NAME VARCHAR(40))",
				"DROP SEQUENCE IF EXISTS T_WEB_SEQ", "CREATE SEQUENCE T_WEB_SEQ START WITH 500");
		WebTestDb.createSysParameter(SqlOverHttpTest.class);
		server = new WebTestServer(new ExampleSystemFilter(), null).addServlet(new AbstractSystemServlet(), "/sys")
				.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		WebTestDb.exec("DROP TABLE IF EXISTS T_WEB_ITEM", "DROP SEQUENCE IF EXISTS T_WEB_SEQ",
				"DROP TABLE IF EXISTS T_SYS_PARAMETER");
	}

	@Test
	public void systemServletOfTheFilter() throws Exception {
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		StreamUtil.writeInteger(req, 1);
		writeSql(req, "INSERT INTO T_WEB_ITEM (ID,NAME) VALUES (?,?)", new int[] { Types.INTEGER, Types.VARCHAR },
				new String[] { "1", "apple" });
		StreamUtil.writeEndSign(req);
		InputStream is = call("/SystemServlet?method=executeSQL", req);
		assertEquals(1, StreamUtil.readInteger(is));
		assertEquals(1, StreamUtil.readInteger(is));
		StreamUtil.checkEndSign(is);

		req = new ByteArrayOutputStream();
		StreamUtil.writeInteger(req, 1);
		writeSql(req, "SELECT NAME FROM T_WEB_ITEM WHERE ID=?", new int[] { Types.INTEGER }, new String[] { "1" });
		StreamUtil.writeEndSign(req);
		is = call("/SystemServlet?method=querySQL", req);
		assertEquals(1, StreamUtil.readInteger(is));
		assertEquals(1, StreamUtil.readInteger(is));
		assertEquals("NAME", StreamUtil.readString(is, CS, false));
		StreamUtil.readInteger(is);
		StreamUtil.readInteger(is);
		assertEquals(1, StreamUtil.readInteger(is));
		assertEquals(1, StreamUtil.readByte(is));
		assertEquals("apple", StreamUtil.readString(is, CS, true));

		// an SQL error is answered with status 500 and the database's message
		req = new ByteArrayOutputStream();
		StreamUtil.writeInteger(req, 1);
		writeSql(req, "UPDATE T_WEB_NO_SUCH SET NAME='x'", new int[0], new String[0]);
		StreamUtil.writeEndSign(req);
		Resp resp = server.send("POST", "/SystemServlet?method=executeSQL", "application/octet-stream", req.toByteArray());
		assertEquals(500, resp.code);
		assertTrue(resp.body(), resp.body().contains("T_WEB_NO_SUCH"));
	}

	@Test
	public void abstractSystemServlet() throws Exception {
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		StreamUtil.writeString(req, CS, "T_WEB_SEQ");
		StreamUtil.writeInteger(req, 2);
		StreamUtil.writeEndSign(req);
		InputStream is = call("/sys?method=getSeqValue", req);
		assertEquals(2, StreamUtil.readInteger(is));
		long v1 = StreamUtil.readLong(is);
		assertTrue(v1 >= 500);
		assertEquals(v1 + 1, StreamUtil.readLong(is));

		WebTestDb.createSysParameter(SqlOverHttpTest.class, "reloaded", "yes");
		assertTrue(server.get("/sys?method=reloadSysParameter").body().startsWith("reloadSysParameter completely@"));
		assertEquals("yes", reloaded);

		assertEquals(200, server.get("/sys?method=reloadLog4j&prodMode=false").code);
		assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());
		assertEquals(200, server.get("/sys?method=reloadLog4j").code);
		assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
	}

	@Test
	public void abstractSystemServletErrorHasMessageWithoutStackTrace() throws Exception {
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		StreamUtil.writeInteger(req, 1);
		writeSql(req, "UPDATE T_WEB_NO_SUCH SET NAME='x'", new int[0], new String[0]);
		StreamUtil.writeEndSign(req);
		Resp resp = server.send("POST", "/sys?method=executeSQL", "application/octet-stream", req.toByteArray());
		assertEquals(500, resp.code);
		assertTrue(resp.body(), resp.body().contains("T_WEB_NO_SUCH") && !resp.body().contains("\tat "));
	}

	private static InputStream call(String path, ByteArrayOutputStream body) throws Exception {
		Resp resp = server.send("POST", path, "application/octet-stream", body.toByteArray());
		assertEquals(resp.body(), 200, resp.code);
		return new ByteArrayInputStream(resp.bytes);
	}

	/** One statement with one row of parameters, as SQLParamRecPage reads it. */
	private static void writeSql(ByteArrayOutputStream os, String sql, int[] types, String[] values) {
		StreamUtil.writeString(os, CS, sql);
		StreamUtil.writeInteger(os, types.length);
		for (int i = 0; i < types.length; i++) {
			StreamUtil.writeInteger(os, types[i]);
			StreamUtil.writeString(os, CS, values[i]);
		}
		os.write(0);
	}
}
