/*
 * Asks the peer, with CTL_NEW_CONN, to open a new connection for a channel waiting on this side.
 * After the send, a socket waiting channel is given this command's id. On a non-OK result, an HTTP
 * waiting channel is re-requested up to its proxy's retry limit, and a socket waiting channel is
 * closed. SelectorWork moves the send onto the control channel's selector thread.
 */
package com.syvalor.tunnel.cmd;

import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.channel.HttpProxyChannel;
import com.syvalor.nio.channel.SocketProxyChnl;
import com.syvalor.tunnel.channel.ReverseCtlChnl;
import com.syvalor.tunnel.http.ReverseHttpProxy;
import com.syvalor.util.log.AbstractLogger;

/**
 * 请求连接命令
 */
public class TunnelReqConnCmd extends TunnelCmd {
	protected NIOTcpChannel waitPeerChnl;
	/**
	 * 重连记录
	 */
	protected int retryConnCnt = 0;
	
	public static final String CMD = "CTL_NEW_CONN";
	
	public TunnelReqConnCmd(NIOTcpChannel waitPeerChnl) {
		super(CMD);

		this.waitPeerChnl = waitPeerChnl;

	}

	public NIOTcpChannel getWaitPeerChnl() {
		return waitPeerChnl;
	}

	public void setWaitPeerChnl(NIOTcpChannel waitPeerChnl) {
		this.waitPeerChnl = waitPeerChnl;
	}

	
	public String toString() {
		String str = super.toString();
		
		str += ";waitChnl:" + ((waitPeerChnl != null) ? waitPeerChnl.getSocketString() : "null");
		return str;
	}

	
	/**
	 * Only a SocketProxyChnl takes the id; other waiting channel types are left untouched.
	 */
	public void onPushDoneCmd() {
		if (waitPeerChnl instanceof SocketProxyChnl) {
			SocketProxyChnl spc = (SocketProxyChnl) waitPeerChnl;
			spc.setWaitPeerReqCmdId(getCmdId());
		}
	}

	/**
	 * A null result also counts as failure, since RESULT_OK.equals(null) is false. The node's
	 * request count is decremented before instProxyedChnl asks again. With maxRetry 2, the third
	 * failure only logs an error.
	 */
	public void chkAndDoResult() {
		// 结果不是OK时：HTTP等待通道重试请求，Socket等待通道直接关闭
		if (waitPeerChnl != null && !TunnelCmd.RESULT_OK.equals(getResult())) {
			if (waitPeerChnl instanceof HttpProxyChannel) {
				HttpProxyChannel hpc=(HttpProxyChannel)waitPeerChnl;
				
				ReverseHttpProxy hp = (ReverseHttpProxy) hpc.getServer();

				hpc.getNode().DecReqProxyedChnlCnt();
				
				int maxRetry = hp.getRetryConnProxyedChnlCnt();
				AbstractLogger logger = hp.getLogger();
				if (retryConnCnt < maxRetry) {
					retryConnCnt++;
					if (logger != null) {
						logger.warn("create HttpProxyedChannel retry_" + retryConnCnt + " it!");
					}
					
					
					hpc.getNode().instProxyedChnl(this);
					
				} else {
					if (logger != null) {
						logger.error("create HttpProxyedChannel retry max!");
					}
				}
			} else if (waitPeerChnl instanceof SocketProxyChnl) {
				SocketProxyChnl spc = (SocketProxyChnl) waitPeerChnl;
				spc.close("create peer error");
			}
		}
	}

	public class SelectorWork implements Runnable {
		ReverseCtlChnl ctlChnl;

		public SelectorWork(ReverseCtlChnl ctlChnl) {
			this.ctlChnl = ctlChnl;
		}

		/**
		 * If the control channel closed before this ran, the command is handled as failed at once
		 * instead of being pushed.
		 */
		public void run() {
			if (!ctlChnl.isClosed()) {
				ctlChnl.pushCmd(TunnelReqConnCmd.this);
			} else {
				TunnelReqConnCmd.this.chkAndDoResult();
			}
		}
	}
}
