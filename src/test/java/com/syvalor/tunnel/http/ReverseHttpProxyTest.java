package com.syvalor.tunnel.http;

import static org.junit.Assert.assertEquals;

import com.syvalor.AppProcess;
import com.syvalor.nio.http.HttpBackend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HTTP tunnel: ReverseHttpProxy and ReverseHttpMediator, each started from the program's console
 * in its own JVM, carry GET and POST requests to the tests' HTTP backend.
 */
public class ReverseHttpProxyTest {
	private HttpBackend backend;
	private ExecutorService pool = Executors.newCachedThreadPool();

	@Before
	public void startBackend() throws IOException {
		backend = new HttpBackend("B");
	}

	@After
	public void stopBackend() {
		backend.close();
		pool.shutdownNow();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) > 0) {
			baos.write(buf, 0, len);
		}
		return baos.toByteArray();
	}

	private static String request(int port, String path, String postBody) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		con.setReadTimeout(10000);
		if (postBody != null) {
			con.setDoOutput(true);
			OutputStream os = con.getOutputStream();
			os.write(postBody.getBytes("UTF-8"));
			os.close();
		}
		try (InputStream in = con.getInputStream()) {
			return con.getResponseCode() + ":" + new String(readAll(in), "UTF-8");
		}
	}

	@Test
	public void getAndPostThroughTunnel() throws Exception {
		final int listenPort = AppProcess.freePort();
		int lsnrPort = AppProcess.freePort();
		try (AppProcess proxy = new AppProcess(); AppProcess mediator = new AppProcess()) {
			proxy.type("ReverseHttpProxy -DlistenPort=" + listenPort + " -DmediatorLsnrPort=" + lsnrPort
					+ " -DproxyedIp=127.0.0.1 -DadminConsoleOpen=false");
			proxy.waitFor("RevMediatorLsnr bind " + lsnrPort + " ok!");
			proxy.waitFor(" bind " + listenPort + " ok!");
			// no mediator yet: a fixed status answer
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + listenPort + "/").openConnection();
			assertEquals(503, con.getResponseCode());
			con.disconnect();
			mediator.type("ReverseHttpMediator -DproxyIp=127.0.0.1 -DproxyPort=" + lsnrPort
					+ " -DproxyedIp=127.0.0.1 -DproxyedPort=" + backend.getPort()
					+ " -DadminConsoleOpen=false -DlogLevel=2");
			proxy.waitFor("recieve a control channel");
			// the proxy's heartbeat reaches the mediator and the control channel stays
			mediator.waitFor("cmd:CTL_HAT_BEAT");

			assertEquals("200:B:GET:/a?x=1", request(listenPort, "/a?x=1", null));
			assertEquals("200:B:POST:/b:body-1", request(listenPort, "/b", "body-1"));

			// several keep-alive clients at once, each with a few requests
			List<Future<String>> results = new ArrayList<Future<String>>();
			for (int i = 0; i < 6; i++) {
				final int n = i;
				results.add(pool.submit(new Callable<String>() {
					public String call() throws IOException {
						StringBuilder sb = new StringBuilder();
						for (int j = 0; j < 3; j++) {
							sb.append(request(listenPort, "/c" + n, null)).append(request(listenPort, "/d" + n, "p" + j));
						}
						return sb.toString();
					}
				}));
			}
			for (int i = 0; i < results.size(); i++) {
				String exp = "200:B:GET:/c" + i + "200:B:POST:/d" + i + ":p";
				assertEquals(exp + "0" + exp + "1" + exp + "2", results.get(i).get());
			}
		}
	}
}
