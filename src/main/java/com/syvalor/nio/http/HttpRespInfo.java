/*
 * Holds a snapshot of a response, filled by HttpResponseHead.newHttpRespInfo with copied headers,
 * status, chunked flag, content length and size read; responseTime is set only through its setter.
 */
package com.syvalor.nio.http;

import java.util.HashMap;

public class HttpRespInfo
{
	protected HashMap<String,String> headMap;
	protected int status;
	protected long responseTime;
	protected int responseSize;
	protected int contentLength;
	protected boolean chunked;

	public String getContentType()
	{
		// A plain HashMap lookup, so the header name must match "Content-Type" exactly in case.
		return this.headMap.get("Content-Type");
	}
	public String getHeadValue(String headName)
	{
		return this.headMap.get(headName);
	}

	public HashMap<String,String> getHeadMap()
	{
		return this.headMap;
	}
	public int getStatus()
	{
		return this.status;
	}
	public long getResponseTime()
	{
		return this.responseTime;
	}
	public void setResponseTime(long responseTime)
	{
		this.responseTime=responseTime;
	}
	public int getResponseSize()
	{
		return this.responseSize;
	}
	public void setResponseSize(int responseSize)
	{
		this.responseSize=responseSize;
	}
	public int getContentLength()
	{
		return this.contentLength;
	}
	public boolean isChunked()
	{
		return this.chunked;
	}
}
