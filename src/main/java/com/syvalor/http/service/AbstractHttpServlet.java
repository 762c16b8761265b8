/*
 * Servlet base that routes each request to one of its own public methods, chosen by the request
 * parameter named method. getMethod maps names to every public method taking exactly
 * (AbstractHttpRequest, AbstractHttpResponse), and handle invokes the match on this object.
 */
package com.syvalor.http.service;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 抽象的Servlet:基于方法映射模式
 * 
 */
public abstract class AbstractHttpServlet implements HttpServletIntf {
	/**
	 * key as 类方法名称
	 * <br>value as Method.
	 */
	protected volatile HashMap<String,Method> methodMap = null;
	
	/**
	 * servlet开始使用
	 */
	public void init(){
		
	}
	/**
	 * servlet终止时
	 */
	public void destroy(){
		
	}
	/**
	 * 分发请求
	 */
	public void handle(AbstractHttpRequest request,
			AbstractHttpResponse response) throws Exception {
		// A missing or empty parameter goes to unspecified, which throws unless overridden; e.g.
		// method=list calls list(request, response). Rejecting the name handle keeps the
		// dispatcher from invoking itself.
		String method = request.getParameter("method");
		if(method==null||"".equals(method)){
			unspecified(request,response);
		}else{
			Method mthd = getMethod(method);
			if(mthd==null||"handle".equals(mthd.getName())){
				throw new RuntimeException("not found function:"+method);
			}
			mthd.invoke(this, request, response);
		}
	}
	/**
	 * 请求中未指定method参数时调用
	 * @param request 请求
	 * @param response 响应
	 */
	protected void unspecified(AbstractHttpRequest request,
			AbstractHttpResponse response) throws Exception{
		throw new RuntimeException("parameter method is null");
	}
	/**
	 * 根据名称获取Servlet子类可执行方法.
	 * @param method 方法名称
	 * @return 可执行方法
	 */
	protected Method getMethod(String method){
		// Double-checked lazy build: the map is filled in a local and only then assigned to the
		// volatile field, so other threads see either null or the finished map.
		if(methodMap==null){
			synchronized(this){
				if(methodMap==null){
					Class<?> cls = this.getClass();
					Method[] mthds = cls.getMethods();
					HashMap<String,Method> methodMapTmp = new HashMap<String,Method>(mthds.length);
					for(int i=0;i<mthds.length;i++){
						Class<?>[] params = mthds[i].getParameterTypes();
						if(params.length==2&&
								params[0]==AbstractHttpRequest.class&&params[1]==AbstractHttpResponse.class){
							methodMapTmp.put(mthds[i].getName(), mthds[i]);
						}
					}
					methodMap = methodMapTmp;
				}
			}
		}
		return methodMap.get(method);
	}
}
