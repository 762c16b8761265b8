/*
 * Builds a JDK dynamic proxy around a target object so that calls through its interfaces go to
 * DBInvkHandler, which wraps each call in a transaction for the configured database id. The
 * handler reads the target, the database id and the parsed no-transaction method names back from
 * this factory on every call, so the setters should be called before the proxy is used.
 */
package com.syvalor.dboperate.bind;

import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.FactoryObj;

import java.lang.reflect.Proxy;

public class DBProxyFactory  implements FactoryObj {
	
	private String dbId;
	private AbstractLogger logger;
	private Object target;//实现接口类的对象 --交易方法类所在的对象
	private String noTransMethod;//不需要提交或回滚的交易方法
	String[] noTransMthds;
	public Object getObject() {
		if (target==null) throw new IllegalArgumentException("target mustn't null!");
		Class[] intfClses = target.getClass().getInterfaces();
		// getInterfaces returns only the interfaces declared directly on the target's own class,
		// so a class that gets its interfaces only from a superclass is rejected here.
		if (intfClses==null || intfClses.length==0) 
			throw new RuntimeException("target must implements a interface!!");
		DBInvkHandler handler = new DBInvkHandler(this,logger);
		return Proxy.newProxyInstance(
					target.getClass().getClassLoader(), 
					intfClses, handler
				);
	}
	public Class<?> getObjectType() {
		return target!=null?target.getClass():null;
	}
	public Object getTarget() {
		return target;
	}
	public void setTarget(Object target) {
		this.target = target;
	}
	
	public String getNoTransMethod() {
		return noTransMethod;
	}
	public void setNoTransMethod(String noTransMethod) {
		this.noTransMethod = noTransMethod;
		// Names are split on commas without trimming, so "a, b" stores " b", and b would still get
		// a transaction; a null argument throws here.
		this.noTransMthds = noTransMethod.split(","); 
	}
	public AbstractLogger getLogger() {
		return logger;
	}
	public void setLogger(AbstractLogger logger) {
		this.logger = logger;
	}
	public String getDbId() {
		return dbId;
	}
	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
}
