package com.syvalor.bean.sample;

import com.syvalor.bean.AopCallback;
import com.syvalor.bean.AopContext;

public class CountingAop implements AopCallback {
	public static int before;
	public static int after;

	public void onBefore(AopContext aopContext) {
		before++;
	}

	public void onAfter(AopContext aopContext, Object retValue) {
		after++;
	}

	public void onException(AopContext aopContext, Throwable e) {
	}
}
