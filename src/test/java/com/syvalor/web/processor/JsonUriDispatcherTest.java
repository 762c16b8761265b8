package com.syvalor.web.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.web.WebTestServer;
import com.syvalor.web.WebTestServer.Resp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JsonUriDispatcher and JsonReqToMethod: JSON body to @JsonToBean, result written by JsonRender.
 */
public class JsonUriDispatcherTest {
	private static WebTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		JsonUriDispatcher disp = new JsonUriDispatcher();
		disp.setUriPrefix("/json");
		disp.setActionScanPkgCfgRes("com/syvalor/web/example/json.pkgs");
		server = WebTestServer.startWith(disp);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void jsonBodyToBeanAndJsonResult() throws Exception {
		Resp resp = server.post("/json/sum", "application/json", "{\"a\":2,\"b\":3,\"label\":\"x\\\"y\"}");
		assertEquals("{\"label\":\"x\\\"y\",\"sum\":5}", resp.body());
		assertTrue(resp.header("Content-Type"), resp.header("Content-Type").startsWith("application/json"));
	}

	@Test
	public void reqToMethodDispatchesByMethod() throws Exception {
		String body = server.post("/json/calc?op=swap", "application/json", "{\"a\":1,\"b\":9}").body();
		assertTrue(body, body.contains("\"a\":9") && body.contains("\"b\":1"));
		// a @JsonToBean key takes its type from the JsonToBeanTypeInfo
		body = server.post("/json/calc?op=total", "application/json", "[{\"a\":1,\"b\":2},{\"a\":3,\"b\":4}]").body();
		assertTrue(body, body.contains("\"a\":4") && body.contains("\"b\":6"));
	}

	@Test
	public void badJsonGetsFailedResponse() throws Exception {
		String body = server.post("/json/sum", "application/json", "{a:").body();
		assertTrue(body, body.startsWith("{\"success\":false,\"msg\":"));
	}
}
