/*
 * Holds one client's forwarding state: its address, a bounded queue of datagrams waiting to go to
 * the proxied address, and the channel that sends them and receives the replies.
 */
package com.syvalor.nio.udp;

import com.syvalor.nio.NIOSelectorMgr;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.LinkedBlockingQueue;

public class UdpForwardBuffer {
	/**
	 * 接收写对象输出的掌控者
	 */
	final InetSocketAddress inSktAddr;
	LinkedBlockingQueue<byte[]> inDataQueue; 
	
	NIOUdpForwardedChnl peerChannel;

	public UdpForwardBuffer(InetSocketAddress inSktAddr, UdpForward udpForward) {
		this.inSktAddr = inSktAddr;
		instancePeerChannel(inSktAddr, udpForward);
		this.inDataQueue = new LinkedBlockingQueue<byte[]>(udpForward.forwardBufferCnt);
	}

	private void instancePeerChannel(InetSocketAddress inSktAddr, UdpForward udpForward) {
		try {
			DatagramChannel udpChnl = DatagramChannel.open();
			udpChnl.configureBlocking(false);
			// A fresh ephemeral port per client lets replies arriving on this channel be matched
			// back to inSktAddr.
			udpChnl.socket().bind(null);//绑定任意本地端口
			NIOSelectorMgr selMgr = udpForward.getNextSelectorMgr();
			peerChannel = new NIOUdpForwardedChnl(udpChnl, udpForward, selMgr, this, 0);
			// Registration happens here, inside the constructor; an existing entry for the same
			// address makes creation fail.
			if(udpForward.forwardBufferMap.put(inSktAddr, this) != null)
				throw new RuntimeException("create ForwardBuffer["+inSktAddr+"],but already exists!");
		} catch (Exception e) {
			if(peerChannel != null) {
				peerChannel.close(e.toString());
				peerChannel = null;
			}
			throw new RuntimeException("instancePeerChannel error", e);
		}
	}

	public void pushInData(byte[] byteArr) {
		// offer does not block: once forwardBufferCnt datagrams are queued, a new one is dropped.
		inDataQueue.offer(byteArr);
	}
}
