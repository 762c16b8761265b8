package com.syvalor.nio.http;

import java.util.HashMap;

/**
 * Per-request snapshot filled by HttpRequestHead.newHttpReqInfo, the request twin of HttpRespInfo.
 * data carries the request body where a filter or the self ctl service needs it.
 */
public class HttpReqInfo
{
	protected HashMap<String,String> headMap;
	protected String method;
	protected String reqUri;
	protected long requestId;
	protected String remoteAddr;
	protected long requestTime;
	protected int requestSize;
	protected int contentLength;
	protected Object data;

	public String getHeadValue(String headName)
	{
		return this.headMap.get(headName);
	}
	public HashMap<String,String> getHeadMap()
	{
		return this.headMap;
	}
	public String getMethod()
	{
		return this.method;
	}
	public String getReqUri()
	{
		return this.reqUri;
	}
	public long getRequestId()
	{
		return this.requestId;
	}
	public String getRemoteAddr()
	{
		return this.remoteAddr;
	}
	public void setRemoteAddr(String remoteAddr)
	{
		this.remoteAddr=remoteAddr;
	}
	public long getRequestTime()
	{
		return this.requestTime;
	}
	public void setRequestTime(long requestTime)
	{
		this.requestTime=requestTime;
	}
	public int getRequestSize()
	{
		return this.requestSize;
	}
	public void setRequestSize(int requestSize)
	{
		this.requestSize=requestSize;
	}
	public int getContentLength()
	{
		return this.contentLength;
	}
	public Object getData()
	{
		return this.data;
	}
	public void setData(Object data)
	{
		this.data=data;
	}
}
