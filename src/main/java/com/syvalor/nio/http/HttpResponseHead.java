/*
 * Parses an HTTP response head for the upstream channel, taking the status code from the status
 * line and noting chunked encoding and Connection close. Once the head is complete, afterParseHead
 * may append a MING_KEEP_NODE Set-Cookie header and rewrite the head bytes in place in the buffer.
 * It then checks the body length against the status and encoding and works out whether the whole
 * response fits in the buffer.
 */
package com.syvalor.nio.http;

import com.syvalor.nio.channel.HttpProxyedChannel;
import com.syvalor.util.log.AbstractLogger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class HttpResponseHead extends HttpHead
{
	public static final int RESERVE_SIZE=64;
	protected HttpProxyedChannel hpdc;
	/**
	 * Non-null marks the head for rewriting; it holds the head text to write, and each later
	 * header line is appended to it.
	 */
	protected String newHeadAllStr;
	protected boolean isChunked;
	protected int status;
	protected int respAllLen;
	protected boolean canCacheAllResp=false;
	/**
	 * Index sent back in the session cookie; -1 adds no cookie.
	 */
	protected int keepSessCookieIdx=-1;

	public HttpResponseHead(HttpProxyedChannel hpdc)
	{
		this.hpdc=hpdc;
		headMap=new LinkedHashMap();
	}
	public void reset()
	{
		this.newHeadAllStr=null;
		this.isChunked=false;
		this.canCacheAllResp=false;
		this.keepSessCookieIdx=-1;

		this.status=0;
		this.respAllLen=0;
		super.reset();
	}

	public void parseOneHead(String head)
	{		
		super.parseOneHead(head);
		
		if(headAllStr==null)//first head line
		{
			// Example: "HTTP/1.1 200 OK" gives 200, and "HTTP/1.1 204" with no reason phrase takes
			// the rest of the line; non-numeric text makes parseInt throw.
			int i=head.indexOf(' ');
			if(i==-1)
			{
				throw new HttpException("Response StatusLine["+head+"] format error");
			}
			int j=head.indexOf(' ',i+1);
			String sTmp=null;
			if(j==-1)
			{
				sTmp=head.substring(i+1);
			}
			else
			{
				sTmp=head.substring(i+1,j);
			}
			this.status=Integer.parseInt(sTmp);
		}
		else
		{
			if(this.newHeadAllStr!=null)
			{
				this.newHeadAllStr+=(head+"\r\n");
			}
			if(tmpHeadArr[0].equalsIgnoreCase("Transfer-Encoding"))
			{
				if(tmpHeadArr[1].equalsIgnoreCase("chunked"))
				{
					this.isChunked=true;
				}
			}
			else if(tmpHeadArr[0].equalsIgnoreCase("Connection"))
			{
				if(this.httpConnAction==HTTP_CONN_CLOSE) this.newHeadAllStr=this.headAllStr;//有发送过去的头报文变化,标识需要rewrite
			}
		}
	}

	public void afterParseHead(ByteBuffer buffer,AbstractLogger logger)
	{
		if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
		{
			String lineSeparator=System.getProperty("line.separator");
			logger.debug("HttpResponse Head:"+lineSeparator+headAllStr);
		}

		// The cookie line ends in CRLF like the other lines, and the blank line is added when
		// writing.
		if(this.keepSessCookieIdx!=-1)
		{
			if(this.newHeadAllStr==null) this.newHeadAllStr=this.headAllStr;
			this.newHeadAllStr+="Set-Cookie: MING_KEEP_NODE="+keepSessCookieIdx+"\r\n";
		}
		if(this.newHeadAllStr!=null)
		{
			int oldParseIndex=this.parseIndex;
			byte[] headBArr=this.newHeadAllStr.getBytes();
			// The body moves exactly as in the request head: the new body start is the head bytes
			// plus 2, and body bytes are copied out before a longer head overwrites them, or
			// copied down after a shorter one.
			this.parseIndex=headBArr.length+2;
			int bufferSize=buffer.position();
			if(this.parseIndex>oldParseIndex)//如果变大
			{
				byte[] newArr=new byte[bufferSize-oldParseIndex];
				buffer.position(oldParseIndex);
				buffer.get(newArr);
				buffer.limit(buffer.capacity());
				buffer.position(this.parseIndex);
				buffer.put(newArr);
				if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
				{
					logger.info("HttpResponse head be rewrited!body start:["+oldParseIndex+" change to "+this.parseIndex+"];"+"bufferSize:["+bufferSize+" change to "+buffer.position()+"]");
					if(logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
					{
						String lineSeparator=System.getProperty("line.separator");
						logger.debug("HttpResponse NewHead:"+lineSeparator+this.newHeadAllStr);
					}
				}
				bufferSize=buffer.position();
			}
			buffer.position(0);
			buffer.put(headBArr);
			buffer.put((byte)'\r');
			buffer.put((byte)'\n');
			if(this.parseIndex<oldParseIndex)//如果变小
			{
				byte[] dataArr=buffer.array();
				buffer.put(dataArr,oldParseIndex,bufferSize-oldParseIndex);
				if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
				{
					logger.info("HttpResponse head be rewrited!body start:["+oldParseIndex+" change to "+this.parseIndex+"];"+"bufferSize:["+bufferSize+" change to "+buffer.position()+"]");
					if(logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
					{
						String lineSeparator=System.getProperty("line.separator");
						logger.debug("HttpResponse NewHead:"+lineSeparator+this.newHeadAllStr);
					}
				}
			}
			else
			{
				buffer.position(bufferSize);
			}
		}
		int bufferSize=buffer.position();
		// The limit is reset to capacity so canCacheAllResp compares against the full buffer.
		buffer.limit(buffer.capacity());
		int fetchContenLen=bufferSize-this.parseIndex;
		
		// For 304, 204 or a zero length, any body byte already read throws, and a missing length
		// becomes 0.
		if((this.status==304)||(this.status==204)||(this.contentLen==0))
		{
			if(fetchContenLen>0) throw new HttpException("respStatus["+this.status+"];but has body!");
			if(this.contentLen==-1) this.contentLen=0;
			this.respAllLen=this.parseIndex+this.contentLen;
		}
		else if(!this.isChunked)
		{
			// Without chunking a length is required, and reading more bytes than it allows throws.
			if(this.contentLen==-1)
			{
				throw new HttpException("response len is not exists,and it's not chunk mode!");
			}
			this.respAllLen=this.parseIndex+this.contentLen;
			if(fetchContenLen>this.contentLen)
			{
				throw new HttpException("fetchContenLen > respContenLen");
			}
		}
		else
		{
			// A chunked response with a Content-Length throws, and respAllLen stays 0 because the
			// total is unknown.
			if(this.contentLen!=-1)
			{
				throw new HttpException("response len is exists when chunked!");
			}
		}
		// Example: a 300-byte head plus a 5000-byte body with a capacity of 8192 makes
		// canCacheAllResp true.
		if(!this.isChunked) this.canCacheAllResp=this.respAllLen<=buffer.limit();
		if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) logger.info("HttpResponse:status:"+this.status+";isChunked:"+this.isChunked+";contentLen:"+this.contentLen+";respAllLen:"+this.respAllLen);
	}
	public boolean isChunked()
	{
		return isChunked;
	}
	public int getStatus()
	{
		return status;
	}
	public int getRespAllLen()
	{
		return respAllLen;
	}
	public void toString(StringBuffer sbf)
	{
		super.toString(sbf);
		sbf.append(";isChunked:").append(this.isChunked)
			.append(";respAllLen:").append(this.respAllLen)
			.append(";status:").append(this.status)
			.append(";canCacheAllResp:").append(this.canCacheAllResp);
	}
	public boolean isCanCacheAllResp()
	{
		return canCacheAllResp;
	}
	public void setKeepSessCookieIdx(int keepSessCookieIdx)
	{
		this.keepSessCookieIdx=keepSessCookieIdx;
	}
	/**
	 * Each call builds a new snapshot with its own copy of the headers; the response size is read
	 * from the channel at the time of the call.
	 */
	public HttpRespInfo newHttpRespInfo()
	{
		HttpRespInfo respInfo=new HttpRespInfo();
		respInfo.headMap=new HashMap(this.headMap);
		respInfo.status=this.status;
		respInfo.chunked=this.isChunked;
		respInfo.contentLength=this.contentLen;
		respInfo.setResponseSize(this.hpdc.getRespReadLen());
		return respInfo;
	}
}
