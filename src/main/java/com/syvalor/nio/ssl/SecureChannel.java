package com.syvalor.nio.ssl;

import java.io.IOException;
import java.nio.channels.Channel;

/**
 * 支持SSL的Channel需要实现本接口，以便和可适配的Channel交互（参见AdaptableChannel接口）。
 * 
 */
public interface SecureChannel extends Channel
{

	/**
	 * 判断该Channel是否已经通过了SSL Handshake 阶段。
	 */
	boolean finished();

	/**
	 * 返回经过SSL加密处理过的应用数据到网络上，加密后的byte数量
	 */
	int encrypted();

	/**
	 * 返回从网络中获取的数据[SSL协议]，经过SSL解密处理后真实应用程序数据的字节数。
	 */
	int decrypted();

	/**
	 * 处理SSL Handshake.
	 **/
	int handshake(int oldValidOps) throws IOException;

	/**
	 * 关闭SSL连接.
	 **/
	boolean shutdown() throws IOException;

	/**
	 * 刷新输出的数据.
	 **/
	void flush() throws IOException;
}
