/*
 * Decides whether a received response object answers a given request object.
 */
package com.syvalor.nio.codec;

/**
 * 请求-响应匹配器
 *
 */
public interface MsgRespMatcher {
	
	public boolean match(CodecObject requestObj, CodecObject responseObj);

}
