package com.syvalor.tunnel.channel;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.SocketProxy;
import com.syvalor.tunnel.RevMediatorLsnr;
import com.syvalor.tunnel.cmd.TunnelCmd;
import com.syvalor.tunnel.cmd.TunnelCmdResult;
import com.syvalor.tunnel.cmd.TunnelHeartbeatCmd;
import com.syvalor.tunnel.cmd.TunnelReqConnCmd;
import com.syvalor.util.log.AbstractLogger;

import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.Map;

/*
 * 通过RevMediatorLsnr监听到的控制通道
 * 控制通道的实现在ReverseCtlChnl中,这里覆盖其关闭处理与可接受的指令类型
 * */
public class ReverseProxyCtlChnl extends ReverseCtlChnl {

	public ReverseProxyCtlChnl(SelectionKey selKey, SocketProxy server, NIOSelectorMgr selMgr) {
		super(selKey, server, selMgr);
	}

	/*
	 * 关闭控制通道
	 * */
	@Override
	protected void closeImpl(String cause) {	
		try {
			// 处理last
			if(currCmd!=null) {
				currCmd.chkAndDoResult();
			}
			// 处理队列中的cmd
			Map<String,TunnelCmd> doneCmd = revCmdCtl.clearDoneCmd();
			int cmdSize=doneCmd.size();
			if(cmdSize>0) {
				AbstractLogger logger = server.getLogger();
				if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_WARN)) {
					logger.warn("discard "+cmdSize+" tunnelCmd,when close ctl channel!");
				}
				Iterator<TunnelCmd> itr = doneCmd.values().iterator();
				while(itr.hasNext()) {
					TunnelCmd cmd = itr.next();
					cmd.chkAndDoResult();
				}
			}
			RevMediatorLsnr rsmlSer = (RevMediatorLsnr)server;
			rsmlSer.getRevProxyCtl().closeCtlChnl(this,cause);
		}
		finally {
			super.closeImpl(cause);
		}
		
	}

	@Override
	public void pushCmd(TunnelCmd cmd) {
		if (cmd instanceof TunnelReqConnCmd || cmd instanceof TunnelCmdResult || cmd instanceof TunnelHeartbeatCmd) {
		} else {
			throw new RuntimeException("unsupported cmd kind:" + cmd.getClass());
		}
		super.pushCmd(cmd);
	}

}
