/*
 * HTTP proxy on the inner side of a reverse tunnel. It connects out to the proxy at
 * proxyIp:proxyPort and holds a control channel there. It turns tunnel connections into
 * HttpProxyChannels that serve requests. Startup queues control-channel creation on selector
 * manager 0 before the selectors run. When the control channel closes, it is rebuilt on that same
 * manager, with newCtlChnlInterval passed along.
 */
package com.syvalor.tunnel.http;

import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.channel.HttpProxyChannel;
import com.syvalor.nio.http.AccessLog;
import com.syvalor.nio.http.HttpProxy;
import com.syvalor.nio.http.HttpProxyHandler;
import com.syvalor.tunnel.RevCmdCtl;
import com.syvalor.tunnel.RevMediatorCtl;
import com.syvalor.tunnel.ReverseMediatorHandler;
import com.syvalor.tunnel.channel.RevMediatorChnl;
import com.syvalor.tunnel.channel.RevMediatorCtlChnl;
import com.syvalor.tunnel.channel.ReverseCtlChnl;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.log.ConsoleOrFileLogger;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class ReverseHttpMediator extends HttpProxy implements RevMediatorCtl {

	protected String proxyIp;

	protected int proxyPort;

	/**
	 * Defaults to 5 * 1000 and is handed to rebuildCtlChannel each time the control channel
	 * closes.
	 */
	protected int newCtlChnlInterval = 5 * 1000;

	protected RevCmdCtl revCmdCtl;

	
	public ReverseHttpMediator() {
		this(null);
	}

	public ReverseHttpMediator(AbstractLogger logger) {
		super(logger);
		keepAliveTime = 120 * 1000;
		REQ_BUFFER_NAME = "RevReqHttpMediatorBuffer";
		RESP_BUFFER_NAME = "RevRespHttpMediatorBuffer";
		revCmdCtl = new RevCmdCtl();
		// Uses one selector manager fewer than the inherited count; for example, 4 becomes 3.
		setSelectorCnt(getSelectorCnt() - 1); // 少一个 SelectMgr
	}

	public static void main(String[] args) {
		String name = ReverseHttpMediator.class.getName();
		HttpProxy.launchServer(name, args);
	}

	/**
	 * Both access logs go only to files: the proxy side to pathSerLogName + "_RevMedAccess.log"
	 * and the proxied side to pathSerLogName + "_RevMedPxyedAccess.log". Each file is started by
	 * AccessLog.printHead.
	 */
	protected void instanceAccessLogger(String pathSerLogName) {

		pxyAccessLogger = new ConsoleOrFileLogger();
		pxyAccessLogger.setLogToConsole(false);
		pxyAccessLogger.setLogFilePath(pathSerLogName + "_RevMedAccess.log");
		pxyAccessLogger.setLogToFile(true);
		AccessLog.printHead(pxyAccessLogger);

		pxyedAccessLogger = new ConsoleOrFileLogger();
		pxyedAccessLogger.setLogToConsole(false);
		pxyedAccessLogger.setLogFilePath(pathSerLogName + "_RevMedPxyedAccess.log");
		pxyedAccessLogger.setLogToFile(true);
		AccessLog.printHead(pxyedAccessLogger);

	}

	public void setProxyIp(String proxyIp) {
		this.proxyIp = proxyIp;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public int getNewCtlChnlInterval() {
		return newCtlChnlInterval;
	}

	public void setNewCtlChnlInterval(int newCtlChnlInterval) {
		this.newCtlChnlInterval = newCtlChnlInterval;
	}

	protected NIOSelectHandler newNIOSelectHandler() {
		HttpProxyHandler doRequestHandler = new HttpProxyHandler(this);
		return new ReverseMediatorHandler(this, doRequestHandler, this);
	}

	/**
	 * start() calls this override, so the mediator's selectors are always set up through the
	 * parent's initSelector with false.
	 */
	protected void initSelector() {
		super.initSelector(false);
	}



	public SocketChannel connectProxyServer() throws IOException {
		return ReverseMediatorHandler.connectProxyServer(proxyIp, proxyPort);
	}

	public void start() {
		synchronized (this) {
			// stop doubles as the not-started flag, so a second call while running returns at
			// once. Control-channel creation is queued on manager 0 before startSelectors, so it
			// is already waiting when that selector starts. onStart runs outside the lock.
			if (!stop) {
				return;
			}
			onBeforeStart();

			stop = false;
			// selector
			initSelector();

			ReverseMediatorHandler nioHandlerTmp = (ReverseMediatorHandler) nioHandler;

			NIOSelectorMgr selMgr = getNIOSelectorMgr(0);
			selMgr.addWork(nioHandlerTmp.new CreateCtlChannelWork(selMgr));

			startSelectors();
		}

		onStart();
	}

	public void onCtlChnlClose(RevMediatorCtlChnl ctlChnl) {
		((ReverseMediatorHandler) nioHandler).rebuildCtlChannel(ctlChnl, getNIOSelectorMgr(0), getNewCtlChnlInterval());
	}

	public NIOTcpChannel mediator2ProxyChannel(RevMediatorChnl chnl) {
		HttpProxyChannel hpc = new HttpProxyChannel(chnl.getSelKey(), this,chnl.getSelMgr());

		// Replacing the key's attachment hands the same key and socket to the new
		// HttpProxyChannel.
		chnl.getSelKey().attach(hpc);

		return hpc;
	}

	@Override
	protected String getSupportedProps() {
		String msg = super.getSupportedProps();
		
		msg += "\r\nproxyIp:[ip]"
				+ "\r\nproxyPort:[integer]";
		
		return msg;
	}

	public RevCmdCtl getRevCmdCtl() {
		return revCmdCtl;
	}

	@Override
	protected void dumpServerInfo(StringBuffer sbf, boolean verbose) {

		// Appends the mediator settings, then the control channel's own dump (or "null"), then the
		// command controller state, each on a new line.
		super.dumpServerInfo(sbf, verbose);

		sbf.append(";proxyIp:" + proxyIp).append(";proxyPort:" + proxyPort);
		sbf.append(";newCtlChnlInterval:" + newCtlChnlInterval);

		sbf.append("\r\nControlChnl:");

		ReverseMediatorHandler rmh = (ReverseMediatorHandler) nioHandler;
		NIOTcpChannel chnl = rmh.getCtlChannel();
		if (chnl == null) {
			sbf.append("null");
		} else {
			sbf.append("\r\n");
			chnl.toString(sbf);
		}

		sbf.append("\r\n");
		revCmdCtl.toString(sbf, verbose);
	}

	public ReverseCtlChnl getCtlChannel() {
		return ((ReverseMediatorHandler) nioHandler).getCtlChannel();
	}
	
	


}
