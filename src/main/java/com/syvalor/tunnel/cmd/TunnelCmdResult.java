/*
 * A reply to an earlier command, sent as "result:cmdId", for example "OK:7". Being a reply itself,
 * it awaits none back.
 */
package com.syvalor.tunnel.cmd;

/**
 * 命令执行结果命令
 */
public class TunnelCmdResult extends TunnelCmd {
	
	
	
	public TunnelCmdResult(String cmdId, String cmd, String result) {
		super(cmd);
        this.cmdId = cmdId;
        this.result = result;
	}

	@Override
	public String getSocketCmdLine() {
		return result + ":" + cmdId ;
	}

	@Override
	public boolean hasResult() {
		return false;
	}
	
	

}
