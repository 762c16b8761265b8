package com.syvalor.http.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.AppProcess;
import com.syvalor.http.service.HttpTestClient;
import com.syvalor.util.log.ConsoleOrFileLogger;
import com.syvalor.util.stream.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class NIOHttpServletServerTest {

	/**
	 * A servlet registered under the context root serves the database service through
	 * DefaultDbHttpServletSer, after a matching filter; both requests of one keep-alive
	 * connection reach them as servlet requests.
	 */
	@Test
	public void servletAndFilterServeDbServiceOnKeepAlive() throws Exception {
		int port = AppProcess.freePort();
		NIOHttpServletServer server = new NIOHttpServletServer(new ConsoleOrFileLogger(4));
		server.setListenPort(port);
		server.setLogAccess(false);
		server.setWebContextRoot("/app");
		ServletCfg servletCfg = new ServletCfg();
		servletCfg.setMatchUrlPattern("/db");
		servletCfg.setHttpServlet(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
				try {
					DefaultDbHttpServletSer.getServletInstance().processIt(req, resp);
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		});
		server.addHttpServlet(servletCfg);
		FilterCfg filterCfg = new FilterCfg();
		filterCfg.setMatchUrlPattern("/app/*");
		filterCfg.setFilter(new Filter() {
			public void init(FilterConfig filterConfig) {
			}

			public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
					throws IOException, ServletException {
				((HttpServletResponse) resp).setHeader("X-Filter", "done");
				chain.doFilter(req, resp);
			}

			public void destroy() {
			}
		});
		server.addHttpFilter(filterCfg);
		server.start();
		try {
			// querySQL of one statement with one VARCHAR parameter, in DefaultTransform's format
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			StreamUtil.writeInteger(req, 1);
			StreamUtil.writeString(req, "GBK", "SELECT CONCAT('a', ?) AS V");
			StreamUtil.writeInteger(req, 1);
			StreamUtil.writeInteger(req, Types.VARCHAR);
			StreamUtil.writeString(req, "GBK", "b");
			req.write(0);
			StreamUtil.writeEndSign(req);
			HttpTestClient c = new HttpTestClient(port);
			try {
				for (int i = 0; i < 2; i++) {
					HttpTestClient.Resp r = c.request("POST", "/app/db?method=querySQL", "application/octet-stream",
							req.toByteArray(), false);
					assertEquals(r.text(), 200, r.status);
					assertEquals("done", r.headers.get("X-Filter"));
					InputStream is = new ByteArrayInputStream(r.body);
					assertEquals(1, StreamUtil.readInteger(is));
					assertEquals(1, StreamUtil.readInteger(is));
					assertEquals("V", StreamUtil.readString(is, "GBK", false));
					StreamUtil.readInteger(is);
					StreamUtil.readInteger(is);
					assertEquals(1, StreamUtil.readInteger(is));
					assertEquals(1, StreamUtil.readByte(is));
					assertEquals("ab", StreamUtil.readString(is, "GBK", true));
				}
			} finally {
				c.close();
			}
		} finally {
			server.stop();
		}
		assertTrue(HttpTestClient.waitPortFree(port, 10000));
	}
}
