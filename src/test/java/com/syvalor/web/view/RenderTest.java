package com.syvalor.web.view;

import static org.junit.Assert.assertEquals;

import com.syvalor.util.loader.ConfigurableClassLoader;
import com.syvalor.web.AbstractSystemFilter;
import com.syvalor.web.WebTestServer;
import com.syvalor.web.processor.UriDispatcher;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The renders: Velocity and FreeMarker templates from a ViewAndMap, a JSP forward run by the
 * dispatcher's own JSP servlet, and static resources of a module class loader.
 */
public class RenderTest {
	private static WebTestServer server;
	private static File moduleDir;

	@BeforeClass
	public static void start() throws Exception {
		moduleDir = Files.createTempDirectory("web-mod").toFile();
		new File(moduleDir, "css").mkdir();
		Files.write(new File(moduleDir, "css/site.css").toPath(), "body{}".getBytes(StandardCharsets.UTF_8));

		server = new WebTestServer(new AbstractSystemFilter() {
			@Override
			protected void initProcessorList() {
				addProcessor(viewDispatcher("/vm", new VelocityRender()));
				addProcessor(viewDispatcher("/ftl", new FreeMarkerRender()));
				addProcessor(viewDispatcher("/jspv", new JspRender()));

				ClassLoader parent = getClass().getClassLoader();
				UriDispatcher jsp = new UriDispatcher(new URLClassLoader(new URL[0], parent), false) {
					@Override
					public String getName() {
						return "jspPages";
					}
				};
				jsp.setSupportJsp(true);
				addProcessor(jsp);

				try {
					UriDispatcher mod = new UriDispatcher(
							new ConfigurableClassLoader(new URL[] { moduleDir.toURI().toURL() }, parent), false) {
						@Override
						public String getName() {
							return "module";
						}
					};
					mod.setUriPrefix("/mod");
					mod.setSupportStaticResource(true);
					addProcessor(mod);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, "src/test/webapp").start();
	}

	private static UriDispatcher viewDispatcher(final String prefix, Render render) {
		UriDispatcher disp = new UriDispatcher() {
			@Override
			public String getName() {
				return prefix;
			}
		};
		disp.setUriPrefix(prefix);
		disp.setRender(render);
		disp.setActionScanPkgCfgRes("com/syvalor/web/example/view.pkgs");
		return disp;
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void velocityTemplate() throws Exception {
		assertEquals("Velocity says hello to Ann.\n",
				server.get("/vm/page?tpl=com/syvalor/web/example/hello.vm&who=Ann").body());
	}

	@Test
	public void freeMarkerTemplate() throws Exception {
		assertEquals("FreeMarker says hello to Bob.\n", server.get("/ftl/page?tpl=hello.ftl&who=Bob").body());
	}

	@Test
	public void jspForward() throws Exception {
		assertEquals("JSP says hello to Cy.", server.get("/jspv/jsp?who=Cy").body().trim());
	}

	@Test
	public void staticResourceFromModule() throws Exception {
		assertEquals("body{}", server.get("/mod/css/site.css").body());
		assertEquals(404, server.get("/mod/css/none.css").code);
	}
}
