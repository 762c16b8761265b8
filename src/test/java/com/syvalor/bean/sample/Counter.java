package com.syvalor.bean.sample;

import com.syvalor.bean.annotation.BeanInfo;
import com.syvalor.bean.annotation.DynProxy;

/** No interface: proxied by cglib. */
@BeanInfo(name = "counter")
public class Counter {
	private int count;

	@DynProxy(aopBiz = CountingAop.class)
	public int increment() {
		return ++count;
	}
}
