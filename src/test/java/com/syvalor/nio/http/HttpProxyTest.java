package com.syvalor.nio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.AppProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syvalor.nio.ConsoleServerRun;

public class HttpProxyTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String[] args(String name, String... more)
	{
		String[] common = { "-DserverName=" + name, "-DadminConsoleOpen=false", "-DlogToFile=false",
				"-DselectorCnt=2", "-DlistenIp=127.0.0.1", "-DlogDir=" + tmp.getRoot().getAbsolutePath() };
		String[] r = new String[common.length + more.length];
		System.arraycopy(common, 0, r, 0, common.length);
		System.arraycopy(more, 0, r, common.length, more.length);
		return r;
	}

	/** Filter added by class name (through initAndDestroyCls) that answers /blocked itself. */
	public static class BlockFilter extends AbstractHttpProxyFilter
	{
		public String getFilterName()
		{
			return "block";
		}

		public boolean isSync()
		{
			return true;
		}

		public boolean needFilter(HttpProxy proxy, HttpReqInfo ri)
		{
			return ri.getReqUri().startsWith("/blocked");
		}

		public ReqFilterResult onRequest(HttpProxy proxy, HttpReqInfo ri)
		{
			ReqFilterInterrupt rfi = new ReqFilterInterrupt();
			rfi.setResponseStatus(403);
			rfi.setResponseMsg("blocked:" + ri.getMethod() + " \u7981\u6b62");
			return rfi;
		}
	}

	public static class AddBlockFilter implements HttpProxyInitAndDestroy
	{
		public void onInit(HttpProxy server)
		{
			server.addHttpFilter(BlockFilter.class.getName());
		}

		public void onDestory(HttpProxy server)
		{
		}
	}

	/** The self-control service answers requests from this machine only. */
	@Test
	public void selfCtlServiceAnswersLocalRequestsOnly()
	{
		HttpProxySelfCtlService ctl = new HttpProxySelfCtlService();
		HttpReqInfo ri = new HttpReqInfo();
		ri.reqUri = "/selfCtl";
		ri.remoteAddr = "127.0.0.1";
		assertTrue(((ReqFilterInterrupt) ctl.onRequest(null, ri)).getResponseMsg().startsWith("HttpProxy selfCtlService@"));
		ri.remoteAddr = "192.0.2.7";
		assertEquals("only requests from this machine are allowed!", ((ReqFilterInterrupt) ctl.onRequest(null, ri)).getResponseMsg());
	}

	@Test(timeout = 60000)
	public void getPostChunkedKeepAliveAccessLogAndFilter() throws Exception
	{
		try (HttpBackend backend = new HttpBackend("A"))
		{
			int port = AppProcess.freePort();
			ConsoleServerRun run = new ConsoleServerRun(new HttpProxy(), port, args("T_NIO_HttpProxy",
					"-DproxyedIp=127.0.0.1", "-DproxyedPort=" + backend.getPort(),
					"-DinitAndDestroyCls=" + AddBlockFilter.class.getName()));
			try (RawHttpClient c = new RawHttpClient("127.0.0.1", port))
			{
				RawHttpClient.Resp r = c.request("GET", "/a?x=1", null);
				assertEquals(200, r.status);
				assertEquals("A:GET:/a?x=1", r.body);
				// the same client connection is kept alive for the next requests
				r = c.request("POST", "/p", "hello");
				assertEquals("A:POST:/p:hello", r.body);
				r = c.request("GET", "/chunked", null);
				assertEquals("chunked", r.head("Transfer-Encoding"));
				assertEquals("A:part1,part2", r.body);
				r = c.request("GET", "/chunkedEmpty", null);
				assertEquals("chunked", r.head("Transfer-Encoding"));
				assertEquals("", r.body);
				r = c.request("GET", "/blocked", null);
				assertEquals(403, r.status);
				assertEquals("blocked:GET \u7981\u6b62", r.body);
				r = c.request("GET", "/after", null);
				assertEquals("A:GET:/after", r.body);
				assertEquals("backend connections are pooled", 1, backend.clientPorts.size());
			} finally
			{
				run.quit();
			}
			String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "T_NIO_HttpProxy_Access.log").toPath()), "UTF-8");
			assertTrue(log, log.contains("/chunked"));
			assertTrue(new File(tmp.getRoot(), "T_NIO_HttpProxy_ProxyedAccess.log").exists());
		}
	}

	@Test(timeout = 60000)
	public void routesByUriRoundRobinAndKeepCookie() throws Exception
	{
		try (HttpBackend a = new HttpBackend("A"); HttpBackend b = new HttpBackend("B"))
		{
			int port = AppProcess.freePort();
			ConsoleServerRun run = new ConsoleServerRun(new HttpProxy(), port, args("T_NIO_HttpProxyRoute",
					"-DproxyedServer=rr:keepNone:/rr/.*", "-DserverNode=rr:127.0.0.1:" + a.getPort(),
					"-DserverNode=rr:127.0.0.1:" + b.getPort(), "-DproxyedServer=kc:keepCookie:/kc/.*",
					"-DserverNode=kc:127.0.0.1:" + a.getPort(), "-DserverNode=kc:127.0.0.1:" + b.getPort(),
					"-DproxyedServer=onlyB:keepNone:/b/.*", "-DserverNode=onlyB:127.0.0.1:" + b.getPort(),
					// switching to runtime-changeable lists keeps the nodes configured before
					"-DdynAddPxyedSer=true"));
			try (RawHttpClient c = new RawHttpClient("127.0.0.1", port))
			{
				Set<String> rr = new HashSet<String>();
				rr.add(c.request("GET", "/rr/1", null).body.substring(0, 1));
				rr.add(c.request("GET", "/rr/2", null).body.substring(0, 1));
				assertEquals("round robin over both nodes", 2, rr.size());
				assertEquals("B:GET:/b/x", c.request("GET", "/b/x", null).body);
				// no proxyedServer matches: answered 404 by the proxy, also with a body larger than its buffer
				char[] big = new char[400000];
				java.util.Arrays.fill(big, 'x');
				assertEquals(404, c.request("POST", "/none", new String(big)).status);
				assertEquals("B:GET:/b/y", c.request("GET", "/b/y", null).body);

				RawHttpClient.Resp first = c.request("GET", "/kc/1", null);
				String cookie = first.head("Set-Cookie");
				assertTrue(String.valueOf(first.heads), cookie != null && cookie.contains(HttpProxy.KEEPSESS_COOKIENAME));
				String keep = cookie.split(";")[0];
				String node = first.body.substring(0, 1);
				for (int i = 0; i < 3; i++)
					assertEquals(node, c.request("GET", "/kc/" + i, null, "Cookie: " + keep).body.substring(0, 1));
				for (int i = 0; i < 3; i++)
					assertEquals("header names are case-insensitive", node, c.request("GET", "/kc/" + i, null, "cookie: " + keep).body.substring(0, 1));
			} finally
			{
				run.quit();
			}
		}
	}

	@Test(timeout = 60000)
	public void adminConsoleAnswersUnderServerNameAdmin() throws Exception
	{
		try (HttpBackend backend = new HttpBackend("A"))
		{
			int port = AppProcess.freePort();
			int adminPort = AppProcess.freePort();
			String[] a = args("T_NIO_HttpProxyAdm", "-DproxyedIp=127.0.0.1", "-DproxyedPort=" + backend.getPort(),
					"-DadminConsolePort=" + adminPort);
			for (int i = 0; i < a.length; i++)
				if (a[i].equals("-DadminConsoleOpen=false")) a[i] = "-DadminConsoleOpen=true";
			ConsoleServerRun run = new ConsoleServerRun(new HttpProxy(), port, a);
			try (RawHttpClient c = new RawHttpClient("127.0.0.1", port))
			{
				RawHttpClient.Resp r = c.request("GET", "/T_NIO_HttpProxyAdmAdmin/?method=httpServerDesc", null);
				assertEquals(200, r.status);
				assertTrue(r.body, r.body.startsWith("ServerName:AdminServer"));
				assertEquals("A:GET:/other", c.request("GET", "/other", null).body);
			} finally
			{
				run.quit();
			}
		}
	}
}
