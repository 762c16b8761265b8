/*
 * Handles selector events for SocketProxy. Each accepted socket is wrapped in a SocketProxyChnl
 * with no interest ops, and its peer connection is created at once. Reads and writes are passed on
 * only for SocketProxyChnl attachments. When a target connection completes, the peer link is set
 * again and interest ops are re-applied on that channel.
 */
package com.syvalor.nio;

import com.syvalor.nio.channel.SocketProxyChnl;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class SocketProxyHandler extends NIOServerHandler {
	public SocketProxyHandler(NIOServer socketProxy) {
		super(socketProxy);
	}

	public SocketProxyChnl afterRegisterClient(SocketProxyChnl chnl,
			NIOSelectorMgr selMgr) {
		return chnl.createPeer();
	}

	@Override
	protected NIOTcpChannel registerClientImpl(SocketChannel clientChnl,
			NIOSelectorMgr selMgr) {
		SocketProxyChnl chnl = new SocketProxyChnl(clientChnl,
				(SocketProxy) this.server, selMgr, 0, false);
		// If createPeer returns null, registration reports null instead of the channel.
		if (this.afterRegisterClient(chnl, selMgr) != null) {
			return chnl;
		}
		return null;
	}

	/*
	 * receive channel-trigger
	 */
	@Override
	public void doRead(SelectionKey selKey) {
		Object att = selKey.attachment();
		if (att instanceof SocketProxyChnl) {
			super.doRead(selKey);
		} else {
			throw new IllegalArgumentException("unsupported class:"
					+ att.getClass());
		}
	}

	@Override
	public void doWrite(SelectionKey selKey) {
		Object att = selKey.attachment();
		if (att instanceof SocketProxyChnl) {
			super.doWrite(selKey);
		} else {
			throw new IllegalArgumentException("unsupported class:"
					+ att.getClass());
		}
	}

	@Override
	protected void afterConnect(boolean connected, NIOTcpChannel chnl) {
		// A failed connect does nothing here.
		if (connected) {
			// connected to the proxyed server; restore the interest ops
			SocketProxyChnl spc = (SocketProxyChnl) chnl;
			spc.setPeer(spc.getPeer());

			spc.selKeyInterestOps();
		}
	}
}
