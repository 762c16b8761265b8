/*
 * In-memory session: each instance gets a random UUID as its id and registers itself in its
 * server's sessionMap on construction. invalidate removes it from there, and the server's expiry
 * task does the same once getIdelMinutes exceeds sessionTimeout. Attributes live in a map created
 * on the first set.
 */
package com.syvalor.http.service;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionContext;

/**
 * 
 * 抽象的http会话,<br>
 * 根据服务器设置时间,超时亦会被清空.<br>
 * 不存在持久化问题,如存入数据Db啊,文件等.
 * 
 */
public class AbstractHttpSession implements HttpSessionIntf {
	/**
	 * session key name
	 */
	public static String SESSION_KEY_NAME = "SESS_ID";
	/**
	 * session 创建时间
	 */
	private long creationTime;
	/**
	 * 上次访问时间
	 */
	long lastAccessedTime;
	/**
	 * session id
	 */
	private String id;
	/**
	 * 所属的服务器对象
	 */
	private AbstractHttpServer server;
	/**
	 * 属性map
	 */
	private Map<String,Object> attrMap;
	
	
	public AbstractHttpSession(AbstractHttpServer server){
		this.server = server;
		this.lastAccessedTime = this.creationTime = System.currentTimeMillis();
		this.id = UUID.randomUUID().toString();
		// Registering here means that creating an instance is enough to make the session reachable
		// through the server's sessionMap under this id.
		this.server.getSessionMap().put(id, this);

	}
	public Object getAttribute(String name) {
		if(attrMap==null){
			return null;
		}else{
			return attrMap.get(name);
		}
	}

	public Enumeration<String> getAttributeNames() {
		return null;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getId() {
		return id;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public int getMaxInactiveInterval() {
		return 0;
	}

	@SuppressWarnings("deprecation")
	public ServletContext getServletContext() {
		return null;
	}

	@SuppressWarnings("deprecation")
	public HttpSessionContext getSessionContext() {
		return null;
	}

	@SuppressWarnings("deprecation")
	public Object getValue(String name) {
		return null;
	}

	@SuppressWarnings("deprecation")
	public String[] getValueNames() {
		return null;
	}

	/**
	 * 清空该session
	 */
	public void invalidate() {
		//清空
		server.getSessionMap().remove(id);
	}

	public boolean isNew() {
		return false;
	}

	@SuppressWarnings("deprecation")
	public void putValue(String name, Object value) {
		
	}

	public void removeAttribute(String name) {
		if(attrMap!=null){
			attrMap.remove(name);
		}
	}

	@SuppressWarnings("deprecation")
	public void removeValue(String name) {		
	}

	/**
	 * Null names are rejected, and a null value removes the attribute instead of storing it, so
	 * getAttribute returns null for both cases.
	 */
	public void setAttribute(String name, Object value) {
		if(name==null){
			throw new IllegalArgumentException("attribute name is null");
		}
		if(value!=null){
			if(attrMap==null){
				attrMap = new HashMap<String,Object>();
			}
			attrMap.put(name, value);
		}else{
			removeAttribute(name);
		}
	}

	public void setMaxInactiveInterval(int interval) {
		
	}

	/**
	 * 获取上次请求后返回的闲置时间:单位:分钟
	 * @return 闲置时间(min)
	 */
	public int getIdelMinutes() {
		// Truncates to whole minutes since lastAccessedTime, so 119,999 ms idle gives 1; the long
		// difference is divided before the int cast.
		long l = System.currentTimeMillis();
		l -= this.lastAccessedTime;
		return (int)(l/(1000*60));
	}
}
