package com.syvalor.tunnel;

import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.SocketProxy;
import com.syvalor.nio.SocketProxyHandler;
import com.syvalor.nio.channel.SocketProxyChnl;
import com.syvalor.tunnel.channel.RevMediatorChnl;
import com.syvalor.tunnel.channel.RevMediatorCtlChnl;
import com.syvalor.tunnel.channel.ReverseCtlChnl;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Socket反向代理的内网端:不监听,连接代理端(proxyIp:proxyPort)保持控制通道,
 * 每个CTL_NEW_CONN建立一个数据通道并转发到proxyedIp:proxyedPort
 */
public class ReverseSocketMediator extends SocketProxy implements RevMediatorCtl {
	protected String proxyIp;

	protected int proxyPort;

	/**
	 * 重建控制通道的等待时间(毫秒)
	 */
	protected int newCtlChnlInterval = 5 * 1000;

	public ReverseSocketMediator() {
		this(null);
	}

	public ReverseSocketMediator(AbstractLogger logger) {
		super(logger);
		// 不监听,少一个accept selector
		setSelectorCnt(getSelectorCnt() - 1);
	}

	protected NIOSelectHandler newNIOSelectHandler() {
		return new ReverseMediatorHandler(this, new SocketProxyHandler(this), this);
	}

	protected void initSelector() {
		super.initSelector(false);
	}

	public void start() {
		synchronized (this) {
			if (!stop) {
				return;
			}
			onBeforeStart();
			stop = false;
			initSelector();
			ReverseMediatorHandler nioHandlerTmp = (ReverseMediatorHandler) nioHandler;
			NIOSelectorMgr selMgr = getNIOSelectorMgr(0);
			selMgr.addWork(nioHandlerTmp.new CreateCtlChannelWork(selMgr));
			startSelectors();
		}
		onStart();
	}

	public SocketChannel connectProxyServer() throws IOException {
		return ReverseMediatorHandler.connectProxyServer(proxyIp, proxyPort);
	}

	public void onCtlChnlClose(RevMediatorCtlChnl ctlChnl) {
		((ReverseMediatorHandler) nioHandler).rebuildCtlChannel(ctlChnl, getNIOSelectorMgr(0), newCtlChnlInterval);
	}

	/*
	 * 数据通道转为客户端通道,并连接内网的被代理服务
	 * */
	public NIOTcpChannel mediator2ProxyChannel(RevMediatorChnl chnl) {
		SocketProxyChnl spc = new SocketProxyChnl(chnl.getSelKey(), this, chnl.getSelMgr());
		chnl.getSelKey().attach(spc);
		spc.createPeer();
		return spc;
	}

	public ReverseCtlChnl getCtlChannel() {
		return ((ReverseMediatorHandler) nioHandler).getCtlChannel();
	}

	protected String getSupportedProps() {
		return super.getSupportedProps() + "\r\nproxyIp:[ip]" + "\r\nproxyPort:[integer]"
				+ "\r\nnewCtlChnlInterval:[integer(ms,default:" + newCtlChnlInterval + ")]";
	}

	protected void dumpServerInfo(StringBuffer sbf, boolean verbose) {
		super.dumpServerInfo(sbf, verbose);
		sbf.append(";proxyIp:").append(proxyIp).append(";proxyPort:").append(proxyPort);
		sbf.append(";newCtlChnlInterval:").append(newCtlChnlInterval);
		sbf.append("\r\nControlChnl:");
		NIOTcpChannel chnl = getCtlChannel();
		if (chnl == null) {
			sbf.append("null");
		} else {
			sbf.append("\r\n");
			chnl.toString(sbf);
		}
	}

	public void setProxyIp(String proxyIp) {
		this.proxyIp = proxyIp;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setNewCtlChnlInterval(int newCtlChnlInterval) {
		this.newCtlChnlInterval = newCtlChnlInterval;
	}
}
