package com.syvalor.web.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.web.WebTestServer;
import com.syvalor.web.WebTestServer.Resp;
import com.syvalor.web.example.ExampleSystemFilter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example application: UriDispatcher on the @CtrlBean controllers under /ex.
 */
public class UriDispatcherTest {
	private static WebTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new WebTestServer(new ExampleSystemFilter(), null).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void dispatchesEachUriForm() throws Exception {
		assertEquals("Hello web", server.get("/ex/hello?who=web").body());
		assertEquals("user 42", server.get("/ex/user/41").body());
		assertEquals("doc /app/ex/doc/a.txt", server.get("/ex/doc/a.txt").body());
		// the Ant '*' covers one segment only
		assertEquals(404, server.get("/ex/doc/a.txt/b").code);
		assertEquals("matched r1", server.get("/ex/any", "X-Route", "r1").body());
	}

	@Test
	public void fillsRequestToBeanAndResponse() throws Exception {
		Resp resp = server.post("/ex/person", "application/x-www-form-urlencoded", "name=Ann&age=30");
		assertEquals("Ann is 30", resp.body());
		assertEquals("Ann", resp.header("X-Person"));
	}

	@Test
	public void fillsPrimitiveArrayProperty() throws Exception {
		Resp resp = server.post("/ex/person", "application/x-www-form-urlencoded", "name=Ann&scores=1&scores=2");
		assertEquals("[1, 2]", resp.header("X-Scores"));
	}

	@Test
	public void refusesMethodNotMapped() throws Exception {
		// GET on a POST-only mapping is not found: the dispatcher passes it on to the container
		assertEquals(404, server.get("/ex/person?name=Ann").code);
		// a mapping marked remoteCanRequest = false is not served to a direct request
		assertEquals(404, server.get("/ex/inner").code);
	}

	@Test
	public void listsServicesAtPrefixRoot() throws Exception {
		String page = server.get("/ex/").body();
		assertTrue(page, page.contains("Available Services"));
		assertTrue(page, page.contains("/app/ex/hello"));
		assertTrue(page, page.contains("/app/ex/user/{id}"));
	}

	@Test
	public void exceptionReachesDoWithException() throws Exception {
		assertEquals("java.lang.IllegalStateException: boom", server.get("/ex/fail").body());
	}
}
