package com.syvalor.web.processor;

import static org.junit.Assert.assertTrue;

import com.syvalor.web.WebTestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SOAP services: WSDL, a SOAP 1.1 call and its fault (WsReqToMethod), and the XmlBeans variant
 * (XbeanWsReqToMethod with XbeanWsRender).
 */
public class WsReqToMethodTest {
	private static final String ENV_START = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";
	private static final String ENV_END = "</soapenv:Body></soapenv:Envelope>";
	private static WebTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		UriDispatcher disp = new UriDispatcher();
		disp.setUriPrefix("/ws");
		disp.setActionScanPkgCfgRes("com/syvalor/web/example/ws.pkgs");
		server = WebTestServer.startWith(disp);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void wsdlAndCall() throws Exception {
		String wsdl = server.get("/ws/calc?wsdl").body();
		assertTrue(wsdl, wsdl.contains("<operation name=\"add\">"));
		assertTrue(wsdl, wsdl.contains("<soap:address location=\"" + server.url("/ws/calc") + "\"/>"));
		assertTrue(wsdl, wsdl.contains("http://example.web/calc"));

		String resp = server.post("/ws/calc", "text/xml; charset=UTF-8", ENV_START
				+ "<c:add xmlns:c=\"http://example.web/calc\"><a>2</a><b>40</b></c:add>" + ENV_END).body();
		assertTrue(resp, resp.contains("<addResponse xmlns=\"http://example.web/calc\">"));
		assertTrue(resp, resp.contains("<return><![CDATA[42]]></return>"));
	}

	@Test
	public void badCallGetsFault() throws Exception {
		String resp = server.post("/ws/calc", "text/xml; charset=UTF-8", ENV_START
				+ "<c:add xmlns:c=\"http://example.web/calc\"><a>two</a><b>40</b></c:add>" + ENV_END).body();
		assertTrue(resp, resp.contains("<SOAP-ENV:Fault><faultcode>server</faultcode><faultstring>"));
		assertTrue(resp, resp.contains("NumberFormatException"));
	}

	@Test
	public void xmlBeansDocumentService() throws Exception {
		String ns = "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties";
		String resp = server.post("/ws/props", "text/xml; charset=UTF-8", ENV_START + "<p:Properties xmlns:p=\""
				+ ns + "\"><p:Application>web</p:Application></p:Properties>" + ENV_END).body();
		assertTrue(resp, resp.contains("<SOAP-ENV:Body>"));
		assertTrue(resp, resp.contains("echo web</"));
		assertTrue(resp, resp.contains(ns));
		String wsdl = server.get("/ws/props?wsdl").body();
		assertTrue(wsdl, wsdl.contains("<operation name=\"echo\">"));
	}
}
