package com.syvalor.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Embedded servlet-2.5 container (Jetty 7) for the web tests: the given system filter on /*
 * (requests and forwards) in context /app on a free loopback port, with a default servlet behind.
 */
public class WebTestServer {
	public static final String CTX = "/app";

	private final Server server = new Server();
	private final SelectChannelConnector connector = new SelectChannelConnector();
	private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

	public WebTestServer(Filter filter, String resourceBase) {
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		context.setContextPath(CTX);
		if (resourceBase != null) {
			context.setResourceBase(resourceBase);
		}
		if (filter != null) {
			context.addFilter(new FilterHolder(filter), "/*",
					EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
		}
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
	}

	/** Starts a server whose system filter holds just the given processor. */
	public static WebTestServer startWith(final FilterProcessor processor) throws Exception {
		return new WebTestServer(new AbstractSystemFilter() {
			@Override
			protected void initProcessorList() {
				addProcessor(processor);
			}
		}, null).start();
	}

	public WebTestServer addServlet(Servlet servlet, String path) {
		context.addServlet(new ServletHolder(servlet), path);
		return this;
	}

	public WebTestServer start() throws Exception {
		server.start();
		return this;
	}

	public void stop() throws Exception {
		server.stop();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + connector.getLocalPort() + CTX + path;
	}

	/** A response: status, body text (UTF-8) and the connection for headers. */
	public static class Resp {
		public int code;
		public byte[] bytes;
		public HttpURLConnection conn;

		public String body() {
			return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
		}

		public String header(String name) {
			return conn.getHeaderField(name);
		}
	}

	public Resp get(String path, String... headers) throws IOException {
		return send("GET", path, null, null, headers);
	}

	public Resp post(String path, String contentType, String body, String... headers) throws IOException {
		return send("POST", path, contentType, body.getBytes("UTF-8"), headers);
	}

	/** headers: name, value, name, value... */
	public Resp send(String method, String path, String contentType, byte[] body, String... headers)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(20000);
		for (int i = 0; i + 1 < headers.length; i += 2) {
			conn.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			conn.setDoOutput(true);
			if (contentType != null) {
				conn.setRequestProperty("Content-Type", contentType);
			}
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
		}
		Resp resp = new Resp();
		resp.conn = conn;
		resp.code = conn.getResponseCode();
		InputStream is = resp.code < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (is != null) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				baos.write(buf, 0, n);
			}
			is.close();
		}
		resp.bytes = baos.toByteArray();
		return resp;
	}
}
