package com.syvalor.web.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.web.AbstractSystemFilter;
import com.syvalor.web.WebTestServer;
import com.syvalor.web.WebTestServer.Resp;
import com.syvalor.web.example.proc.XssRequestWrapper;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The optional request processors an application registers: basic and IP authentication,
 * pre-gzipped resources, the XSS-replacing EncodeRequestWrapper and DES-encoded parameters.
 */
public class RequestProcessorsTest {
	private static WebTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new WebTestServer(new AbstractSystemFilter() {
			@Override
			protected void initProcessorList() {
				addProcessor(new HttpBasicAuthentication() {
					{
						basicAuthenticationPtn = Pattern.compile(".*/secure/.*");
					}

					@Override
					protected boolean validateBasicUserPwd(HttpServletRequest httpReq, String user, String pwd) {
						return "admin".equals(user) && "s3cret".equals(pwd);
					}
				});
				addProcessor(new IpAuthentication() {
					{
						ipAuthenticationPtn = Pattern.compile(".*/internal/.*");
					}

					@Override
					protected boolean validateRemoteAddr(HttpServletRequest httpReq, String remoteAddr) {
						return "10.1.1.1".equals(remoteAddr);
					}
				});
				addProcessor(new GzipResourceChk());
				addProcessor(new AppEncodeReqProcessor());
				UriDispatcher disp = new UriDispatcher();
				disp.setUriPrefix("/proc");
				disp.setDoWithEncodedRequest(true);
				disp.setNewEncodedRequestCls(XssRequestWrapper.class);
				disp.setActionScanPkgCfgRes("com/syvalor/web/example/proc.pkgs");
				addProcessor(disp);
			}
		}, "src/test/webapp").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void basicAuthentication() throws Exception {
		Resp resp = server.get("/proc/secure/data");
		assertEquals(401, resp.code);
		assertEquals("Basic realm=\"SecureRealm\"", resp.header("WWW-Authenticate"));
		String bad = Base64.getEncoder().encodeToString("admin:wrong".getBytes(StandardCharsets.UTF_8));
		assertEquals(401, server.get("/proc/secure/data", "Authorization", "Basic " + bad).code);
		String good = Base64.getEncoder().encodeToString("admin:s3cret".getBytes(StandardCharsets.UTF_8));
		assertEquals("secret data", server.get("/proc/secure/data", "Authorization", "Basic " + good).body());
	}

	@Test
	public void ipAuthentication() throws Exception {
		Resp resp = server.get("/proc/internal/data");
		assertEquals(401, resp.code);
		assertEquals("this ip[127.0.0.1] is forbidden!", resp.body());
	}

	@Test
	public void gzipResource() throws Exception {
		Resp zipped = server.get("/js/app.gz.js", "Accept-Encoding", "gzip");
		assertEquals("gzip", zipped.header("Content-Encoding"));
		byte[] js = new GZIPInputStream(new ByteArrayInputStream(zipped.bytes)).readAllBytes();
		assertEquals("var zipped = 1;\n", new String(js, StandardCharsets.UTF_8));
		// a client without gzip gets the plain resource
		assertEquals("var plain = 1;\n", server.get("/js/app.gz.js", "Accept-Encoding", "identity").body());
	}

	@Test
	public void encodeRequestWrapperReplacesXss() throws Exception {
		assertEquals("\uff1cb\uff1ehi", server.get("/proc/echo?text=%3Cb%3Ehi").body());
	}

	@Test
	public void appEncodedParametersAreDecrypted() throws Exception {
		Resp login = server.get("/proc/login");
		String cookie = login.header("Set-Cookie").split(";")[0];
		String[] keyIv = login.body().split(",");
		String form = "_APP_SALT_NO_=" + encrypt("1_salt", keyIv) + "&name=" + encrypt("Zoe", keyIv);
		assertEquals("order for Zoe",
				server.post("/proc/order", "application/x-www-form-urlencoded", form, "Cookie", cookie).body());

		// without the session that holds the key the request is refused
		Resp refused = server.post("/proc/order", "application/x-www-form-urlencoded", form);
		assertEquals(500, refused.code);
		assertTrue(refused.body(), refused.body().startsWith("系统出错:"));

		// a dispatcher's own AppEncodeRequestWrapper (no AppEncodeReqProcessor) refuses a POST without salt, readable
		UriDispatcher disp = new UriDispatcher();
		disp.setDoWithEncodedRequest(true);
		disp.setActionScanPkgCfgRes("com/syvalor/web/example/proc.pkgs");
		WebTestServer alone = WebTestServer.startWith(disp);
		try {
			refused = alone.post("/echo", "application/x-www-form-urlencoded", "text=hi");
			assertTrue(refused.body(), refused.body().endsWith(": 当前请求参数解析失败（校验值为空）！"));
		} finally {
			alone.stop();
		}
	}

	private static String encrypt(String text, String[] keyIv) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(keyIv[0]), "DES"), new IvParameterSpec(hex(keyIv[1])));
		byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return URLEncoder.encode(Base64.getEncoder().encodeToString(enc), "UTF-8");
	}

	private static byte[] hex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
