package com.syvalor.web;

/**
 * Http调用方法
 */
public enum HttpReqMethod {
	GET, HEAD, POST, PUT, PATCH, DELETE, 
	OPTIONS,
	TRACE;
	
	/**
	 * 判断方法名是否相关
	 * @param method
	 * @return
	 */
	public boolean matches(String method){
		return this.name().equals(method);
	}
}
