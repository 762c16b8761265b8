package com.syvalor.bean;

/**
 * onAfter also runs after onException, with retValue null, when the intercepted method throws.
 */
public interface AopCallback
{
	/**
	 * 前置回调方法,在原对象执行该方法前调用
	 * 
	 * @param aopContext
	 *            该方法的aop整个范围内全局上下文
	 */
	void onBefore(AopContext aopContext);

	/**
	 * 后置回调方法,在原对象方法最终结束后调用
	 * 
	 * @param aopContext
	 *            该方法的aop整个范围内全局上下文
	 * @param retValue
	 *            该方法最终返回值
	 */
	void onAfter(AopContext aopContext, Object retValue);

	/**
	 * 异常回调方法,在原对象方法抛出异常时调用
	 * 
	 * @param aopContext
	 *            该方法的aop整个范围内全局上下文
	 * @param e
	 *            原生异常
	 */
	void onException(AopContext aopContext, Throwable e);
}
