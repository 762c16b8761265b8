package com.syvalor.web;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The system filter: pre-, main and post-processors in order, the chain when none takes the
 * request, T_SYS_PARAMETER into static fields, and the request count of RequestMonitor.
 */
public class AbstractSystemFilterTest {
	public static String sysName = "unset";
	public static int sysLimit = 0;

	static final List<String> calls = new ArrayList<String>();
	static int countInRequest = -1;

	private static WebTestServer server;
	private static AbstractSystemFilter filter;

	static class Recorder implements FilterProcessor {
		private final String name;

		Recorder(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void initProcessor(Object obj) {
		}

		public void destroyProcessor(Object obj) {
		}

		public boolean doIt(HttpServletRequest request, HttpServletResponse response) throws IOException {
			calls.add(name);
			countInRequest = RequestMonitor.getInstance().allHttpReqCnt;
			if (request.getRequestURI().endsWith("/stop") && name.equals("post1")) {
				response.getWriter().print("stopped by " + name);
				return false;
			}
			return true;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		WebTestDb.createSysParameter(AbstractSystemFilterTest.class, "sysName", "from db", "sysLimit", "7");
		filter = new AbstractSystemFilter() {
			{
				loadSysParameter = true;
			}

			@Override
			protected void initProcessorList() {
				super.initProcessorList();
				addPreProcessor(new Recorder("pre"));
				addProcessor(new Recorder("post1"));
				addProcessor(new Recorder("post2"));
				addLastProcessor(new Recorder("last"));
			}

			@Override
			protected boolean preDoFilter(HttpServletRequest httpReq, HttpServletResponse httpResp) {
				calls.add("main");
				return true;
			}
		};
		server = new WebTestServer(filter, "src/test/webapp").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		WebTestDb.exec("DROP TABLE IF EXISTS T_SYS_PARAMETER");
	}

	@Test
	public void processorsRunInOrderThenChain() throws Exception {
		calls.clear();
		assertEquals("plain file", server.get("/plain.txt").body().trim());
		assertEquals("[pre, main, post1, post2, last]", callsWhenDone());

		calls.clear();
		assertEquals("stopped by post1", server.get("/stop").body());
		assertEquals("[pre, main, post1, last]", callsWhenDone());
	}

	@Test
	public void resetProcessorKeepsItsPlaceAndTheOthers() throws Exception {
		filter.resetProcessor(new Recorder("post1"));
		calls.clear();
		server.get("/plain.txt");
		assertEquals("[pre, main, post1, post2, last]", callsWhenDone());
	}

	/** The last-processors may still run after the client has the response. */
	private static String callsWhenDone() throws InterruptedException {
		for (int i = 0; i < 100 && !calls.contains("last"); i++) {
			Thread.sleep(20);
		}
		return calls.toString();
	}

	@Test
	public void loadsSysParameterIntoStaticFields() {
		assertEquals("from db", sysName);
		assertEquals(7, sysLimit);
	}

	@Test
	public void requestMonitorCountsRequests() throws Exception {
		calls.clear();
		server.get("/plain.txt");
		callsWhenDone();
		assertEquals(1, countInRequest);
		for (int i = 0; i < 100 && RequestMonitor.getInstance().allHttpReqCnt > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, RequestMonitor.getInstance().allHttpReqCnt);
	}
}
