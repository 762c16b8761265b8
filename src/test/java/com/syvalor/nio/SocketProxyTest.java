package com.syvalor.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syvalor.AppProcess;
import com.syvalor.util.obj.ObjUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SocketProxyTest
{
	static String[] commonArgs(String name)
	{
		return new String[] { "-DserverName=" + name, "-DadminConsoleOpen=false", "-DlogToFile=false",
				"-DlogLevel=3", "-DselectorCnt=2", "-DlistenIp=127.0.0.1" };
	}

	static String[] concat(String[] a, String... b)
	{
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static String talk(Socket s, String line) throws Exception
	{
		OutputStream os = s.getOutputStream();
		os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		os.flush();
		return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
	}

	@Test(timeout = 30000)
	public void relaysBothWaysAndClosesWhenBackendCloses() throws Exception
	{
		try (EchoBackend backend = new EchoBackend("A"))
		{
			int port = AppProcess.freePort();
			ConsoleServerRun run = new ConsoleServerRun(new SocketProxy(), port, concat(commonArgs("T_NIO_SocketProxy"),
					"-DproxyedIp=127.0.0.1", "-DproxyedPort=" + backend.getPort()));
			try (Socket s = new Socket("127.0.0.1", port))
			{
				s.setSoTimeout(5000);
				assertEquals("A:hello", talk(s, "hello"));
				assertEquals("A:again", talk(s, "again"));
				s.getOutputStream().write("bye\n".getBytes(StandardCharsets.UTF_8));
				assertEquals("a closed backend closes the client", -1, s.getInputStream().read());
			} finally
			{
				run.quit();
			}
		}
	}

	/** A start on a port in use fails, and a start after the port is free listens and relays. */
	@Test(timeout = 30000)
	public void startOnBusyPortFailsAndALaterStartListens() throws Exception
	{
		try (EchoBackend backend = new EchoBackend("A"))
		{
			int port = AppProcess.freePort();
			SocketProxy proxy = new SocketProxy();
			ObjUtil.setObjPropByStringArr(proxy, concat(commonArgs("T_NIO_SocketProxyBusy"), "-DlistenPort=" + port,
					"-DproxyedIp=127.0.0.1", "-DproxyedPort=" + backend.getPort()), null, false, System.out);
			try (ServerSocket busy = new ServerSocket())
			{
				busy.bind(new InetSocketAddress("127.0.0.1", port));
				proxy.start();
				fail("start on a busy port returned");
			} catch (RuntimeException e)
			{
			}
			proxy.start();
			try (Socket s = new Socket("127.0.0.1", port))
			{
				s.setSoTimeout(5000);
				assertEquals("A:hello", talk(s, "hello"));
			} finally
			{
				proxy.stop();
			}
		}
	}

	@Test(timeout = 30000)
	public void roundRobinOverProxyedIpPortEntries() throws Exception
	{
		try (EchoBackend a = new EchoBackend("A"); EchoBackend b = new EchoBackend("B"))
		{
			int port = AppProcess.freePort();
			ConsoleServerRun run = new ConsoleServerRun(new SocketProxy(), port, concat(commonArgs("T_NIO_SocketProxyRR"),
					"-DproxyedIpPort=a:127.0.0.1:" + a.getPort(), "-DproxyedIpPort=b:127.0.0.1:" + b.getPort()));
			try
			{
				Set<String> answers = new HashSet<String>();
				for (int i = 0; i < 2; i++)
				{
					try (Socket s = new Socket("127.0.0.1", port))
					{
						s.setSoTimeout(5000);
						answers.add(talk(s, "x"));
					}
				}
				assertEquals(new HashSet<String>(java.util.Arrays.asList("A:x", "B:x")), answers);
			} finally
			{
				run.quit();
			}
		}
	}
}
