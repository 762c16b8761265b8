package com.syvalor.bean;

import static org.junit.Assert.*;

import com.syvalor.bean.sample.Client;
import com.syvalor.bean.sample.Counter;
import com.syvalor.bean.sample.CountingAop;
import com.syvalor.bean.sample.Greeter;
import com.syvalor.bean.sample.TransBean;
import com.syvalor.bean.annotation.LogBeanInvoke;
import com.syvalor.dboperate.DBOper;
import com.syvalor.util.obj.ObjFactory;

import com.syvalor.util.log.Log4jLogger;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class BeanContainerTest {

	private static Object field(Object obj, String name) throws Exception {
		Class<?> cls = obj.getClass();
		while (cls != null) {
			try {
				Field f = cls.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(obj);
			} catch (NoSuchFieldException e) {
				cls = cls.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	@Test
	public void scanInjectLookupAndProxies() throws Exception {
		BeanContainer bc = new BeanContainer(null, false);
		bc.scanPkg("com.syvalor.bean.sample", false);
		bc.setAutoInstField();

		// an interface bean is a JDK proxy, a class bean a cglib one
		Greeter greeter = bc.getBeanByType(Greeter.class);
		assertTrue(Proxy.isProxyClass(greeter.getClass()));
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(Log4jLogger.class).addAppender(appender);
		try {
			assertEquals("hello x", greeter.greet("x"));
		} finally {
			Logger.getLogger(Log4jLogger.class).removeAppender(appender);
		}
		// @LogBeanInvoke logged the call with its message, arguments and result
		assertTrue(log.toString(), log.toString().contains("greeting") && log.toString().contains("Return Value[hello x]"));
		Counter counter = bc.getBeanByNameAsType("counter", Counter.class);
		assertTrue(AopUtil.isCglibProxy(counter.getClass()));
		int before = CountingAop.before;
		assertEquals(1, counter.increment());
		assertEquals(before + 1, CountingAop.before);
		assertEquals(CountingAop.before, CountingAop.after);

		Client client = (Client) bc.getBeanByName("client");
		assertSame(greeter, field(client, "greeter"));
		assertSame(counter, field(client, "counter"));
		assertSame(greeter, field(client, "greeterByType"));
		assertSame(greeter, bc.getBeanByAssignType(Greeter.class));
		assertNull(bc.getBeanByName("nothing"));
		try {
			bc.getBeanByNameAsType("counter", Greeter.class);
			fail("wrong type");
		} catch (ClassCastException e) {
		}

		// a child container sees the parent's beans; putBean injects the new bean
		BeanContainer child = new BeanContainer(null, true);
		child.setParentBeanContainer(bc);
		assertSame(counter, child.getBeanByName("counter"));
		child.putBean("client2", Client.class, false);
		assertSame(greeter, field(child.getBeanByName("client2"), "greeter"));
	}

	public static class TwoInterfaceGreeter implements Greeter, Runnable {
		@LogBeanInvoke(message = "greeting")
		public String greet(String name) {
			return name;
		}

		public void run() {
		}
	}

	@Test
	public void assignTypeFindsProxiedBeanWithTwoInterfaces() {
		BeanContainer bc = new BeanContainer(null, false);
		bc.putBean("twoInterfaceGreeter", TwoInterfaceGreeter.class, false);
		assertSame(bc.getBeanByName("twoInterfaceGreeter"), bc.getBeanByAssignType(Greeter.class));
	}

	@Test
	public void dbOperTransCommitsOrRollsBack() {
		DBOper oper = (DBOper) ObjFactory.getInstance().getObjectByKey("DBOper");
		oper.executeSQL("DROP TABLE IF EXISTS T_BEAN_TX");
		oper.executeSQL("CREATE TABLE T_BEAN_TX(ID INT PRIMARY KEY)");
		BeanContainer bc = new BeanContainer(null, false);
		bc.putBean("transBean", TransBean.class, false);
		TransBean bean = (TransBean) bc.getBeanByName("transBean");
		try {
			bean.insertTwo(true);
			fail("must throw");
		} catch (IllegalStateException e) {
		}
		assertEquals("0", oper.getFirstValueFromQuery("SELECT COUNT(*) FROM T_BEAN_TX", false, null));
		bean.insertTwo(false);
		assertEquals("2", oper.getFirstValueFromQuery("SELECT COUNT(*) FROM T_BEAN_TX", false, null));
	}
}
