package com.syvalor.tunnel;

import static org.junit.Assert.assertEquals;

import com.syvalor.AppProcess;
import com.syvalor.nio.EchoBackend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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
 * console in its own JVM, relay clients to the tests' echo backend.
 */
public class ReverseSocketProxyTest {
	private EchoBackend backend;
	private ExecutorService pool = Executors.newCachedThreadPool();
	private int listenPort, lsnrPort;

	@Before
	public void startBackend() throws IOException {
		backend = new EchoBackend("E");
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
				+ " -DproxyedIp=127.0.0.1 -DproxyedPort=" + backend.getPort()
				+ " -DnewCtlChnlInterval=300 -DadminConsoleOpen=false");
		return mediator;
	}

	/** Each client sends a line of 20000 bytes through the tunnel and gets the backend's answer to it. */
	private void clientsPass(int clientCnt) throws Exception {
		List<Future<String>> results = new ArrayList<Future<String>>();
		final char[] data = new char[20000];
		for (int i = 0; i < clientCnt; i++) {
			Arrays.fill(data, (char) ('a' + i));
			final String line = new String(data);
			results.add(pool.submit(new Callable<String>() {
				public String call() throws IOException {
					try (Socket skt = new Socket("127.0.0.1", listenPort)) {
						skt.setSoTimeout(10000);
						skt.getOutputStream().write((line + "\n").getBytes());
						return new BufferedReader(new InputStreamReader(skt.getInputStream())).readLine();
					}
				}
			}));
		}
		for (int i = 0; i < clientCnt; i++) {
			Arrays.fill(data, (char) ('a' + i));
			assertEquals("client " + i, "E:" + new String(data), results.get(i).get());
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
