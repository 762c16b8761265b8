/*
 * Defines the TCP-specific base for selector-driven channels, wrapping a SocketChannel held in the
 * inherited selectableChnl field. On construction it casts that field so a wrong channel type
 * fails immediately. The remote address is read lazily and cached. Closing a client-request
 * channel decrements the owning NIOServer's client count and reports the close to its sessionEvent
 * listener. The superclass close always runs afterwards, even if those steps throw.
 */
package com.syvalor.nio;

import com.syvalor.nio.ssl.SSLSocketChannel;
import com.syvalor.util.log.AbstractLogger;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public abstract class NIOTcpChannel extends NIOChannel implements Runnable {
	// close causes
	public static final String SKT_CLOSE_BYSKTPEER = "socket peer close";
	public static final String SKT_CLOSE_BYPROXYPEER = "proxy peer close";
	public static final String SKT_CLOSE_SKTTO = "socket timeout";
	public static final String SKT_CLOSE_KEEPALIVETO = "keepAlive timeout";

	// resolved lazily once the socket is connected
	private InetSocketAddress remoteSktAddr;

	public NIOTcpChannel(SelectionKey selKey, NIOSelectorsServer server,
			NIOSelectorMgr selMgr, Object custArg) {
		super(selKey, server, selMgr, custArg);
	}

	public NIOTcpChannel(SelectableChannel selectableChnl,
			NIOSelectorsServer server, NIOSelectorMgr selMgr, int selectionOp,
			Object custArg) {
		super(selectableChnl, server, selMgr, selectionOp, custArg);
	}

	@Override
	protected void afterConstruction(Object custArg) {
		// fails fast if the underlying channel is not a SocketChannel
		getSktChnl();
	}

	/**
	 * Returns true only when the channel is an SSLSocketChannel reporting a positive decrypted()
	 * count; any plain SocketChannel gives false.
	 */
	public boolean needDirectReadData(){
		if (selectableChnl instanceof SSLSocketChannel) {
			SSLSocketChannel sslSktChnl = (SSLSocketChannel) selectableChnl;
			if (sslSktChnl.decrypted() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Casts the generic server; throws ClassCastException if this channel was built with a server
	 * that is not an NIOServer.
	 */
	public NIOServer getNIOServer() {
		return (NIOServer) server;
	}

	/**
	 * Always true here; closeImpl uses this to decide whether to decrement the client count and
	 * fire onClosed, so an override returning false skips both.
	 */
	public boolean isClientReq() {
		return true;
	}

	public Socket getSocket() {
		return this.getSktChnl().socket();
	}

	/**
	 * The address is cached only once the socket reports connected; before that the method returns
	 * null and tries again on the next call.
	 */
	public InetSocketAddress getRemoteSocketAddress() {
		if (this.remoteSktAddr == null) {
			Socket skt = this.getSocket();
			if (skt.isConnected()) {
				remoteSktAddr = (InetSocketAddress) skt
						.getRemoteSocketAddress();
			}
		}
		return remoteSktAddr;
	}

	@Override
	public String getSocketString() {
		try {
			// String.valueOf turns a null socket into "null"; the catch keeps logging code from
			// failing when the cast or socket lookup throws.
			return String.valueOf(this.getSocket());
		} catch (Throwable e0) {
			return "getSocketString error:" + e0.toString();
		}
	}

	@Override
	protected void closeImpl(String cause) {
		try {
			// The client-count decrement and listener call sit inside try/finally so that
			// super.closeImpl still releases the channel if the cast in getNIOServer or the
			// decrement throws.
			if (isClientReq()) {
				NIOServer nioServer = getNIOServer();
				nioServer.DecReqClientCnt();
				// onClosed fires only while a selection key is present; an exception from the
				// listener is logged and swallowed so closing goes on.
				if (nioServer.sessionEvent != null && this.selKey != null) {
					try {
						nioServer.sessionEvent
								.onClosed(this.getRemoteSocketAddress());
					} catch (Exception e) {
						AbstractLogger logger = this.server.logger;
						if (logger != null) {
							logger.error("sessionEvent.onClose["
									+ this.getSocketString() + "] error:", e);
						}
					}
				}
			}
		} finally {
			super.closeImpl(cause);
		}
	}

	////// Object methods
	@Override
	public void toString(StringBuffer sbf) {
		super.toString(sbf);
		sbf.append(";isClientReq:").append(this.isClientReq());
	}

	@Override
	public String toString() {
		StringBuffer sbf = new StringBuffer();
		this.toString(sbf);
		return sbf.toString();
	}

	@Override
	public void setSelKey(SelectionKey selKey) {
		super.setSelKey(selKey);
	}

	/**
	 * Always false at this level, so a channel of this type never reports itself idle.
	 */
	public boolean isIdel() {
		return false;
	}

	// --get/set-- //
	public SocketChannel getSktChnl() {
		return (SocketChannel) this.selectableChnl;
	}

	@Override
	public boolean isTcpMode() {
		return true;
	}
}
