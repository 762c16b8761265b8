/*
 * Command with the fixed name CTL_CTL_CHNL and id "0", which awaits a result.
 */
package com.syvalor.tunnel.cmd;

/**
 * 管理通道命令
 */
public class TunnelCtlChnlCmd extends TunnelCmd {
	public static final String CMD = "CTL_CTL_CHNL";
	
	public TunnelCtlChnlCmd() {
		super(CMD);
		cmdId = "0";
	}

}
