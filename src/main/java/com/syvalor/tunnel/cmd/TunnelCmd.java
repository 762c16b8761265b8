/*
 * Holds one control command of the reverse tunnel: a command name, an id and a result. The command
 * is written to the socket as a "cmd:cmdId" line. Subclasses override hasResult, chkAndDoResult
 * and onPushDoneCmd to decide whether a reply is awaited and what follows a send or a reply.
 */
package com.syvalor.tunnel.cmd;

/**
 * 反向代理的控制命令
 */
public class TunnelCmd {
	public static final String RESULT_OK = "OK";

	public static final String OVER_POSTFIX = "\r\n";

	/**
	 * 命令
	 */
	protected String cmd;

	/**
	 * 命令ID
	 */
	protected String cmdId;

	/**
	 * 命令执行结果
	 */
	protected String result;

	public TunnelCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getCmdId() {
		return cmdId;
	}

	public void setCmdId(String cmdId) {
		this.cmdId = cmdId;
	}

	/**
	 * 获取命令行报文
	 */
	public String getSocketCmdLine() {
		// The result is left out of the line, so cmd "X" with id "7" gives "X:7".
		return cmd + ":" + cmdId;
	}

	/**
	 * 该命令是否有执行结果
	 */
	public boolean hasResult() {
		return true;
	}

	/**
	 * 检查并执行结果
	 */
	public void chkAndDoResult() {
	}

	/**
	 * 命令发送的回调方法
	 */
	public void onPushDoneCmd(){

	}
	
	@Override
	public String toString() {
		return "cmdId:" + cmdId + ";cmd:" + cmd + ";result:" + result;
	}

}
