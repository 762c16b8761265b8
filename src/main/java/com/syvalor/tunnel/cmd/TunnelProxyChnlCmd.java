/*
 * Command named CTL_PXY_CHNL that awaits no result; its id stays null until set.
 */
package com.syvalor.tunnel.cmd;

/**
 * 代理通道连接命令
 */
public class TunnelProxyChnlCmd extends TunnelCmd {
	public static final String CMD = "CTL_PXY_CHNL";
	
	public TunnelProxyChnlCmd() {
		super(CMD);
	}

	@Override
	public boolean hasResult() {
		return false;
	}
	
}
