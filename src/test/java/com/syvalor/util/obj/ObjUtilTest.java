package com.syvalor.util.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvalor.util.OrderedRepeatedProperties;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ObjUtilTest {

	static class BaseServer {
		private int listenPort;
	}

	static class Server extends BaseServer {
		private String serverName;
		private boolean logAccess;
		private List<String> hosts = new ArrayList<String>();
		private String[] heads;

		public void setServerName(String serverName) {
			this.serverName = "S:" + serverName;
		}

		public void setHost(String host) {
			hosts.add(host);
		}
	}

	@Test
	public void serverArgsReachSettersAndFields() throws Exception {
		Server server = new Server();
		final List<String> unknown = new ArrayList<String>();
		ObjUtil.SetObjPropNotFoundHanlder hanlder = new ObjUtil.SetObjPropNotFoundHanlder() {
			public void setObjProp(String propName, String propValue) {
				unknown.add(propName + "=" + propValue);
			}
		};
		String[] args = { "-DserverName=echo", "-DlistenPort=8080", "-DlogAccess=true", "-Dhost=a",
				"-Dhost=b", "-Dheads=x,y", "-Dother=1", "plain" };
		assertTrue(ObjUtil.setObjPropByStringArr(server, args, hanlder, false, null));
		assertEquals("S:echo", server.serverName);
		assertEquals(8080, ((BaseServer) server).listenPort);
		assertTrue(server.logAccess);
		assertEquals("[a, b]", server.hosts.toString());
		assertEquals("y", server.heads[1]);
		assertEquals("[other=1]", unknown.toString());
		assertFalse(ObjUtil.setObjPropByStringArr(server, new String[] { "plain" }, null, false, null));

		Properties props = new OrderedRepeatedProperties();
		props.load(new StringReader("host=c\nlistenPort=81\nhost=d\n"));
		ObjUtil.setObjPropByMap(server, props, null, false, null);
		assertEquals("[a, b, c, d]", server.hosts.toString());
		assertEquals(81, ((BaseServer) server).listenPort);
		try {
			ObjUtil.setObjPropByStringArr(server, new String[] { "-Dother=1" }, null, true, null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("other"));
		}
	}
}
