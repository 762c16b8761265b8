package com.syvalor.http.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: a raw HTTP/1.1 client on one socket (so keep-alive can be seen), reading responses
 * framed by Content-Length or chunked encoding.
 */
public class HttpTestClient {
	public static class Resp {
		public int status;
		public Map<String, String> headers = new HashMap<String, String>();
		public byte[] body;
		public boolean chunked;

		public String text() throws IOException {
			return new String(body, "UTF-8");
		}
	}

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	public HttpTestClient(int port) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
		socket.setSoTimeout(20000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	/** True once nothing listens on the port any more. */
	public static boolean waitPortFree(int port, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				ServerSocket ss = new ServerSocket();
				ss.bind(new InetSocketAddress(port));
				ss.close();
				return true;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		return false;
	}

	public static Resp get(int port, String uri) throws IOException {
		HttpTestClient c = new HttpTestClient(port);
		try {
			return c.request("GET", uri, null, null, true);
		} finally {
			c.close();
		}
	}

	public Resp request(String method, String uri, String contentType, byte[] body, boolean close) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(' ').append(uri).append(" HTTP/1.1\r\nHost: 127.0.0.1\r\n");
		if (close)
			sb.append("Connection: close\r\n");
		if (contentType != null)
			sb.append("Content-Type: ").append(contentType).append("\r\n");
		if (body != null)
			sb.append("Content-Length: ").append(body.length).append("\r\n");
		sb.append("\r\n");
		out.write(sb.toString().getBytes("ISO-8859-1"));
		if (body != null)
			out.write(body);
		out.flush();
		return readResponse();
	}

	/** Sends a request written out in full and reads its response. */
	public Resp send(String rawRequest) throws IOException {
		out.write(rawRequest.getBytes("ISO-8859-1"));
		out.flush();
		return readResponse();
	}

	private String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r')
				sb.append((char) b);
		}
		if (b == -1 && sb.length() == 0)
			throw new IOException("connection closed");
		return sb.toString();
	}

	private byte[] readFully(int len) throws IOException {
		byte[] bs = new byte[len];
		int pos = 0;
		while (pos < len) {
			int n = in.read(bs, pos, len - pos);
			if (n == -1)
				throw new IOException("connection closed at " + pos + " of " + len);
			pos += n;
		}
		return bs;
	}

	Resp readResponse() throws IOException {
		Resp r = new Resp();
		String statusLine = readLine();
		r.status = Integer.parseInt(statusLine.split(" ")[1]);
		String line;
		while ((line = readLine()).length() > 0) {
			int i = line.indexOf(':');
			r.headers.put(line.substring(0, i), line.substring(i + 1).trim());
		}
		if ("chunked".equals(r.headers.get("Transfer-Encoding"))) {
			r.chunked = true;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int size;
			while ((size = Integer.parseInt(readLine().trim(), 16)) > 0) {
				bos.write(readFully(size));
				readLine();
			}
			readLine();
			r.body = bos.toByteArray();
		} else {
			r.body = readFully(Integer.parseInt(r.headers.get("Content-Length")));
		}
		return r;
	}

	public void close() throws IOException {
		socket.close();
	}
}
