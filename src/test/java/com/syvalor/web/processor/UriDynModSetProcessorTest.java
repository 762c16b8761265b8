package com.syvalor.web.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.web.WebTestServer;
import com.syvalor.web.example.dynmod.ModCtrl;
import com.syvalor.web.processor.mgr.UriDynModSetMgrAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dynamic modules: a module of its own jar, configured by a JSON file, serves its URIs through its
 * UriDispatcher; the management module lists it and reloads it after the jar changed.
 */
public class UriDynModSetProcessorTest {
	private static WebTestServer server;
	private static UriDynModSetProcessor processor;
	private static File jar;

	private static void writeJar(String greeting) throws Exception {
		String clsRes = ModCtrl.class.getName().replace('.', '/') + ".class";
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
		jos.putNextEntry(new JarEntry(clsRes));
		InputStream is = ModCtrl.class.getClassLoader().getResourceAsStream(clsRes);
		jos.write(is.readAllBytes());
		is.close();
		jos.putNextEntry(new JarEntry("dynmod/ctrl.pkgs"));
		jos.write(ModCtrl.class.getPackage().getName().getBytes(StandardCharsets.UTF_8));
		jos.putNextEntry(new JarEntry("dynmod/greeting.txt"));
		jos.write(greeting.getBytes(StandardCharsets.UTF_8));
		jos.close();
	}

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("web-dynmod").toFile();
		jar = new File(dir, "mod1.jar");
		writeJar("hello from v1");
		File cfg = new File(dir, "dynmod.json");
		String json = "{\"mod1\":{\"classPaths\":[\"" + jar.getAbsolutePath() + "\"],\"parentFirst\":false,"
				+ "\"uriDispatcherClsName\":\"" + UriDispatcher.class.getName() + "\","
				+ "\"uriDispProps\":[{\"uriPrefix\":\"/m1\",\"actionScanPkgCfgRes\":\"dynmod/ctrl.pkgs\"}]}}";
		Files.write(cfg.toPath(), json.getBytes(StandardCharsets.UTF_8));

		processor = new UriDynModSetProcessor(cfg.getAbsolutePath(), null);
		server = WebTestServer.startWith(processor);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void moduleServesListsAndReloads() throws Exception {
		assertEquals("hello from v1", server.get("/m1/greet").body());

		String list = server.get("/uriDynModSetMgr/listModule").body();
		assertTrue(list, list.contains("mod1 [configed]"));
		assertTrue(list, list.contains(">/m1</a>"));

		UriDynModSetMgrAction mgr = processor.getDefaultMgrModProcessor().getDefaultAction();
		mgr.setOnlyView(false);
		mgr.setEditToken("secret");
		writeJar("hello from v2");
		server.post("/uriDynModSetMgr/reloadModule/mod1", "application/x-www-form-urlencoded", "token=secret");
		assertEquals("hello from v2", server.get("/m1/greet").body());

		// the upload form is multipart: its token field is read from the parsed body
		writeJar("hello from v3");
		byte[] v3 = Files.readAllBytes(jar.toPath());
		writeJar("hello from v2");
		mgr.setAllowUploadMod(true);
		String b = "----modBoundary", part = "--" + b + "\r\nContent-Disposition: form-data; name=";
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		form.write((part + "\"modName\"\r\n\r\nmod1\r\n" + part + "\"modFile\"\r\n\r\nmod1.jar\r\n"
				+ part + "\"token\"\r\n\r\nsecret\r\n" + part + "\"mod1.jar\"; filename=\"mod1.jar\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		form.write(v3);
		form.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		server.send("POST", "/uriDynModSetMgr/uploadModFile", "multipart/form-data; boundary=" + b, form.toByteArray());
		assertArrayEquals(v3, Files.readAllBytes(jar.toPath()));
	}
}
