package com.syvalor.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpUtilTest {
    private HttpServer server;
    private String base;
    private volatile String lastContentType;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastContentType = ex.getRequestHeaders().getFirst("Content-Type");
            String path = ex.getRequestURI().getPath();
            if (path.equals("/ws")) {
                String word = body.replaceAll(".*<word>(.*)</word>.*", "$1");
                String reply = word.equals("fail")
                        ? "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>bad word</faultstring></soap:Fault>"
                        : "<TranslateResponse xmlns=\"urn:t\"><result>" + word.toUpperCase() + "</result></TranslateResponse>";
                send(ex, 200, "text/xml; charset=UTF-8",
                        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                                + reply + "</soap:Body></soap:Envelope>");
            } else if (path.equals("/wsPretty")) {
                String reply = body.contains("fail") ? "<soap:Fault><faultstring>bad word</faultstring></soap:Fault>"
                        : "<TranslateResponse xmlns=\"urn:t\"><result>OK</result></TranslateResponse>";
                send(ex, 200, "text/xml; charset=UTF-8",
                        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n  <soap:Header>"
                                + "<h:Id xmlns:h=\"urn:h\">7</h:Id></soap:Header>\n  <soap:Body>\n    " + reply
                                + "\n  </soap:Body>\n</soap:Envelope>");
            } else if (path.equals("/created")) {
                send(ex, 201, "text/plain; charset=\"UTF-8\"; format=flowed", "made \u4e2d");
            } else if (path.equals("/missing")) {
                send(ex, 404, "text/plain", "no such page");
            } else {
                send(ex, 200, "text/plain; charset=UTF-8", ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void getPostAndWebService() {
        assertEquals("GET /page?a=1 ", HttpUtil.getHttpContent(base + "/page?a=1"));

        Map<String, Object> form = new LinkedHashMap<String, Object>();
        form.put("name", "tom & jerry");
        form.put("tag", new String[] { "x", "\u4e2d" });
        HttpUtil.HttpReqObj req = new HttpUtil.HttpReqObj();
        req.url = base + "/form";
        req.reqBody = HttpUtil.getFormUrlEncodeStr(form, "UTF-8");
        req.reqCharEncode = "UTF-8";
        assertEquals("POST /form name=tom+%26+jerry&tag=x&tag=%E4%B8%AD", HttpUtil.getHttpContent(req));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", lastContentType);

        try {
            HttpUtil.getHttpContent(base + "/missing");
            fail("an error status must fail");
        } catch (RuntimeException e) {
            // the code turns it into a RuntimeException
        }

        Node node = HttpUtil.callWebService(base + "/ws", "<Translate xmlns=\"urn:t\"><word>girl</word></Translate>");
        assertEquals("TranslateResponse", node.getLocalName());
        assertEquals("GIRL", ((Element) node).getElementsByTagName("result").item(0).getTextContent());
        assertTrue(lastContentType.startsWith("text/xml"));
        try {
            HttpUtil.callWebService(base + "/ws", "<Translate><word>fail</word></Translate>");
            fail("a SOAP fault must be thrown");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("bad word"));
        }
    }

    @Test
    public void createdReplyAndIndentedSoapReply() {
        HttpUtil.HttpReqObj req = new HttpUtil.HttpReqObj();
        req.url = base + "/created";
        req.reqBody = "name=tom";
        assertEquals("made \u4e2d", HttpUtil.getHttpContent(req));

        Node node = HttpUtil.callWebService(base + "/wsPretty", "<Translate xmlns=\"urn:t\"><word>girl</word></Translate>");
        assertEquals("TranslateResponse", node.getLocalName());
        try {
            HttpUtil.callWebService(base + "/wsPretty", "<Translate><word>fail</word></Translate>");
            fail("a SOAP fault must be thrown");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("bad word"));
        }
    }
}
