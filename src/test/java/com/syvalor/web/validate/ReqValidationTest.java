package com.syvalor.web.validate;

import static org.junit.Assert.assertEquals;

import com.syvalor.web.WebTestServer;
import com.syvalor.web.processor.UriDispatcher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * @ReqValidationInfo with the default validators (required, any + INT(3)) and one from the
 * dispatcher's validator file (zipCode).
 */
public class ReqValidationTest {
	private static WebTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		UriDispatcher disp = new UriDispatcher();
		disp.setUriPrefix("/vali");
		disp.setValidatorRes("/com/syvalor/web/example/validators.json");
		disp.setActionScanPkgCfgRes("com/syvalor/web/example/vali.pkgs");
		server = WebTestServer.startWith(disp);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void validRequestPasses() throws Exception {
		assertEquals("Ann,30,123456", server.get("/vali/register?name=Ann&age=30&zip=123456").body());
	}

	@Test
	public void invalidRequestGetsHint() throws Exception {
		String prefix = ValidateException.class.getName() + ": ";
		assertEquals(prefix + "参数[name]必须有数据", server.get("/vali/register?age=30&zip=123456").body());
		assertEquals(prefix + "参数[age]格式不对，不是有效的Integer",
				server.get("/vali/register?name=Ann&age=x&zip=123456").body());
		assertEquals(prefix + "参数[age]长度超过3", server.get("/vali/register?name=Ann&age=1234&zip=123456").body());
		assertEquals(prefix + "参数[zip]must be 6 digits", server.get("/vali/register?name=Ann&age=1&zip=12").body());
	}
}
