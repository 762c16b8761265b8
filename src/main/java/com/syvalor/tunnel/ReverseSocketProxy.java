package com.syvalor.tunnel;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorMgrArray;
import com.syvalor.nio.SocketProxy;
import com.syvalor.nio.SocketProxyHandler;
import com.syvalor.nio.channel.SocketProxyChnl;
import com.syvalor.tunnel.channel.RevMediatorLsnChnl;
import com.syvalor.tunnel.channel.ReverseProxyCtlChnl;
import com.syvalor.tunnel.cmd.TunnelCmd;
import com.syvalor.tunnel.cmd.TunnelHeartbeatCmd;
import com.syvalor.tunnel.cmd.TunnelReqConnCmd;
import com.syvalor.util.log.AbstractLogger;

/**
 * Socket反向代理的公网端:客户端连接listenPort,由mediator经mediatorLsnrPort建立的数据通道转发到内网
 */
public class ReverseSocketProxy extends SocketProxy implements RevProxyCtl {
	protected RevMediatorLsnr mediatorLsnr;

	private volatile ReverseProxyCtlChnl ctlChannel;

	public ReverseSocketProxy() {
		this(null);
	}

	public ReverseSocketProxy(AbstractLogger logger) {
		super(logger);
		mediatorLsnr = new RevMediatorLsnr(logger, this, new SocketProxyHandler(this));
	}

	public void setBufferSize(int bufferSize) {
		super.setBufferSize(bufferSize);
		this.mediatorLsnr.setBufferSize(bufferSize);
	}

	protected void checkLogger() {
		super.checkLogger();
		if (mediatorLsnr.getLogger() != logger)
			mediatorLsnr.setLogger(logger);
	}

	public void start() {
		if (this.stop) {
			this.checkLogger();
			this.mediatorLsnr.start();
			try {
				super.start();
			} catch (RuntimeException e) {
				this.mediatorLsnr.stop();
				throw e;
			}
		}
	}

	public synchronized void stop() {
		if (this.stop)
			return;
		try {
			super.stop();
		} finally {
			this.mediatorLsnr.stop();
		}
	}

	/*
	 * 没有控制通道时返回null(客户端被关闭);否则请mediator建立数据通道,客户端等待
	 * */
	public SocketProxyChnl connProxyedServer(SocketProxyChnl peerChnl) {
		ReverseProxyCtlChnl ctlChnl = this.ctlChannel;
		if (ctlChnl == null || ctlChnl.isClosed()) {
			if (logger != null)
				logger.warn("ctl channel is null,close client:" + peerChnl.getSocketString());
			return null;
		}
		peerChnl.getSelKey().interestOps(0);
		TunnelReqConnCmd reqConn = new TunnelReqConnCmd(peerChnl);
		if (Thread.currentThread() != ctlChnl.getSelMgr().getThread()) {
			ctlChnl.getSelMgr().addWork(reqConn.new SelectorWork(ctlChnl));
			ctlChnl.getSelMgr().wakeup();
		} else {
			ctlChnl.pushCmd(reqConn);
		}
		return peerChnl;
	}

	public void recvCtlChannel(ReverseProxyCtlChnl ctlChnl) {
		ReverseProxyCtlChnl currCtl = this.ctlChannel;
		if (currCtl != null) {
			currCtl.close("recvNewCtlChannnel");
		}
		this.ctlChannel = ctlChnl;
		ctlChnl.pushCmd(TunnelHeartbeatCmd.INSTANCE);
	}

	public void closeCtlChnl(ReverseProxyCtlChnl ctlChnl, String cause) {
		if (this.ctlChannel == ctlChnl) {
			this.ctlChannel = null;
		}
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_WARN)) {
			logger.warn("close ctl channel[" + cause + "]:" + ctlChnl.getSocketString());
		}
	}

	/*
	 * 数据通道按cmdId找到等待的客户端,移到客户端的selector(两端由同一线程读写,同SocketProxy),两者互为peer
	 * */
	public void recvProxyedChannel(final RevMediatorLsnChnl lsnChnl, final String reqCmdId) {
		ReverseProxyCtlChnl ctlChnl = this.ctlChannel;
		if (ctlChnl != null && Thread.currentThread() != ctlChnl.getSelMgr().getThread()) {
			// 指令发送完成后才放入doneCmd,所以在控制通道的线程上查找
			lsnChnl.getSelKey().interestOps(0);
			ctlChnl.getSelMgr().addWork(new Runnable() {
				public void run() {
					recvProxyedChannel(lsnChnl, reqCmdId);
				}
			});
			ctlChnl.getSelMgr().wakeup();
			return;
		}
		TunnelCmd cmd = mediatorLsnr.getRevCmdCtl().getDoneCmd(reqCmdId);
		SocketProxyChnl waitChnl = null;
		if (cmd instanceof TunnelReqConnCmd) {
			waitChnl = (SocketProxyChnl) ((TunnelReqConnCmd) cmd).getWaitPeerChnl();
		}
		if (waitChnl == null || waitChnl.isClosed()) {
			lsnChnl.close("not found wait channel,cmdId:" + reqCmdId);
			return;
		}
		waitChnl.setWaitPeerReqCmdId(null);
		final SocketProxyChnl waitPeer = waitChnl;
		final NIOSelectorMgr selMgr = waitChnl.getSelMgr();
		if (selMgr != lsnChnl.getSelMgr()) {
			lsnChnl.getSelKey().cancel();
		}
		selMgr.addWork(new Runnable() {
			public void run() {
				SocketProxyChnl spc;
				if (selMgr == lsnChnl.getSelMgr()) {
					spc = new SocketProxyChnl(lsnChnl.getSelKey(), ReverseSocketProxy.this, selMgr, true);
					lsnChnl.getSelKey().attach(spc);
				} else {
					spc = new SocketProxyChnl(lsnChnl.getSktChnl(), ReverseSocketProxy.this, selMgr, 0, true);
				}
				if (waitPeer.isClosed()) {
					spc.close("wait channel is closed");
					return;
				}
				spc.setPeer(waitPeer);
				spc.selKeyInterestOps();
			}
		});
		selMgr.wakeup();
	}

	public NIOSelectorMgrArray getSelectorMgrArray() {
		this.initSelector();
		return this.selMgrArray.cloneIt();
	}

	protected String getSupportedProps() {
		return super.getSupportedProps() + "\r\nmediatorLsnrPort:[integer(default:" + getMediatorLsnrPort() + ")]";
	}

	protected void dumpServerInfo(StringBuffer sbf, boolean verbose) {
		super.dumpServerInfo(sbf, verbose);
		sbf.append("\r\nControlChnl:");
		ReverseProxyCtlChnl chnl = this.ctlChannel;
		if (chnl == null) {
			sbf.append("null");
		} else {
			sbf.append("\r\n");
			chnl.toString(sbf);
		}
		sbf.append("\r\n");
		mediatorLsnr.getRevCmdCtl().toString(sbf, verbose);
	}

	public RevMediatorLsnr getMediatorLsnr() {
		return mediatorLsnr;
	}

	public int getMediatorLsnrPort() {
		return mediatorLsnr.getListenPort();
	}

	public void setMediatorLsnrPort(int mediatorLsnrPort) {
		mediatorLsnr.setListenPort(mediatorLsnrPort);
	}
}
