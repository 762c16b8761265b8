package com.syvalor.tunnel;

import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.tunnel.channel.RevMediatorChnl;
import com.syvalor.tunnel.channel.RevMediatorCtlChnl;
import com.syvalor.tunnel.cmd.TunnelCtlChnlCmd;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/*
 * mediator的select事件处理:控制通道与数据通道在这里处理,转为代理通道后交给reqHandler
 * */
public class ReverseMediatorHandler extends NIOSelectHandler {
	protected final NIOSelectHandler reqHandler;
	protected final RevMediatorCtl revMediatorCtl;
	private volatile RevMediatorCtlChnl ctlChannel;

	/*
	 * 在selector线程上连接代理端,建立控制通道
	 * */
	public class CreateCtlChannelWork implements Runnable {
		NIOSelectorMgr selMgr;

		public CreateCtlChannelWork(NIOSelectorMgr selMgr) {
			this.selMgr = selMgr;
		}

		public void run() {
			SocketChannel sc;
			try {
				sc = revMediatorCtl.connectProxyServer();
			} catch (Exception e) {
				AbstractLogger.errorMsg(server.getLogger(), "connectProxyServer error", e);
				return;
			}
			new RevMediatorCtlChnl(sc, server, selMgr, SelectionKey.OP_CONNECT);
		}
	}

	/*
	 * 非阻塞地连接代理端: connect may return before the connection is made, and the caller completes
	 * it with finishConnect. The channel is closed when the setup fails.
	 * */
	public static SocketChannel connectProxyServer(String proxyIp, int proxyPort) throws IOException {
		SocketAddress sa = new InetSocketAddress(proxyIp, proxyPort);
		SocketChannel sc = SocketChannel.open();
		boolean connected = false;
		try {
			sc.socket().setTcpNoDelay(true);
			sc.configureBlocking(false);
			sc.connect(sa);
			connected = true;
		} finally {
			if (!connected) {
				try {
					sc.close();
				} catch (IOException e) {
					// ignore, the original exception is propagated
				}
			}
		}
		return sc;
	}

	public ReverseMediatorHandler(NIOSelectorsServer server, NIOSelectHandler reqHandler,
			RevMediatorCtl revMediatorCtl) {
		super(server);
		this.reqHandler = reqHandler;
		this.revMediatorCtl = revMediatorCtl;
	}

	private boolean isOwnChnl(SelectionKey selKey) {
		Object att = selKey.attachment();
		return att instanceof RevMediatorCtlChnl || att instanceof RevMediatorChnl;
	}

	public void doRead(SelectionKey selKey) {
		if (isOwnChnl(selKey)) {
			super.doRead(selKey);
		} else {
			reqHandler.doRead(selKey);
		}
	}

	public void doWrite(SelectionKey selKey) {
		if (isOwnChnl(selKey)) {
			super.doWrite(selKey);
		} else {
			reqHandler.doWrite(selKey);
		}
	}

	public void doConnect(SelectionKey selKey) {
		if (isOwnChnl(selKey)) {
			super.doConnect(selKey);
		} else {
			reqHandler.doConnect(selKey);
		}
	}

	protected void afterConnect(boolean connected, NIOTcpChannel chnl) {
		if (chnl instanceof RevMediatorCtlChnl) {
			// 连接失败时通道已关闭,onCtlChnlClose会重建控制通道
			if (connected) {
				RevMediatorCtlChnl ctlChnl = (RevMediatorCtlChnl) chnl;
				setCtlChannel(ctlChnl);
				ctlChnl.pushCmd(new TunnelCtlChnlCmd());
			}
		} else if (chnl instanceof RevMediatorChnl) {
			RevMediatorChnl mChnl = (RevMediatorChnl) chnl;
			if (connected) {
				// 发送数据通道的头信息
				mChnl.getSelKey().interestOps(SelectionKey.OP_WRITE);
			} else {
				mChnl.getResultObj().setResult("FAIL");
				mChnl.sendCmdResultInfo();
			}
		}
	}

	/*
	 * 控制通道关闭后:放开持有的控制通道(持有的不是关闭的那条时也关闭它),
	 * 在selMgr上排队重建,newCtlChnlInterval作为其等待时间
	 * */
	public void rebuildCtlChannel(RevMediatorCtlChnl closedChnl, NIOSelectorMgr selMgr, int newCtlChnlInterval) {
		RevMediatorCtlChnl ctlChnlTmp = ctlChannel;
		if (ctlChnlTmp != null) {
			ctlChannel = null;
			if (ctlChnlTmp != closedChnl) {
				AbstractLogger logger = server.getLogger();
				if (logger != null) {
					logger.warn("CtrlChannel[to be close](" + closedChnl.getSocketString()
							+ ") is not CtrlChannel[holding](" + ctlChnlTmp.getSocketString() + ")");
				}
				ctlChnlTmp.close("another CtrlChannel closing...,to rebuild ctrl channel");
			}
		}
		// 重新建立控制通道
		selMgr.addWork(new CreateCtlChannelWork(selMgr));
		selMgr.setWaitTime(newCtlChnlInterval);
	}

	public RevMediatorCtlChnl getCtlChannel() {
		return ctlChannel;
	}

	public void setCtlChannel(RevMediatorCtlChnl ctlChannel) {
		this.ctlChannel = ctlChannel;
	}
}
