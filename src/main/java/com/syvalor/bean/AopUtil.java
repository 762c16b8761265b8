/*
 * Builds a dynamic proxy around an object so that each method listed in a MethodProxyInfo entry
 * runs inside that entry's AopCallback chain. A JDK interface proxy is used only if the object's
 * class declares interfaces, every listed method exists on one of them, and no method is marked
 * forceTargetClass through DynProxy or DBOperTrans. Otherwise the cglib subclass proxy from
 * AopCglibProxy is used, and a RuntimeException is thrown if cglib cannot be loaded. Methods are
 * matched by name and exact parameter types, so an interface method matches the implementing
 * method.
 */
package com.syvalor.bean;

import com.syvalor.bean.annotation.DBOperTrans;
import com.syvalor.bean.annotation.DynProxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AopUtil
{
	/**
	 * The fields are package-private and set by code in this package; the order of aopBiz decides
	 * the order in which callbacks run.
	 */
	public static class MethodProxyInfo
	{
		Method       method;
		AopCallback[] aopBiz;

		public void onBeforeCallback(AopContext context)
		{
			for (int i = 0; i < this.aopBiz.length; i++)
			{
				this.aopBiz[i].onBefore(context);
			}
		}

		public void onAfterCallback(AopContext context, Object retValue)
		{
			// Reverse order nests the chain: with callbacks A and B, the sequence is A.before,
			// B.before, call, B.after, A.after.
			for (int i = this.aopBiz.length - 1; i >= 0; i--)
			{
				this.aopBiz[i].onAfter(context, retValue);
			}
		}

		public void onExceptionCallback(AopContext context, Throwable e)
		{
			// Exception callbacks run in forward order, unlike onAfter.
			for (int i = 0; i < this.aopBiz.length; i++)
			{
				this.aopBiz[i].onException(context, e);
			}
		}
	}

	private AopUtil()
	{
	}

	/**
	 * Null until the first hasCglib call, then holds the cached result of the class lookup.
	 */
	private static Boolean cglibExist = null;

	public static boolean hasCglib()
	{
		if (cglibExist == null)
		{
			String clsName = "net.sf.cglib.proxy.Enhancer";
			try
			{
				// Uses the thread's context class loader; only ClassNotFoundException counts as
				// cglib being absent.
				Thread.currentThread().getContextClassLoader().loadClass(clsName);
				cglibExist = Boolean.TRUE;
			}
			catch (ClassNotFoundException e)
			{
				cglibExist = Boolean.FALSE;
			}
		}

		return cglibExist;
	}

	public static boolean isProxy(Class<?> cls)
	{
		return isJdkProxy(cls) || isCglibProxy(cls);
	}

	public static boolean isJdkProxy(Class<?> cls)
	{
		return Proxy.isProxyClass(cls);
	}

	public static boolean isCglibProxy(Class<?> cls)
	{
		if (AopUtil.hasCglib())
		{
			return AopCglibProxy.isProxyClass(cls);
		}
		return false;
	}

	/**
	 * Method.equals also compares the declaring class, so an interface method and its
	 * implementation differ; the fallback compares name and parameter types only and ignores
	 * return type, e.g. Runnable.run matches MyTask.run.
	 */
	static boolean isSameMethod(Method method1, Method method2)
	{
		if (method1.equals(method2))
		{
			return true;
		}
		else
		{
			if (method1.getName().equals(method2.getName()))
			{
				Class<?>[] params1 = method1.getParameterTypes();
				Class<?>[] params2 = method2.getParameterTypes();
				if (params1.length == params2.length)
				{
					for (int i = 0; i < params1.length; i++)
					{
						// Compares Class objects by identity, with no widening or boxing, so int
						// and Integer parameters do not match.
						if (params1[i] != params2[i])
						{
							return false;
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	private static Object newProxyInstanceByJdk(final Object object, final MethodProxyInfo[] mthdPxyList)
	{
		// getInterfaces returns only interfaces declared directly on the runtime class, and the
		// proxy implements exactly those.
		Class<?>[] interfaceArr = object.getClass().getInterfaces();

		InvocationHandler invHandler = new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				for (int i = 0; i < mthdPxyList.length; i++)
				{
					MethodProxyInfo mpi = mthdPxyList[i];
					if (AopUtil.isSameMethod(mpi.method, method))
					{
						AopContext aopContext = new AopContext(object, mpi.method, method, args);
						mpi.onBeforeCallback(aopContext);
						Object retValue = null;
						try
						{
							// Invokes on the original object, not the proxy, so calls the object
							// makes on itself do not go through the callbacks.
							retValue = method.invoke(object, args);
						}
						catch (IllegalArgumentException e)
						{
							mpi.onExceptionCallback(aopContext, e);
							throw e;
						}
						catch (IllegalAccessException e)
						{
							mpi.onExceptionCallback(aopContext, e);
							throw e;
						}
						catch (InvocationTargetException e)
						{
							// Unwraps the reflection wrapper so the callbacks and the caller see
							// the target method's own exception.
							Throwable origE = e.getTargetException();
							mpi.onExceptionCallback(aopContext, origE);
							throw origE;
						}
						finally
						{
							mpi.onAfterCallback(aopContext, retValue);
						}
						return retValue;
					}
				}
				try
				{
					// Unlisted methods, including equals, hashCode and toString routed through the
					// JDK proxy, go straight to the original object.
					return method.invoke(object, args);
				}
				catch (IllegalArgumentException e)
				{
					throw e;
				}
				catch (IllegalAccessException e)
				{
					throw e;
				}
				catch (InvocationTargetException e)
				{
					Throwable origE = e.getTargetException();
					throw origE;
				}
			}
		};
		return Proxy.newProxyInstance(object.getClass().getClassLoader(), interfaceArr, invHandler);
	}

	public static Object newProxyInstance(Object object, MethodProxyInfo[] mthdPxyList)
	{
		Class<?>[] interfaceArr = object.getClass().getInterfaces();
		// Interfaces inherited only from a superclass are not counted here, so such a class takes
		// the cglib path.
		if (interfaceArr == null || interfaceArr.length == 0)
		{
			if (AopUtil.hasCglib())
			{
				return AopCglibProxy.newProxyInstance(object, mthdPxyList);
			}
			else
			{
				throw new RuntimeException(
						new StringBuilder("class[").append(object.getClass())
								.append("] has no interface and cglib not found! can't newProxyInstance!")
								.toString());
			}
		}
		else
		{
			boolean needCglib = false;
			for (int i = 0; i < mthdPxyList.length; i++)
			{
				Method method = mthdPxyList[i].method;
				DynProxy dynProxy = method.getAnnotation(DynProxy.class);
				// The annotation is read from the registered Method, so it must be present on that
				// method for forceTargetClass to take effect.
				if (dynProxy != null && dynProxy.forceTargetClass())
				{
					needCglib = true;
					break;
				}
				DBOperTrans trans = method.getAnnotation(DBOperTrans.class);
				if (trans != null && trans.forceTargetClass())
				{
					needCglib = true;
					break;
				}
				String name = method.getName();
				Class<?>[] paramArr = method.getParameterTypes();
				boolean b = false;
				// getMethod also finds public methods inherited from superinterfaces; an exception
				// means this interface lacks the method.
				for (int j = 0; j < interfaceArr.length; j++)
				{
					try
					{
						interfaceArr[j].getMethod(name, paramArr);
						b = true;
						break;
					}
					catch (Exception e)
					{
						// method not declared by this interface, try the next one
					}
				}
				// A method missing from every interface could not be reached through a JDK proxy,
				// so one such method switches the whole object to cglib.
				if (!b)
				{
					needCglib = true;
					break;
				}
			}
			if (needCglib)
			{
				if (AopUtil.hasCglib())
				{
					return AopCglibProxy.newProxyInstance(object, mthdPxyList);
				}
				else
				{
					throw new RuntimeException(new StringBuilder("class[").append(object.getClass())
							.append("]proxyinstance need cglib but not found! can't newProxyInstance!").toString());
				}
			}
			else
			{
				return AopUtil.newProxyInstanceByJdk(object, mthdPxyList);
			}
		}
	}
}
