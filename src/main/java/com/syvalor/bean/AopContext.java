/*
 * Carries one intercepted call from onBefore through onException and onAfter: the target object,
 * the registered and actual methods, the arguments, and a data slot the callbacks share. The
 * proxies create a new context for each call, so data never carries over between calls.
 */
package com.syvalor.bean;

import java.lang.reflect.Method;
import java.util.Arrays;

public class AopContext
{
	/**
	 * 原生的被代理对象
	 */
	private Object proxyedObj;
	/**
	 * 代理信息中登记的要拦截的方法
	 */
	private Method origMethod;
	/**
	 * 本次实际被调用的方法
	 */
	private Method method;
	/**
	 * 原生方法输入参数
	 */
	private Object[] argArr;
	/**
	 * 提供给前置方法和后置方法的传递数据,使用者自定义(常用做法:前置方法赋值，后置方法引用)
	 */
	private Object data;

	public AopContext(Object proxyedObj, Method origMethod, Method method, Object[] argArr)
	{
		this.proxyedObj = proxyedObj;
		this.origMethod = origMethod;
		this.method = method;
		this.argArr = argArr;
	}

	public String toString()
	{
		return new StringBuilder("proxyedObj:").append(this.proxyedObj).append(";method:").append(this.method)
				.append(";argArr:").append(Arrays.toString(argArr)).append(";data:").append(this.data)
				.toString();
	}

	public Object getProxyedObj()
	{
		return proxyedObj;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	public Method getMethod()
	{
		return method;
	}

	public Method getOrigMethod()
	{
		return origMethod;
	}

	/**
	 * Returns the same array that is passed to the real call, so arguments replaced in onBefore
	 * reach the target method.
	 */
	public Object[] getArgArr()
	{
		return argArr;
	}

}
