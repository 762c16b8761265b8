package com.syvalor.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syvalor.AppProcess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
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

	/**
	 * A connection through the proxy from a client that offers only "no authentication" (as
	 * curl --socks5 without credentials does); an IPv4 host goes as an address, others as a domain.
	 */
	public static Socket noAuthSocks(int socksPort, String host, int port) throws Exception
	{
		Socket s = new Socket("127.0.0.1", socksPort);
		s.setSoTimeout(5000);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		DataInputStream in = new DataInputStream(s.getInputStream());
		out.write(new byte[] { 5, 1, 0 });
		assertEquals(0x500, in.readShort());
		byte[] ip = host.matches("[0-9.]+") ? InetAddress.getByName(host).getAddress() : null;
		out.write(new byte[] { 5, 1, 0, (byte) (ip != null ? 1 : 3) });
		if (ip != null) out.write(ip);
		else
		{
			out.write(host.length());
			out.writeBytes(host);
		}
		out.writeShort(port);
		byte[] reply = new byte[10];
		in.readFully(reply);
		assertEquals(0, reply[1]);
		return s;
	}

	@Test(timeout = 30000)
	public void anonymousClientReachesBackendByIpv4AndByDomain() throws Exception
	{
		try (EchoBackend backend = new EchoBackend("A"))
		{
			int port = AppProcess.freePort();
			ConsoleServerRun run = new ConsoleServerRun(new Socks5Proxy(), port, SocketProxyTest.commonArgs("T_NIO_Socks5"));
			try (Socket ipv4 = noAuthSocks(port, "127.0.0.1", backend.getPort());
					Socket domain = noAuthSocks(port, "localhost", backend.getPort()))
			{
				assertEquals("A:ipv4", SocketProxyTest.talk(ipv4, "ipv4"));
				assertEquals("A:domain", SocketProxyTest.talk(domain, "domain"));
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
			int port = AppProcess.freePort();
			ConsoleServerRun run = new ConsoleServerRun(new Socks5Proxy(), port,
					SocketProxyTest.concat(SocketProxyTest.commonArgs("T_NIO_Socks5Auth"), "-DallowAnonymouse=false"));
			InetSocketAddress target = new InetSocketAddress("127.0.0.1", backend.getPort());
			try
			{
				run.command("exeScript:server.setLogger(null)");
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
				// a target that refuses gets "host unreachable" (4), from a server without a logger too
				try (Socket s = new Socket("127.0.0.1", port))
				{
					s.setSoTimeout(5000);
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					DataInputStream in = new DataInputStream(s.getInputStream());
					out.write(new byte[] { 5, 1, 2 });
					assertEquals(0x502, in.readShort());
					out.write(new byte[] { 1, 2, 'u', '1', 2, 'p', '1' });
					assertEquals(0x100, in.readShort());
					out.write(new byte[] { 5, 1, 0, 1, 127, 0, 0, 1 });
					out.writeShort(AppProcess.freePort());
					byte[] reply = new byte[10];
					in.readFully(reply);
					assertEquals(4, reply[1]);
				}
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
