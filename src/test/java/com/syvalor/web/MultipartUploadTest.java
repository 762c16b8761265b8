package com.syvalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.web.processor.UriDispatcher;

import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Multipart uploads through MultipartRequestUtil: fields, a repeated field, a file over the
 * in-memory limit (4 MB, kept in a temporary file), and a body over the 5 MB limit.
 */
public class MultipartUploadTest {
	private static final String BOUNDARY = "----webTestBoundary";
	private static WebTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		UriDispatcher disp = new UriDispatcher();
		disp.setActionScanPkgCfgRes("com/syvalor/web/example/upload.pkgs");
		server = WebTestServer.startWith(disp);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static byte[] form(int fileSize) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream(fileSize + 1024);
		String fields = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nMy file\r\n"
				+ "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"tag\"\r\n\r\na\r\n"
				+ "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"tag\"\r\n\r\nb\r\n"
				+ "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"data.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n";
		out.write(fields.getBytes("UTF-8"));
		for (int i = 0; i < fileSize; i++) {
			out.write(i % 251);
		}
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	@Test
	public void uploadReachesControllerAsMultipartRequest() throws Exception {
		int size = 4 * 1024 * 1024 + 300 * 1024;
		long sum = 0;
		for (int i = 0; i < size; i++) {
			sum += i % 251;
		}
		String body = server.send("POST", "/upload", "multipart/form-data; boundary=" + BOUNDARY, form(size)).body();
		assertEquals("My file|[a, b]|data.bin|bin|" + size + "|" + sum + "|1", body);
	}

	@Test
	public void bodyOverLimitIsRefused() throws Exception {
		String body = server.send("POST", "/upload", "multipart/form-data; boundary=" + BOUNDARY,
				form(5 * 1024 * 1024 + 10)).body();
		assertTrue(body, body.contains("ReqBodySizeTooLargeException") && body.contains("upload body is too large"));
	}
}
