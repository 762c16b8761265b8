package com.syvalor.bean.sample;

import com.syvalor.bean.annotation.BeanInfo;
import com.syvalor.bean.annotation.LogBeanInvoke;

@BeanInfo
public class GreeterImpl implements Greeter {
	@LogBeanInvoke(message = "greeting")
	public String greet(String name) {
		return "hello " + name;
	}
}
