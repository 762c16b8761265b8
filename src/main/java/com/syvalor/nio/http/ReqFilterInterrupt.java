package com.syvalor.nio.http;

/**
 * 中断请求：不再转发给被代理服务器,直接以responseStatus及responseMsg应答客户端
 */
public class ReqFilterInterrupt extends ReqFilterResult
{
	private int responseStatus = 503;//默认503 Service Unavailable
	private String responseMsg = "Service Unavailable";

	public int getResponseStatus()
	{
		return this.responseStatus;
	}
	public void setResponseStatus(int responseStatus)
	{
		this.responseStatus=responseStatus;
	}
	public String getResponseMsg()
	{
		return this.responseMsg;
	}
	public void setResponseMsg(String responseMsg)
	{
		this.responseMsg=responseMsg;
	}
}
