package com.syvalor.nio.http;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syvalor.nio.ConsoleServerRun;

public class HttpSslProxyTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void trustingClientGetsBackendPageOverTls() throws Exception
	{
		File ks = new File(tmp.getRoot(), "proxy.jks");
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
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);

		try (HttpBackend backend = new HttpBackend("A"))
		{
			int port = ConsoleServerRun.freePort();
			ConsoleServerRun run = new ConsoleServerRun(new HttpSslProxy(), port, "-DserverName=T_NIO_HttpSslProxy",
					"-DadminConsoleOpen=false", "-DlogToFile=false", "-DselectorCnt=2", "-DlistenIp=127.0.0.1",
					"-DlogDir=" + tmp.getRoot().getAbsolutePath(), "-DproxyedIp=127.0.0.1",
					"-DproxyedPort=" + backend.getPort(), "-DkeyStoreFile=" + ks.getAbsolutePath(),
					"-DkeyStorePwd=storepw", "-DkeyPwd=keypw1");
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
}
