/*
 * Callback interface that receives decoded codec objects from a channel, with separate methods for
 * asynchronous and synchronous delivery.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.SessionEvent;

import java.net.InetSocketAddress;

public interface CodecSessionEvent extends SessionEvent{

	// asynchronous reception codec object
	public void onRecvCodecObjAsync(InetSocketAddress remoteAddr, CodecObject receiveObj, CodecChannel sktChnl);

	public void onRecvCodecObjSync(InetSocketAddress remoteAddr, CodecObject receiveObj, CodecChannel sktChnl);
}
