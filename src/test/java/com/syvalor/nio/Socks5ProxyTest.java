package com.syvalor.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class Socks5ProxyTest
{
	private static volatile String user;
	private static volatile String pwd;

	@After
	public void resetAuthenticator()
	{
		Authenticator.setDefault(null);
	}

	private static String viaSocks(int socksPort, InetSocketAddress target, String line) throws Exception
	{
		Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort));
		try (Socket s = new Socket(proxy))
		{
			s.setSoTimeout(5000);
			s.connect(target, 5000);
			return SocketProxyTest.talk(s, line);
		}
	}

	@Test(timeout = 30000)
	public void anonymousClientReachesBackendByIpv4AndByDomain() throws Exception
	{
		try (EchoBackend backend = new EchoBackend("A"))
		{
			int port = ConsoleServerRun.freePort();
			ConsoleServerRun run = new ConsoleServerRun(new Socks5Proxy(), port, SocketProxyTest.commonArgs("T_NIO_Socks5"));
			try
			{
				assertEquals("A:ipv4", viaSocks(port, new InetSocketAddress("127.0.0.1", backend.getPort()), "ipv4"));
				assertEquals("A:domain",
						viaSocks(port, InetSocketAddress.createUnresolved("localhost", backend.getPort()), "domain"));
			} finally
			{
				run.quit();
			}
		}
	}

	@Test(timeout = 30000)
	public void withoutAnonymousOnlyPushedUsersGetIn() throws Exception
	{
		Authenticator.setDefault(new Authenticator()
		{
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication(user, pwd.toCharArray());
			}
		});
		try (EchoBackend backend = new EchoBackend("A"))
		{
			int port = ConsoleServerRun.freePort();
			ConsoleServerRun run = new ConsoleServerRun(new Socks5Proxy(), port,
					SocketProxyTest.concat(SocketProxyTest.commonArgs("T_NIO_Socks5Auth"), "-DallowAnonymouse=false"));
			InetSocketAddress target = new InetSocketAddress("127.0.0.1", backend.getPort());
			try
			{
				run.command("exeScript:server.pushUserPwd(\"u1\",\"p1\")");
				user = "u1";
				pwd = "p1";
				String answer = null;
				long end = System.currentTimeMillis() + 5000;
				while (answer == null)
				{
					try
					{
						answer = viaSocks(port, target, "auth");
					} catch (IOException e)
					{
						if (System.currentTimeMillis() > end) throw e;
						Thread.sleep(100);
					}
				}
				assertEquals("A:auth", answer);
				pwd = "wrong";
				try
				{
					viaSocks(port, target, "denied");
					fail("a wrong password must be refused");
				} catch (IOException e)
				{
				}
			} finally
			{
				run.quit();
			}
		}
	}
}
