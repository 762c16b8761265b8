package com.syvalor.nio.ssl;

import java.nio.channels.Channel;

/**
 * 可适配的Channel，可以返回其所适配的Channel对象。
 * 
 */
public interface AdaptableChannel extends Channel
{
	/**
	 * 返回适配的Channel对象，比如SSL的SecureChannel。
	 */
	public Channel getAdapteeChannel();
}
