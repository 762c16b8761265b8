/*
 * Callback receiving one decoded datagram object together with the end point it came from.
 */
package com.syvalor.nio.udp;

import com.syvalor.nio.codec.CodecObject;

public interface UdpEvent {
	/**
	 * 在此接口方法内不可抛出任何异常
	 */
	public void onRecvCodecObj(NIOUdpChannel.UdpEndPoint udpEndPoint,CodecObject codecObj);
}
