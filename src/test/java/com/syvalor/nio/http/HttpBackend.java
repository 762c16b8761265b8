package com.syvalor.nio.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

/**
 * Test backend on loopback (the JDK's HTTP server): answers "name:METHOD:uri[:body]";
 * /chunked answers with a chunked body, /chunkedEmpty with an empty one. Records the client ports it saw, i.e. the connections the
 * proxy opened.
 */
public class HttpBackend implements AutoCloseable
{
	private final HttpServer server;
	final Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();

	public HttpBackend(final String name) throws IOException
	{
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		this.server.createContext("/", exchange -> {
			clientPorts.add(exchange.getRemoteAddress().getPort());
			String uri = exchange.getRequestURI().toString();
			InputStream is = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			is.transferTo(body);
			OutputStream os = exchange.getResponseBody();
			if (uri.endsWith("/chunkedEmpty"))
				exchange.sendResponseHeaders(200, 0);
			else if (uri.endsWith("/chunked"))
			{
				exchange.sendResponseHeaders(200, 0);
				os.write((name + ":part1,").getBytes(StandardCharsets.UTF_8));
				os.flush();
				os.write("part2".getBytes(StandardCharsets.UTF_8));
			} else
			{
				String text = name + ":" + exchange.getRequestMethod() + ":" + uri;
				if (body.size() > 0) text += ":" + body.toString("UTF-8");
				byte[] bs = text.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, bs.length);
				os.write(bs);
			}
			os.close();
		});
		this.server.start();
	}

	public int getPort()
	{
		return this.server.getAddress().getPort();
	}

	public void close()
	{
		this.server.stop(0);
	}
}
