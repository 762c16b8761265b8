package com.syvalor.http.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvalor.AppProcess;
import com.syvalor.util.log.ConsoleOrFileLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Test;

public class NIOHttpServerTest {

	/**
	 * The console command: newInstanceRun with -Dname=value arguments starts the server; two
	 * requests share one keep-alive connection, a file is served from mappingRootPath, a wrong
	 * context root answers 404, the access is logged, and ?method=stopServer stops it.
	 */
	@Test
	public void programStartKeepAliveAndStopByRequest() throws Exception {
		int port = AppProcess.freePort();
		String name = "T_HTTP_Nio" + port;
		File accessLog = new File("log", name + "_Access.log");
		File dir = Files.createTempDirectory("t_http").toFile();
		Files.write(new File(dir, "t_http.css").toPath(), "body{color:red}".getBytes("UTF-8"));
		int ret = new NIOHttpServer().newInstanceRun(new String[] { "-DlistenPort=" + port, "-DwebContextRoot=/n",
				"-DmappingRootPath=" + dir.getPath(), "-DallowHttpReqShutdown=true", "-DserverName=" + name });
		assertEquals(2, ret);
		try {
			HttpTestClient c = new HttpTestClient(port);
			try {
				for (int i = 0; i < 2; i++) {
					HttpTestClient.Resp r = c.request("GET", "/n/?method=httpServerDesc", null, null, false);
					assertEquals(200, r.status);
					assertEquals("Keep-Alive", r.headers.get("Connection"));
					assertTrue(r.text().startsWith("ServerName:" + name));
				}
				HttpTestClient.Resp r = c.request("GET", "/n/t_http.css", null, null, false);
				assertEquals("body{color:red}", r.text());
			} finally {
				c.close();
			}
			assertEquals(404, HttpTestClient.get(port, "/x/t_http.css").status);
			assertEquals(404, HttpTestClient.get(port, "/n/t_http_missing.css").status);

			String log = "";
			for (int i = 0; i < 50 && !log.contains("/n/t_http.css"); i++) {
				Thread.sleep(100);
				log = accessLog.exists() ? new String(Files.readAllBytes(accessLog.toPath()), "UTF-8") : "";
			}
			assertTrue(log, log.contains("/n/t_http.css"));
		} finally {
			// In finally, so a failure above still stops the server; the answer to the stop is
			// checked in stopByRequestIsAnswered.
			try {
				HttpTestClient.get(port, "/n/?method=stopServer");
			} catch (IOException e) {
			}
			assertTrue(HttpTestClient.waitPortFree(port, 10000));
			new File(dir, "t_http.css").delete();
			dir.delete();
			accessLog.delete();
		}
	}

	/**
	 * Eight servers started as the program, each stopped by ?method=stopServer: every stop is
	 * answered 200 before its server closes, and the port is freed.
	 */
	@Test
	public void stopByRequestIsAnswered() throws Exception {
		for (int i = 0; i < 8; i++) {
			int port = AppProcess.freePort();
			new NIOHttpServer().newInstanceRun(new String[] { "-DlistenPort=" + port, "-DallowHttpReqShutdown=true",
					"-DlogAccess=false" });
			assertEquals(200, HttpTestClient.get(port, "/?method=stopServer").status);
			assertTrue(HttpTestClient.waitPortFree(port, 10000));
		}
	}

	/**
	 * Embedded use: a filter put with putFilter runs before the servlet put with putServlet; POST
	 * bodies larger than the 4 KB request buffer reach the servlet whole, and a response larger than
	 * the 15 KB response buffer goes out chunked, on one keep-alive connection; stop() frees the
	 * port. A form POST (length header in lower case) gives its body parameters to getParameterMap,
	 * and a flush before any write does not end the response.
	 */
	@Test
	public void servletAndFilterWithLargeBodies() throws Exception {
		int port = AppProcess.freePort();
		NIOHttpServer server = new NIOHttpServer(new ConsoleOrFileLogger(4));
		server.setListenPort(port);
		server.setLogAccess(false);
		server.putFilter(new AbstractHttpFilter() {
			@Override
			public void doFilter(AbstractHttpRequest request, AbstractHttpResponse response, FilterChain chain)
					throws Exception {
				request.setAttribute("filtered", "yes");
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String[]> e : new TreeMap<String, String[]>(request.getParameterMap()).entrySet())
					sb.append(e.getKey()).append('=').append(e.getValue()[0]).append(';');
				request.setAttribute("params", sb.toString());
				chain.doFilter(request, response);
			}
		});
		server.putServlet(new AbstractHttpServlet() {
			public String getUrlPath() {
				return "/echo";
			}

			@Override
			protected void unspecified(AbstractHttpRequest request, AbstractHttpResponse response) throws Exception {
				response.putResponseHeader("X-Filtered", String.valueOf(request.getAttribute("filtered")));
				// The whole body is read before the response is written.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1000];
				int n;
				while ((n = request.getBodyInputStream().read(buf)) != -1)
					bos.write(buf, 0, n);
				bos.writeTo(response.getBodyOutputStream());
			}
		});
		server.putServlet(new AbstractHttpServlet() {
			public String getUrlPath() {
				return "/form";
			}

			@Override
			protected void unspecified(AbstractHttpRequest request, AbstractHttpResponse response) throws Exception {
				// A flush with nothing written yet sends nothing.
				response.getBodyOutputStream().flush();
				response.getBodyOutputStream().write(String.valueOf(request.getAttribute("params")).getBytes("UTF-8"));
			}
		});
		server.start();
		try {
			// A form POST whose length header is in lower case: the filter's getParameterMap holds
			// the body parameters next to the query-string one.
			HttpTestClient fc = new HttpTestClient(port);
			try {
				HttpTestClient.Resp r = fc.send("POST /form?q=0 HTTP/1.1\r\nHost: 127.0.0.1\r\n"
						+ "Content-Type: application/x-www-form-urlencoded\r\ncontent-length: 7\r\n\r\na=1&b=2");
				assertEquals(200, r.status);
				assertEquals("a=1;b=2;q=0;", r.text());
			} finally {
				fc.close();
			}
			Random rnd = new Random(7);
			HttpTestClient c = new HttpTestClient(port);
			try {
				byte[] big = new byte[40 * 1024];
				rnd.nextBytes(big);
				HttpTestClient.Resp r = c.request("POST", "/echo", "application/octet-stream", big, false);
				assertEquals(200, r.status);
				assertEquals("yes", r.headers.get("X-Filtered"));
				assertTrue(r.chunked);
				assertArrayEquals(big, r.body);

				byte[] small = new byte[6000];
				rnd.nextBytes(small);
				r = c.request("POST", "/echo", "application/octet-stream", small, false);
				assertFalse(r.chunked);
				assertArrayEquals(small, r.body);
			} finally {
				c.close();
			}
		} finally {
			server.stop();
		}
		assertTrue(HttpTestClient.waitPortFree(port, 10000));
	}
}
