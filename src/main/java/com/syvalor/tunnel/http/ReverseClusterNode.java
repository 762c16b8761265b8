/*
 * Cluster node whose proxied channels come through a reverse tunnel. Each request for a new
 * channel becomes a TunnelReqConnCmd pushed on the proxy's control channel. An arriving control
 * channel replaces the old one and fills the core pool, and each inbound tunnel connection is
 * wrapped as an HttpProxyedChannel. While no control channel exists, waiting HTTP channels get a
 * fixed status response from ctlStatusChnl instead.
 */
package com.syvalor.tunnel.http;

import com.syvalor.nio.channel.FixedStatusHttpPrxyedChnl;
import com.syvalor.nio.channel.HttpProxyChannel;
import com.syvalor.nio.channel.HttpProxyedChannel;
import com.syvalor.nio.http.ClusterNode;
import com.syvalor.nio.http.HttpProxy;
import com.syvalor.tunnel.channel.RevMediatorLsnChnl;
import com.syvalor.tunnel.channel.ReverseCtlChnl;
import com.syvalor.tunnel.channel.ReverseProxyCtlChnl;
import com.syvalor.tunnel.cmd.TunnelReqConnCmd;

import java.nio.channels.SelectionKey;
import java.util.NoSuchElementException;

public class ReverseClusterNode extends ClusterNode {
	protected FixedStatusHttpPrxyedChnl ctlStatusChnl = new FixedStatusHttpPrxyedChnl(this);

	public ReverseClusterNode(HttpProxy httpProxy, String proxyedIp, int proxyedPort) {
		super(httpProxy, proxyedIp, proxyedPort);
		ctlStatusChnl.setStatus(FixedStatusHttpPrxyedChnl.STATUS_CTLCHNL);
	}

	/**
	 * Without a control channel this always returns false. A complete request gets the status
	 * response and its key switches to write; otherwise the request buffer is cleared and the key
	 * waits to read again. If the parent refuses the channel with a full pool, or throws
	 * NoSuchElementException, the requested-channel count is reset.
	 */
	public boolean putWaitHttpChannel(HttpProxyChannel hpc) {

		ReverseHttpProxy rhp = (ReverseHttpProxy) httpProxy;
		if (rhp.getCtlChannel() == null) {
			if (hpc.isReqDataOk()) {
				// 控制通道未就绪，返回固定状态响应
				ctlStatusChnl.generateResponse(hpc);
				SelectionKey sk = hpc.getSelKey();
				sk.interestOps(SelectionKey.OP_WRITE);
			} else {
				hpc.getReqBb().getByteBuffer().clear();
				SelectionKey sk = hpc.getSelKey();
				sk.interestOps(SelectionKey.OP_READ);
			}
			return false;
		} else {
			try {
				boolean b = super.putWaitHttpChannel(hpc);
				if (b == false && proxyedChnlPool.isFull()) {
					resetReqProxyedChnlCnt();
				}
				return b;
			} catch (NoSuchElementException e) {
				resetReqProxyedChnlCnt();
				throw e;
			}
		}

	}

	/**
	 * 发送请求通道命令 （由selector select 线程选择或业务线程发送）
	 * 
	 * @param reqObj 等待的HttpProxyChannel或TunnelReqConnCmd
	 * 
	 * @return 是否可发送
	 * 
	 */
	protected boolean sendProxyedChnlReq(Object reqObj) {
		HttpProxyChannel waitHpc = null;
		TunnelReqConnCmd reqConn = null;
		if (reqObj instanceof HttpProxyChannel) {
			waitHpc = (HttpProxyChannel) reqObj;
		} else if (reqObj instanceof TunnelReqConnCmd) {
			reqConn = (TunnelReqConnCmd) reqObj;
		} else {
			// A null reqObj is accepted and leaves both empty, so below a command with no waiting
			// channel is built.
			if (reqObj != null)
				throw new RuntimeException("unsupported class:"
						+ ((reqObj != null) ? reqObj.getClass() : null));
		}

		ReverseHttpProxy rhp = (ReverseHttpProxy) httpProxy;

		ReverseCtlChnl ctlChannel = rhp.getCtlChannel();

		if (ctlChannel != null) {
			if (reqConn == null) {
				reqConn = new TunnelReqConnCmd(waitHpc);
			}

			// pushCmd runs on the control channel's selector thread. Any other thread queues it as
			// SelectorWork and wakes the selector so the work is picked up.
			if (Thread.currentThread() != ctlChannel.getSelMgr().getThread()) {
				ctlChannel.getSelMgr().addWork(reqConn.new SelectorWork(ctlChannel));

				ctlChannel.getSelMgr().wakeup();
			} else {
				ctlChannel.pushCmd(reqConn);
			}

			return true;
		} else {
			throw new RuntimeException("CtlChannel is null!");
		}

	}

	public void recvCtlChannel(ReverseProxyCtlChnl ctlChnl) {
		ReverseHttpProxy rhp = (ReverseHttpProxy) httpProxy;
		ReverseHttpProxyHandler rhph = (ReverseHttpProxyHandler) rhp.getNioHandler();

		ReverseProxyCtlChnl currCtl = rhph.getCtlChannel();
		if (currCtl != null) {
			currCtl.close("recvNewCtlChannnel");
		}

		rhph.setCtlChannel(ctlChnl);

		if (!proxyedChnlPool.isCoreFull()) {
			int coreCnt = proxyedChnlPool.getCorePoolCnt();
			int poolCnt = proxyedChnlPool.getPoolCnt();

			if (logger != null) {
				logger.warn("create core tunnel[" + coreCnt + "] pool curr cnt[" + poolCnt
						+ "] start");
			}

			// With a core count of 4 and 1 channel pooled, instProxyedChnl(null) runs three times.
			while (poolCnt++ < coreCnt) {
				instProxyedChnl(null);
			}

			if (logger != null) {
				logger.warn("create core tunnel[" + coreCnt + "] end");
			}

		}
		
	}

	public void recvProxyedChannel(RevMediatorLsnChnl lsnChnl, String reqCmdId) {

		HttpProxyedChannel chnl = new HttpProxyedChannel(lsnChnl.getSelKey(), this,lsnChnl.getSelMgr());
		lsnChnl.getSelKey().attach(chnl);
		try {
			super.recvNewProxyedChnl(chnl);
		} finally {
			 // The requested count drops even when registering the channel throws.
			 DecReqProxyedChnlCnt();
		}

	}
}
