/*
 * Builds a cglib subclass of the target's class whose interceptor wraps the methods listed in the
 * MethodProxyInfo entries with their callback chains and passes every other method straight to the
 * superclass code. The proxy is a separate instance made by enhancer.create(), and invokeSuper
 * runs each call on that proxy, while AopContext reports the original object.
 */
package com.syvalor.bean;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class AopCglibProxy
{
	public static boolean isProxyClass(Class<?> cls)
	{
		return Enhancer.isEnhanced(cls);
	}

	public static Object newProxyInstance(final Object object, final AopUtil.MethodProxyInfo[] mthdPxyList)
	{
		Enhancer enhancer = new Enhancer();
		// create() needs a constructor with no arguments on this class, because it builds a fresh
		// subclass instance rather than wrapping the existing one.
		enhancer.setSuperclass(object.getClass());

		MethodInterceptor mi = new MethodInterceptor()
		{
			@Override
			public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy)
					throws Throwable
			{
				// Linear scan; the first entry whose method matches by name and parameter types
				// wins.
				for (int i = 0; i < mthdPxyList.length; i++)
				{
					AopUtil.MethodProxyInfo mpi = mthdPxyList[i];
					if (AopUtil.isSameMethod(mpi.method, method))
					{
						AopContext aopContext = new AopContext(object, mpi.method, method, args);
						mpi.onBeforeCallback(aopContext);
						Object retValue = null;
						try
						{
							// 使用proxy.invokeSuper而非proxy.invoke:在cglib生成的代理对象上调用invoke会不断重复调用intercept方法而进入死循环
							retValue = proxy.invokeSuper(obj, args);
						}
						catch (Throwable e)
						{
							mpi.onExceptionCallback(aopContext, e);
							throw e;
						}
						finally
						{
							// Runs on success and on failure; after an exception, retValue is
							// still null and onAfter runs after onException.
							mpi.onAfterCallback(aopContext, retValue);
						}
						return retValue;
					}

				}
				return proxy.invokeSuper(obj, args);
			}
		};
		enhancer.setCallback(mi);
		return enhancer.create();
	}

}
