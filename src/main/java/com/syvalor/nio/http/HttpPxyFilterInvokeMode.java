package com.syvalor.nio.http;

/**
 * HttpProxyFilter调用方式
 */
public enum HttpPxyFilterInvokeMode {
	/** 同步执行 */
	MODE_SYNC,
	/** 异步执行 */
	MODE_ASYNC,
	/** 异步执行,等待全部执行完毕 */
	MODE_WAIT_ASYNC
}
