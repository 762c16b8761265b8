package com.syvalor.util.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

public class ObjFactoryTest {

	public static class Conn {
		final String url;
		final int port;

		public Conn(String url, int port) {
			this.url = url;
			this.port = port;
		}
	}

	public static class Service {
		final Conn conn;
		private String name;
		int cnt;

		public Service(Conn conn) {
			this.conn = conn;
		}

		public void init(String name, int cnt) {
			this.name = name;
			this.cnt = cnt;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/** The program's way: the default factory, its config file named from the classpath. */
	@Test
	public void objectsFromConfig() {
		ObjFactory factory = ObjFactory.getInstance();
		String oldCfg = factory.getCfgFile() == null ? "/cfg/objFactory.xml" : factory.getCfgFile();
		factory.setCfgFile("/com/syvalor/util/obj/objFactoryTest.xml");
		factory.reloadConfig();
		try {
			check(factory);
		} finally {
			factory.setCfgFile(oldCfg);
			factory.reloadConfig();
		}
	}

	private static void check(ObjFactory factory) {
		Conn conn = (Conn) factory.getObjectByKey("conn");
		assertEquals("jdbc:test", conn.url);
		assertEquals(3306, conn.port);

		Service svc = (Service) factory.getObjectByKey("svc");
		assertSame(conn, svc.conn);
		assertEquals(5, svc.cnt);
		assertEquals("svcA!", svc.getName());
		assertSame(svc, factory.getObjectByKey("svc"));

		// outer's initScript builds inner, whose own initScript runs in between
		assertEquals("in!out", ((Service) factory.getObjectByKey("outer")).getName());
		assertEquals("in!", ((Service) factory.getObjectByKey("inner")).getName());

		assertTrue(factory.getObjectByKey("linked") instanceof ArrayList);
		try {
			factory.getObjectByKey("nokey");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("nokey"));
		}
	}
}
