package com.syvalor.http.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.AppProcess;
import com.syvalor.util.log.ConsoleOrFileLogger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DbHttpServerTest {

	/**
	 * The console command: newInstanceRun with -Dname=value arguments starts the server, which
	 * answers its description (a small response), a classpath file, 404 outside its context root,
	 * logs the access, and stops on ?method=stopServer.
	 */
	@Test
	public void programStartServesAndStopsByRequest() throws Exception {
		int port = AppProcess.freePort();
		String name = "T_HTTP_Db" + port;
		File accessLog = new File("log", name + "_Access.log");
		int ret = new DbHttpServer().newInstanceRun(new String[] { "-DlistenPort=" + port, "-DwebContextRoot=t",
				"-DthreadCount=4", "-DallowHttpReqShutdown=true", "-DserverName=" + name, "-DloggerLevel=3" });
		assertEquals(2, ret);
		try {
			HttpTestClient.Resp r = HttpTestClient.get(port, "/t/?method=httpServerDesc");
			assertEquals(200, r.status);
			assertTrue(r.text().startsWith("ServerName:" + name + ";listenPort:" + port));

			r = HttpTestClient.get(port, "/t/com/syvalor/http/service/t_http_static.html");
			assertEquals(200, r.status);
			assertTrue(r.text().contains("t_http static"));

			assertEquals(404, HttpTestClient.get(port, "/other/?method=httpServerDesc").status);
			assertEquals(404, HttpTestClient.get(port, "/t/t_http_missing.js").status);

			String log = "";
			for (int i = 0; i < 50 && !log.contains("t_http_static.html"); i++) {
				Thread.sleep(100);
				log = accessLog.exists() ? new String(Files.readAllBytes(accessLog.toPath()), "UTF-8") : "";
			}
			assertTrue(log, log.contains("/t/com/syvalor/http/service/t_http_static.html"));
		} finally {
			// The stop is answered, then the server stops on a thread of its own and frees the port.
			assertEquals(200, HttpTestClient.get(port, "/t/?method=stopServer").status);
			assertTrue(HttpTestClient.waitPortFree(port, 10000));
			accessLog.delete();
		}
	}

	/**
	 * Without allowHttpReqShutdown, stopServer is no server command: it reaches the database
	 * service, which refuses it; the server keeps running until stop().
	 */
	@Test
	public void stopServerRefusedWhenNotAllowed() throws Exception {
		int port = AppProcess.freePort();
		DbHttpServer server = new DbHttpServer(new ConsoleOrFileLogger(4));
		server.setListenPort(port);
		server.setLogAccess(false);
		server.start();
		try {
			HttpTestClient.Resp r = HttpTestClient.get(port, "/?method=stopServer");
			assertEquals(500, r.status);
			assertTrue(r.text().contains("unsupported method:stopServer"));
			assertEquals(200, HttpTestClient.get(port, "/?method=httpServerDesc").status);
		} finally {
			server.stop();
		}
		assertTrue(HttpTestClient.waitPortFree(port, 10000));
	}
}
