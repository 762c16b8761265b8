package com.syvalor.tunnel.channel;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.SocketProxy;
import com.syvalor.tunnel.RevMediatorCtl;
import com.syvalor.tunnel.cmd.TunnelCmd;
import com.syvalor.tunnel.cmd.TunnelCmdResult;
import com.syvalor.tunnel.cmd.TunnelCtlChnlCmd;
import com.syvalor.tunnel.cmd.TunnelHeartbeatCmd;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/*
 * 通过RevMediator监听到的控制通道,功能由RevMediatorCtl实现
 * */
public class RevMediatorCtlChnl extends ReverseCtlChnl {

	/*
	 * 关闭控制通道
	 * */
	@Override
	protected void closeImpl(String cause) {
		AbstractLogger logger = server.getLogger();
		if (logger != null) {
			logger.warn("close a control channel:" + this.selKey.channel());
		}
		
		try {
			RevMediatorCtl revCtl = (RevMediatorCtl)this.server;
			revCtl.onCtlChnlClose(this);
		}
		finally {
			super.closeImpl(cause);
		}
	}

	public RevMediatorCtlChnl(SelectionKey selKey, NIOSelectorsServer server, NIOSelectorMgr selMgr) {
		super(selKey, server, selMgr);
	}

	public RevMediatorCtlChnl(SelectableChannel selectableChnl, NIOSelectorsServer server, NIOSelectorMgr selMgr,
			int ops) {
		super(selectableChnl, server, selMgr, ops);
	}
	
	/*
	 * 连接代理服务端,建立一个数据通道
	 * */
	protected boolean newConnProxyChannel(TunnelCmdResult resultObj) {
		RevMediatorCtl revCtl = (RevMediatorCtl)this.server;
		SocketChannel sc = null;
		AbstractLogger logger = server.getLogger();
		try {
			sc = revCtl.connectProxyServer();
		} catch (IOException e) {
			if (logger != null) {
				logger.error("connectProxyedServer error", e);
			}
			return false;
		}
		NIOSelectorMgr nextSelMgr = server.getNextSelectorMgr();
		new RevMediatorChnl(sc, (SocketProxy) server, nextSelMgr, SelectionKey.OP_CONNECT, resultObj);
		return true;
	}

	@Override
	protected void executeCmd(String cmdId, String cmdStr) {
		super.executeCmd(cmdId, cmdStr);
		String result = "OK";
		if (cmdStr.equals("CTL_NEW_CONN")) {
			TunnelCmdResult resultObj = new TunnelCmdResult(cmdId, cmdStr, result);
			if(!newConnProxyChannel(resultObj)) {
				resultObj.setResult("FAIL");
				this.pushCmd(resultObj);
			}
			return;
		}
		if(cmdStr.equals("CTL_HAT_BEAT")){
			return;
		}
		throw new RuntimeException("unsupported cmd:" + cmdStr);
	}

	@Override
	public void pushCmd(TunnelCmd cmd) {
		if (cmd instanceof TunnelCtlChnlCmd || cmd instanceof TunnelCmdResult || cmd instanceof TunnelHeartbeatCmd) {
		} else {
			throw new RuntimeException("unsupported cmd kind:" + cmd.getClass());
		}
		super.pushCmd(cmd);
	}

}
