package com.syvalor.tunnel;

import static org.junit.Assert.assertEquals;

import com.syvalor.AppProcess;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Socket tunnel: ReverseSocketProxy and ReverseSocketMediator, each started from the program's
 * console in its own JVM, relay clients to an echo backend that the test runs.
 */
public class ReverseSocketProxyTest {
	private static final byte[] GREETING = "HELLO\r\n".getBytes();
	private ServerSocket backend;
	private ExecutorService pool = Executors.newCachedThreadPool();
	private int listenPort, lsnrPort;

	@Before
	public void startBackend() throws IOException {
		backend = new ServerSocket(0);
		pool.submit(new Runnable() {
			public void run() {
				while (!backend.isClosed()) {
					try {
						final Socket s = backend.accept();
						pool.submit(new Runnable() {
							public void run() {
								try (Socket skt = s) {
									InputStream in = skt.getInputStream();
									OutputStream os = skt.getOutputStream();
									// the backend speaks first, then echoes
									os.write(GREETING);
									byte[] buf = new byte[8192];
									int len;
									while ((len = in.read(buf)) > 0) {
										os.write(buf, 0, len);
									}
								} catch (IOException e) {
								}
							}
						});
					} catch (IOException e) {
					}
				}
			}
		});
		listenPort = AppProcess.freePort();
		lsnrPort = AppProcess.freePort();
	}

	@After
	public void stopBackend() throws IOException {
		backend.close();
		pool.shutdownNow();
	}

	private AppProcess startProxy() throws Exception {
		AppProcess proxy = new AppProcess();
		proxy.type("ReverseSocketProxy -DlistenPort=" + listenPort + " -DmediatorLsnrPort=" + lsnrPort
				+ " -DadminConsoleOpen=false");
		proxy.waitFor(" bind " + listenPort + " ok!");
		return proxy;
	}

	private AppProcess startMediator() throws Exception {
		AppProcess mediator = new AppProcess();
		mediator.type("ReverseSocketMediator -DproxyIp=127.0.0.1 -DproxyPort=" + lsnrPort
				+ " -DproxyedIp=127.0.0.1 -DproxyedPort=" + backend.getLocalPort()
				+ " -DnewCtlChnlInterval=300 -DadminConsoleOpen=false");
		return mediator;
	}

	/** Each client gets the greeting, sends 20000 bytes through the tunnel and gets the same bytes back. */
	private void clientsPass(int clientCnt) throws Exception {
		List<Future<byte[]>> results = new ArrayList<Future<byte[]>>();
		final byte[] data = new byte[20000];
		for (int i = 0; i < clientCnt; i++) {
			final byte sign = (byte) i;
			results.add(pool.submit(new Callable<byte[]>() {
				public byte[] call() throws IOException {
					try (Socket skt = new Socket("127.0.0.1", listenPort)) {
						skt.setSoTimeout(10000);
						DataInputStream in = new DataInputStream(skt.getInputStream());
						byte[] greeting = new byte[GREETING.length];
						in.readFully(greeting);
						byte[] sent = data.clone();
						Arrays.fill(sent, sign);
						skt.getOutputStream().write(sent);
						byte[] got = new byte[sent.length];
						in.readFully(got);
						return Arrays.equals(GREETING, greeting) && Arrays.equals(sent, got) ? got : null;
					}
				}
			}));
		}
		for (int i = 0; i < clientCnt; i++) {
			assertEquals("client " + i, data.length, results.get(i).get().length);
		}
	}

	private void clientClosed() throws IOException {
		try (Socket skt = new Socket("127.0.0.1", listenPort)) {
			skt.setSoTimeout(10000);
			assertEquals(-1, skt.getInputStream().read());
		}
	}

	@Test
	public void tunnelRelaysClientsAndRebuildsControlChannel() throws Exception {
		AppProcess proxy = startProxy();
		AppProcess mediator = null;
		try {
			proxy.waitFor("RevMediatorLsnr bind " + lsnrPort + " ok!");
			// no mediator yet: the client is closed
			clientClosed();

			mediator = startMediator();
			int pos = proxy.waitFor("recieve a control channel");
			clientsPass(5);

			// the mediator goes away: clients are closed; it comes back: clients pass again
			mediator.close();
			pos = proxy.waitFor("close ctl channel", pos);
			clientClosed();
			mediator = startMediator();
			proxy.waitFor("recieve a control channel", pos);
			clientsPass(3);

			// the proxy goes away and comes back: the mediator makes its control channel again
			proxy.close();
			proxy = startProxy();
			proxy.waitFor("recieve a control channel");
			clientsPass(3);

			// the backend is down: the client is closed
			backend.close();
			clientClosed();
		} finally {
			proxy.close();
			if (mediator != null) {
				mediator.close();
			}
		}
	}
}
