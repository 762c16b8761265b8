package com.syvalor.web.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.web.AbstractSystemFilter;
import com.syvalor.web.WebTestServer;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CacheHttpWrapperProcessor: one instance wraps request and response and logs the request, a
 * second one among the last-processors logs the response once it is written.
 */
public class CacheHttpWrapperProcessorTest {
	private static WebTestServer server;
	private static final StringWriter log = new StringWriter();
	private static WriterAppender appender;

	@BeforeClass
	public static void start() throws Exception {
		appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		server = new WebTestServer(new AbstractSystemFilter() {
			@Override
			protected void initProcessorList() {
				addProcessor(new CacheHttpWrapperProcessor());
				addLastProcessor(new CacheHttpWrapperProcessor(CacheHttpWrapperProcessor.SIGN_NONE,
						CacheHttpWrapperProcessor.SIGN_RESP));
				JsonUriDispatcher disp = new JsonUriDispatcher();
				disp.setUriPrefix("/json");
				disp.setActionScanPkgCfgRes("com/syvalor/web/example/json.pkgs");
				addProcessor(disp);
			}
		}, null).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		Logger.getRootLogger().removeAppender(appender);
	}

	@Test
	public void logsRequestAndResponse() throws Exception {
		String body = server.post("/json/sum", "application/json", "{\"a\":20,\"b\":22,\"label\":\"cached\"}").body();
		// the body read for the log still reaches the controller, and the client gets the response
		assertEquals("{\"label\":\"cached\",\"sum\":42}", body);
		for (int i = 0; i < 100 && !log.toString().contains("ResponseBody"); i++) {
			Thread.sleep(20);
		}
		String text = log.toString();
		assertTrue(text, text.contains("POST /app/json/sum"));
		assertTrue(text, text.contains("{\"a\":20,\"b\":22,\"label\":\"cached\"}"));
		int respAt = text.indexOf("ResponseBody");
		assertTrue(text, respAt > 0 && text.indexOf("\"sum\": 42", respAt) > 0);
	}
}
