package com.syvalor.tunnel;

import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOServerHandler;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.SocketProxy;
import com.syvalor.tunnel.channel.RevMediatorLsnChnl;
import com.syvalor.tunnel.channel.ReverseCtlChnl;
import com.syvalor.util.log.AbstractLogger;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/*
 * 代理端监听mediator的连接(控制通道与数据通道),与代理共用selector
 * */
public class RevMediatorLsnr extends SocketProxy {
	protected RevProxyCtl revProxyCtl;
	protected NIOSelectHandler reqHandler;
	protected RevCmdCtl revCmdCtl;

	/*
	 * 接收连接产生RevMediatorLsnChnl,其余通道交给代理的reqHandler
	 * */
	protected static class RevMediatorLsnrHandler extends NIOServerHandler {
		public RevMediatorLsnrHandler(RevMediatorLsnr server) {
			super(server);
		}

		protected NIOTcpChannel registerClientImpl(SocketChannel client, NIOSelectorMgr selMgr) {
			return new RevMediatorLsnChnl(client, server, selMgr, SelectionKey.OP_READ);
		}

		private boolean isOwnChnl(SelectionKey selKey) {
			Object att = selKey.attachment();
			return att instanceof RevMediatorLsnChnl || att instanceof ReverseCtlChnl;
		}

		public void doRead(SelectionKey selKey) {
			if (isOwnChnl(selKey)) {
				super.doRead(selKey);
			} else {
				((RevMediatorLsnr) server).reqHandler.doRead(selKey);
			}
		}

		public void doWrite(SelectionKey selKey) {
			if (isOwnChnl(selKey)) {
				super.doWrite(selKey);
			} else {
				((RevMediatorLsnr) server).reqHandler.doWrite(selKey);
			}
		}

		public void doConnect(SelectionKey selKey) {
			if (isOwnChnl(selKey)) {
				super.doConnect(selKey);
			} else {
				((RevMediatorLsnr) server).reqHandler.doConnect(selKey);
			}
		}
	}

	public RevMediatorLsnr(AbstractLogger logger, RevProxyCtl revProxyCtl, NIOSelectHandler reqHandler) {
		super(logger);
		this.revProxyCtl = revProxyCtl;
		this.reqHandler = reqHandler;
		this.revCmdCtl = new RevCmdCtl();
		// 不与代理的默认端口18080冲突
		this.listenPort = 18090;
		this.adminConsoleOpen = false;
	}

	protected NIOSelectHandler newNIOSelectHandler() {
		return new RevMediatorLsnrHandler(this);
	}

	protected void onBeforeStart() {
		super.onBeforeStart();
		setSelMgrArray(revProxyCtl.getSelectorMgrArray());
	}

	public RevCmdCtl getRevCmdCtl() {
		return revCmdCtl;
	}

	public RevProxyCtl getRevProxyCtl() {
		return revProxyCtl;
	}
}
