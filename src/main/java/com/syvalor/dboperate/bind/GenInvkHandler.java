/*
 * Forwards each proxied call unchanged, by reflection, to the object held in innerObj, which a
 * subclass may fill with something other than the call target.
 */
package com.syvalor.dboperate.bind;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class GenInvkHandler implements InvocationHandler {
	
	protected Object innerObj;

	GenInvkHandler(Object target) {
		this.innerObj = target;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable {
			return method.invoke(this.innerObj, args);
		}
	
}
