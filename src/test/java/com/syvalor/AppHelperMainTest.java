package com.syvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.nio.Socks5ProxyTest;
import com.syvalor.nio.http.HttpBackend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

/**
 * The program's console: AppHelperMain's own loop, driven through standard input.
 */
public class AppHelperMainTest {
	private static final String[] CMDS = { "nio.SocketProxy", "nio.Socks5Proxy", "nio.http.HttpProxy",
			"tunnel.ReverseSocketProxy", "tunnel.ReverseSocketMediator", "tunnel.http.ReverseHttpProxy",
			"tunnel.http.ReverseHttpMediator", "util.perf.SysPerformanceGatherer", "http.service.DbHttpServer",
			"http.service.NIOHttpServer", "exp.Parser" };

	private static String simpleName(String cmd) {
		return cmd.substring(cmd.lastIndexOf('.') + 1);
	}

	/** Runs AppHelperMain in this JVM on the given input and returns what it printed. */
	public static String runConsole(String input) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(baos, true));
			AppHelperMain.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return baos.toString();
	}

	private static int count(String s, String part) {
		int cnt = 0;
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) {
			cnt++;
		}
		return cnt;
	}

	@Test
	public void menuHelpUnknownEmptyAndQuit() throws Exception {
		StringBuilder input = new StringBuilder("help\n");
		for (String cmd : CMDS) {
			input.append("help ").append(simpleName(cmd)).append('\n');
		}
		input.append("help com.syvalor.tunnel.ReverseSocketMediator\nhelp nothing\nfoo -Da=b\n\n   \nquit\nhelp\n");
		String out = runConsole(input.toString());
		// the menu at start and after "help"; nothing is read after "quit"
		assertEquals(2, count(out, "dboper application manager,supported cmd:"));
		assertTrue(out, out.contains("ReverseSocketProxy:A simple ReverseSocket Proxy,must use it with ReverseSocketMediator!"));
		assertTrue(out, out.contains("Parser:A simple script parser"));
		for (String cmd : CMDS) {
			assertEquals(cmd + " in menu", 2, count(out, "\n" + simpleName(cmd) + ":A simple"));
			assertTrue(cmd + " help", out.contains("cmdLine:com.syvalor." + cmd));
		}
		assertTrue(out, out.contains("cmdLine:com.syvalor.tunnel.ReverseSocketProxy [-DpropName=propValue]*"));
		assertTrue(out, out.contains("mediatorLsnrPort:[integer(default:18090)]"));
		assertEquals(2, count(out, "cmdLine:com.syvalor.tunnel.ReverseSocketMediator "));
		assertTrue(out, out.contains("proxyIp:[ip]\r\nproxyPort:[integer]"));
		assertTrue(out, out.contains("unsupported cmd:nothing"));
		assertTrue(out, out.contains("unsupported cmd:foo"));
		// empty and blank lines are skipped
		assertEquals(2, count(out, "unsupported cmd:"));

		// end of input ends the program as "quit" does
		out = runConsole("help Parser");
		assertTrue(out, out.endsWith("cmdLine:com.syvalor.exp.Parser" + System.lineSeparator()));
	}

	@Test
	public void parserScriptFromConsoleInput() throws Exception {
		String out = runConsole("Parser\na=1+2;\na*2\n\n\nb=(;\n\n\nmax(4,9)\n\n\n");
		assertTrue(out, out.contains("a=1+2;a*2"));
		assertTrue(out, out.contains("Output result:" + System.lineSeparator() + "6"));
		assertTrue(out, out.contains("execute script error:"));
		assertTrue(out, out.contains("Output result:" + System.lineSeparator() + "9"));
		assertTrue(out, out.contains("Parser to exit!!!"));
	}

	private static String get(String url, Proxy proxy) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy);
		con.setReadTimeout(10000);
		try (Scanner sc = new Scanner(con.getInputStream()).useDelimiter("\\A")) {
			return sc.hasNext() ? sc.next() : "";
		}
	}

	/** An HTTP status line comes back from an admin console or HTTP server on this port. */
	private static void answersHttp(int port) throws IOException {
		try (Socket skt = new Socket("127.0.0.1", port)) {
			skt.setSoTimeout(10000);
			skt.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
			byte[] head = new byte[9];
			new java.io.DataInputStream(skt.getInputStream()).readFully(head);
			assertEquals("HTTP/1.1 ", new String(head));
		}
	}

	@Test
	public void serverCommandsRunSideBySideAndConsoleGoesOn() throws Exception {
		HttpBackend backend = new HttpBackend("backend");
		int[] p = new int[18];
		for (int i = 0; i < p.length; i++) {
			p[i] = AppProcess.freePort();
		}
		int b = backend.getPort();
		String[] cmds = { "HttpProxy -DlistenPort=" + p[0] + " -DproxyedIp=127.0.0.1 -DproxyedPort=" + b,
				"SocketProxy -DlistenPort=" + p[1] + " -DproxyedIp=127.0.0.1 -DproxyedPort=" + p[0],
				"Socks5Proxy -DlistenPort=" + p[2],
				"ReverseSocketProxy -DlistenPort=" + p[3] + " -DmediatorLsnrPort=" + p[4],
				"ReverseSocketMediator -DproxyIp=127.0.0.1 -DproxyPort=" + p[4] + " -DproxyedIp=127.0.0.1 -DproxyedPort=" + b,
				"ReverseHttpProxy -DlistenPort=" + p[5] + " -DmediatorLsnrPort=" + p[6] + " -DproxyedIp=127.0.0.1",
				"ReverseHttpMediator -DproxyIp=127.0.0.1 -DproxyPort=" + p[6] + " -DproxyedIp=127.0.0.1 -DproxyedPort=" + b };
		try (AppProcess app = new AppProcess()) {
			int pos = 0;
			for (int i = 0; i < cmds.length; i++) {
				// each server with its admin console
				app.type(cmds[i] + " -DadminConsolePort=" + p[9 + i]);
				pos = app.waitFor("AdminServer bind " + p[9 + i] + " ok!", pos);
			}
			app.type("DbHttpServer -DlistenPort=" + p[7]);
			pos = app.waitFor(" bind " + p[7] + " ok!", pos);
			app.type("NIOHttpServer -DlistenPort=" + p[8]);
			app.type("help Parser");
			app.waitFor("cmdLine:com.syvalor.exp.Parser", pos);
			app.waitFor("recieve a control channel");
			app.waitFor("recieve a control channel", app.waitFor("recieve a control channel"));

			// SocketProxy relays to HttpProxy, which relays to the backend
			assertEquals("backend:GET:/a", get("http://127.0.0.1:" + p[1] + "/a", Proxy.NO_PROXY));
			try (Socket socks = Socks5ProxyTest.noAuthSocks(p[2], "127.0.0.1", b)) {
				socks.getOutputStream().write("GET /b HTTP/1.0\r\n\r\n".getBytes());
				String resp = new String(socks.getInputStream().readAllBytes());
				assertTrue(resp, resp.endsWith("\r\n\r\nbackend:GET:/b"));
			}
			assertEquals("backend:GET:/c", get("http://127.0.0.1:" + p[3] + "/c", Proxy.NO_PROXY));
			assertEquals("backend:GET:/d", get("http://127.0.0.1:" + p[5] + "/d", Proxy.NO_PROXY));
			answersHttp(p[7]);
			answersHttp(p[8]);
			for (int i = 0; i < cmds.length; i++) {
				String admin = get("http://127.0.0.1:" + p[9 + i] + "/" + cmds[i].split(" ")[0]
						+ "Admin/?method=httpServerDesc", Proxy.NO_PROXY);
				assertTrue(admin, admin.startsWith("ServerName:AdminServer;listenPort:" + p[9 + i] + ";"));
			}
		} finally {
			backend.close();
		}
	}
}
