/*
 * One shared heartbeat command named CTL_HAT_BEAT with id "0". The private constructor leaves
 * INSTANCE as its only object, and it awaits no reply.
 */
package com.syvalor.tunnel.cmd;

/**
 * 心跳命令
 */
public class TunnelHeartbeatCmd extends TunnelCmd {
	public static final String CMD = "CTL_HAT_BEAT";
	
	public final static TunnelHeartbeatCmd INSTANCE = new TunnelHeartbeatCmd();
	
	private TunnelHeartbeatCmd(){
		super(CMD);
		cmdId = "0";
	}
	
	
	@Override
	public boolean hasResult() {
		return false;
	}

}
