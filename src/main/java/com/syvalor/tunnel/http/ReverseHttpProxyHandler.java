/*
 * Keeps the control channel for the reverse proxy beside the normal HTTP proxy handling. The
 * channel is set and cleared through setCtlChannel, and ReverseHttpProxy reads it through
 * getCtlChannel.
 */
package com.syvalor.tunnel.http;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.http.HttpProxy;
import com.syvalor.nio.http.HttpProxyHandler;
import com.syvalor.tunnel.channel.ReverseProxyCtlChnl;
import com.syvalor.tunnel.cmd.TunnelHeartbeatCmd;

import java.nio.channels.SocketChannel;

public class ReverseHttpProxyHandler extends HttpProxyHandler
{
	/**
	 * volatile so a channel set on one thread is seen by readers on other threads.
	 */
	private volatile ReverseProxyCtlChnl ctlChannel;
	public ReverseHttpProxyHandler(HttpProxy server)
	{
		super(server);
	}
	protected NIOTcpChannel registerClientImpl(SocketChannel clientChnl,NIOSelectorMgr selMgr)
	{
		return super.registerClientImpl(clientChnl, selMgr);
	}
	
	public ReverseProxyCtlChnl getCtlChannel()
	{
		return ctlChannel;
	}
	public void setCtlChannel(ReverseProxyCtlChnl ctlChannel)
	{
		this.ctlChannel=ctlChannel;
		// Each newly set channel gets a heartbeat command at once; setting null just clears it.
		if(this.ctlChannel!=null) this.ctlChannel.pushCmd(TunnelHeartbeatCmd.INSTANCE);
	}
}
