package com.syvalor.nio.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test support: HTTP/1.1 requests written on one kept-alive socket, responses read with
 * Content-Length or chunked bodies.
 */
public class RawHttpClient implements AutoCloseable
{
	public static class Resp
	{
		public int status;
		public Map<String, String> heads = new LinkedHashMap<String, String>();
		public String body;

		public String head(String name)
		{
			for (Map.Entry<String, String> e : heads.entrySet())
				if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
			return null;
		}
	}

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	public RawHttpClient(Socket socket) throws IOException
	{
		this.socket = socket;
		this.socket.setSoTimeout(10000);
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
	}

	public RawHttpClient(String host, int port) throws IOException
	{
		this(new Socket(host, port));
	}

	public Resp request(String method, String uri, String body, String... heads) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(' ').append(uri).append(" HTTP/1.1\r\nHost: 127.0.0.1\r\n");
		for (String h : heads)
			sb.append(h).append("\r\n");
		byte[] bs = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (body != null) sb.append("Content-Length: ").append(bs.length).append("\r\n");
		sb.append("\r\n");
		this.out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		this.out.write(bs);
		this.out.flush();
		return read();
	}

	private String line() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c;
		while ((c = this.in.read()) != '\n')
		{
			if (c == -1) throw new IOException("connection closed");
			if (c != '\r') baos.write(c);
		}
		return baos.toString("UTF-8");
	}

	private Resp read() throws IOException
	{
		Resp resp = new Resp();
		String statusLine = line();
		resp.status = Integer.parseInt(statusLine.split(" ")[1]);
		String l;
		while ((l = line()).length() > 0)
		{
			int idx = l.indexOf(':');
			resp.heads.put(l.substring(0, idx).trim(), l.substring(idx + 1).trim());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(resp.head("Transfer-Encoding")))
		{
			int len;
			while ((len = Integer.parseInt(line().trim(), 16)) > 0)
			{
				body.write(this.in.readNBytes(len));
				line();
			}
			line();
		} else
		{
			String cl = resp.head("Content-Length");
			if (cl != null) body.write(this.in.readNBytes(Integer.parseInt(cl)));
		}
		String type = resp.head("Content-Type");
		int idx = type == null ? -1 : type.indexOf("charset=");
		resp.body = body.toString(idx == -1 ? "UTF-8" : type.substring(idx + 8).trim());
		return resp;
	}

	public void close() throws IOException
	{
		this.socket.close();
	}
}
