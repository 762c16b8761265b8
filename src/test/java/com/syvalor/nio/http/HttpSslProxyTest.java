package com.syvalor.nio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.AppProcess;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syvalor.nio.ConsoleServerRun;

public class HttpSslProxyTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File ks;
	private SSLContext ctx;

	@Before
	public void keyStoreAndTrustingContext() throws Exception
	{
		ks = new File(tmp.getRoot(), "proxy.jks");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "proxy", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "JKS", "-keystore", ks.getAbsolutePath(), "-storepass", "storepw",
				"-keypass", "keypw1").inheritIO().start();
		assertEquals(0, p.waitFor());

		KeyStore trust = KeyStore.getInstance("JKS");
		try (FileInputStream fis = new FileInputStream(ks))
		{
			trust.load(fis, "storepw".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
	}

	private ConsoleServerRun startProxy(int port, HttpBackend backend) throws Exception
	{
		return new ConsoleServerRun(new HttpSslProxy(), port, "-DserverName=T_NIO_HttpSslProxy",
				"-DadminConsoleOpen=false", "-DlogToFile=false", "-DselectorCnt=2", "-DlistenIp=127.0.0.1",
				"-DlogDir=" + tmp.getRoot().getAbsolutePath(), "-DproxyedIp=127.0.0.1",
				"-DproxyedPort=" + backend.getPort(), "-DkeyStoreFile=" + ks.getAbsolutePath(),
				"-DkeyStorePwd=storepw", "-DkeyPwd=keypw1", "-DinitAndDestroyCls=" + HttpProxyTest.AddBlockFilter.class.getName());
	}

	@Test(timeout = 60000)
	public void trustingClientGetsBackendPageOverTls() throws Exception
	{
		try (HttpBackend backend = new HttpBackend("A"))
		{
			int port = AppProcess.freePort();
			ConsoleServerRun run = startProxy(port, backend);
			SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
			try (RawHttpClient c = new RawHttpClient(s))
			{
				RawHttpClient.Resp r = c.request("GET", "/secure", null);
				assertEquals(200, r.status);
				assertEquals("A:GET:/secure", r.body);
				assertEquals("A:POST:/form:a=1", c.request("POST", "/form", "a=1").body);
				assertEquals("A:part1,part2", c.request("GET", "/chunked", null).body);
			} finally
			{
				run.quit();
			}
		}
	}

	/**
	 * Request bytes left decrypted inside the SSL channel raise no read event; they must still be forwarded,
	 * or read to the end where the proxy answers itself.
	 */
	@Test(timeout = 60000)
	public void postBodiesOfEverySizeAreAnsweredOverTls() throws Exception
	{
		try (HttpBackend backend = new HttpBackend("A"))
		{
			int port = AppProcess.freePort();
			ConsoleServerRun run = startProxy(port, backend);
			try (RawHttpClient c = new RawHttpClient(ctx.getSocketFactory().createSocket("127.0.0.1", port)))
			{
				for (int size : new int[] { 1000, 3000, 4000, 5000, 6000, 8000, 12000, 16000, 17000, 33000, 65000, 100000 })
				{
					String body = "0123456789".repeat(size / 10);
					assertTrue("POST of " + size + " bytes", ("A:POST:/p:" + body).equals(c.request("POST", "/p", body).body));
					assertEquals("blocked POST of " + size + " bytes", 403, c.request("POST", "/blocked", body).status);
				}
			} finally
			{
				run.quit();
			}
		}
	}
}
