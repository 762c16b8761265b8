/*
 * Parses an HTTP request head line by line for a proxy channel, recording method, path, query
 * string, connection mode and the MING_KEEP_NODE cookie value. It marks the head for rewriting
 * when the request line is HTTP/1.0, when Connection asks to close, or when doEditHead applies
 * filter edits. After the head is complete, afterParseHead checks the body length for GET and POST
 * and runs the server's request filters. Unless an async filter object is set, afterParseHeadImpl
 * then rewrites the head bytes in place and works out how much of the buffer belongs to this
 * request.
 */
package com.syvalor.nio.http;

import com.syvalor.nio.channel.HttpProxyChannel;
import com.syvalor.util.log.AbstractLogger;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequestHead extends HttpHead
{
	public static final int RESERVE_SIZE=128;//如果一个请求的报文加大128字节以上,直接报错
	protected HttpProxyChannel hpc;
	protected String method;
	protected String reqUri;
	protected String qryStr;
	protected boolean hasNextReq;
	/**
	 * Buffer position saved when the buffer already holds bytes beyond the end of this request.
	 */
	protected int bufferSizeWhenNextReq;
	protected int reqAllLen=0;//报文总长度(包括报头)
	protected boolean reqDataOk=false;//请求数据是否完整接收
	protected boolean canCacheAllReq=false;
	protected boolean headRewrite=false;
	/**
	 * Bytes to forward for this request: reqAllLen once the whole request is known to fit,
	 * otherwise the bytes read so far.
	 */
	protected int reqSizeWhenSend=0;
	protected String keepSessCookie=null;

	/**
	 * Replacement request line written instead of firstLine when the head is rewritten; null keeps
	 * the received line.
	 */
	protected String firstNewLine=null;

	protected HttpReqInfo reqInfo;
	protected ReqFilterInterrupt requestInterruptMsg;
	private HttpProxy.WaitAsyncFilterCtrlObj asyncCtrlObj;

	/**
	 * LinkedHashMap keeps headers in arrival order, so getNewHeadStr rebuilds them in that same
	 * order.
	 */
	public HttpRequestHead(HttpProxyChannel hpc)
	{
		this.hpc=hpc;
		headMap=new LinkedHashMap();
	}
	public void reset()
	{
		this.method=null;
		this.reqUri=null;
		this.qryStr=null;
		this.reqDataOk=false;
		this.canCacheAllReq=false;
		this.hasNextReq=false;
		this.headRewrite=false;
		this.bufferSizeWhenNextReq=0;
		this.reqSizeWhenSend=0;
		this.reqAllLen=0;
		this.keepSessCookie=null;

		this.firstNewLine=null;

		this.reqInfo=null;
		this.requestInterruptMsg=null;
		// A pending async filter wait is interrupted before the reference is dropped, so it does
		// not outlive the request.
		if(asyncCtrlObj!=null)
		{
			asyncCtrlObj.interrupt();
			asyncCtrlObj=null;
		}

		super.reset();
	}

	public void parseOneHead(String head)
	{
		// Only the request line is checked here; it must start with one of eight methods followed
		// by a space.
		if(firstLine==null)
		{
			if((!head.startsWith("GET "))&&
				(!head.startsWith("POST "))&&
				(!head.startsWith("HEAD "))&&
				(!head.startsWith("OPTIONS "))&&
				(!head.startsWith("PUT "))&&
				(!head.startsWith("DELETE "))&&
				(!head.startsWith("TRACE "))&&
				(!head.startsWith("CONNECT ")))
			{
				throw new HttpException("unsupported http mode:"+head);
			}
			int i=head.indexOf(' ');
			if(i==-1)
			{
				throw new HttpException("RequestLine is error:"+head);
			}
			this.method=head.substring(0,i);
			// Example: "GET /p?x=1 HTTP/1.0" gives method "GET", reqUri "/p", qryStr "x=1" and
			// httpVer "HTTP/1.0"; a line with fewer than two spaces throws.
			int j=head.indexOf(' ',i+1);
			if(j==-1)
			{
				throw new HttpException("RequestLine is error:"+head);
			}
			this.reqUri=head.substring(i+1,j);

			String httpVer=head.substring(j+1);
			i=this.reqUri.indexOf('?');
			if(i!=-1)
			{
				qryStr=this.reqUri.substring(i+1);
				this.reqUri=this.reqUri.substring(0,i);
			}
			// HTTP/1.0 is upgraded by replacing the last character, so "GET / HTTP/1.0" becomes
			// "GET / HTTP/1.1"; any version other than 1.0 or 1.1 throws.
			if(httpVer.equals("HTTP/1.0"))
			{
				headRewrite=true;//强制rewrite为HTTP/1.1
				firstNewLine=head.substring(0,head.length()-1)+'1';
			}
			else if(!httpVer.equals("HTTP/1.1"))
			{
				throw new HttpException("unsupport HttpVersion:"+head);
			}
		}
		super.parseOneHead(head);
		// While headAllStr is still null no header text has been collected, so the header checks
		// below are skipped.
		if(headAllStr==null)
		{
			return ;
		}
		if(this.tmpHeadArr!=null)
		{
			if(tmpHeadArr[0].equalsIgnoreCase("Connection"))
			{
				// Connection close forces a rewrite so that getNewHeadStr can drop that header.
				if(this.httpConnAction==HTTP_CONN_CLOSE) this.headRewrite=true;
			}
			else if(tmpHeadArr[0].equalsIgnoreCase("Cookie"))
			{
				String cookie=tmpHeadArr[1];
				String token="MING_KEEP_NODE=";
				// Example: cookie "a=1; MING_KEEP_NODE=3; b=2" gives "3"; without a following ';'
				// the value runs to the end of the header.
				int i=cookie.indexOf(token);
				if(i!=-1)
				{
					int k=cookie.indexOf(';',i+1);
					if(k!=-1)
					{
						this.keepSessCookie=cookie.substring(i+token.length(),k);
					}
					else
					{
						this.keepSessCookie=cookie.substring(i+token.length());
					}
				}
			}
		}
	}

	public String getKeepSessCookie()
	{
		return this.keepSessCookie;
	}
	public void setKeepSessCookie(String keepSessCookie)
	{
		this.keepSessCookie=keepSessCookie;
	}

	private void onRequest(ByteBuffer buffer)
	{
		HttpProxy hp=(HttpProxy)hpc.getServer();
		HttpProxyFilter selfCtlSer=hp.getSelfCtlService();
		boolean selfCtl=(selfCtlSer!=null)&&(selfCtlSer.needFilter((HttpProxy)hpc.getServer(),getReqInfo()));
		if(selfCtl)
		{
			// Requests taken by the self-control service skip hp.onRequest and are interrupted
			// only when head plus body exceed the buffer limit.
			this.reqAllLen=this.parseIndex+this.contentLen;
			if(reqAllLen>buffer.limit())
			{
				this.requestInterruptMsg=new ReqFilterInterrupt();
				String msg="self ctl service request size["+reqAllLen+"] must <= request cache size["+buffer.limit()+"]";
				this.requestInterruptMsg.setResponseMsg(msg);
			}
			return ;
		}
		requestInterruptMsg=hp.onRequest(this);
	}

	/**
	 * The rebuilt head holds the request line, then each header whose value is non-empty, leaving
	 * out Connection when it asks to close. Each line ends in CRLF, and the terminating blank line
	 * is not included because afterParseHeadImpl writes it.
	 */
	private String getNewHeadStr()
	{
		if(headRewrite)
		{
			StringBuilder sb=new StringBuilder(headAllStr.length()+16);
			sb.append(this.firstNewLine==null ?this.firstLine : this.firstNewLine).append("\r\n");
			Iterator<java.util.Map.Entry<String,String>> entryItr=this.headMap.entrySet().iterator();
			while(entryItr.hasNext())
			{
				java.util.Map.Entry<String,String> entry=entryItr.next();
				if(entry.getValue()!=null&&!"".equals(entry.getValue()))
				{
					if((!(entry.getKey().equalsIgnoreCase("Connection")))||(this.httpConnAction!=HTTP_CONN_CLOSE))
					{
						sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
					}
				}
			}
			return sb.toString();
		}
		return this.headAllStr;
	}
	
	public void afterParseHeadImpl(ByteBuffer buffer,AbstractLogger logger)
	{
		if((this.headRewrite)&&(requestInterruptMsg==null))//如果被filter过滤了,就不用replace head了
		{
			String newHeadStr=this.getNewHeadStr();
			int newHeadLen=newHeadStr.length();
			int oldHeadLen=this.headAllStr.length();
			// The growth check compares character counts; when the head would grow by more than
			// RESERVE_SIZE, the request is interrupted rather than rewritten.
			if(newHeadLen-oldHeadLen<=RESERVE_SIZE)
			{
				int oldParseIndex=this.parseIndex;
				byte[] headBArr=newHeadStr.getBytes();
				// The new body start is the head bytes plus 2 for the blank CRLF line. Example:
				// old parseIndex 102 and a 110-byte new head give 112, so body bytes from 102 up
				// to the position move to 112.
				this.parseIndex=headBArr.length+2;
				int bufferSize=buffer.position();
				if(this.parseIndex>oldParseIndex)//如果变大
				{
					// The body bytes are copied out first because writing the longer head from
					// offset 0 would otherwise overwrite them.
					byte[] newArr=new byte[bufferSize-oldParseIndex];
					buffer.position(oldParseIndex);
					buffer.get(newArr);
					buffer.limit(buffer.capacity());
					buffer.position(this.parseIndex);
					buffer.put(newArr);
					if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
					{
						logger.info("HttpRequest head be rewrited!body start:["+oldParseIndex+" change to "+this.parseIndex+"];"+"bufferSize:["+bufferSize+" change to "+buffer.position()+"]");
						if(logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
						{
							String lineSeparator=System.getProperty("line.separator");
							logger.debug("HttpRequest NewHead:"+lineSeparator+newHeadStr);
						}
					}
					// The end of the moved body becomes the new data size.
					bufferSize=buffer.position();
				}
				buffer.position(0);
				buffer.put(headBArr);
				buffer.put((byte)'\r');
				buffer.put((byte)'\n');
				if(this.parseIndex<oldParseIndex)//如果变小
				{
					// When the head shrinks it is already written, so the body is copied down from
					// oldParseIndex through the backing array; this relies on the buffer being
					// array-backed.
					byte[] dataArr=buffer.array();
					buffer.put(dataArr,oldParseIndex,bufferSize-oldParseIndex);
					if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
					{
						logger.info("HttpRequest head be rewrited!body start:["+oldParseIndex+" change to "+this.parseIndex+"];"+"bufferSize:["+bufferSize+" change to "+buffer.position()+"]");
						if(logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
						{
							String lineSeparator=System.getProperty("line.separator");
							logger.debug("HttpRequest NewHead:"+lineSeparator+newHeadStr);
						}
					}
				}
				else
				{
					// A head of equal size leaves the body in place, so only the end position is
					// restored.
					buffer.position(bufferSize);
				}
			}
			else
			{
				this.requestInterruptMsg=new ReqFilterInterrupt();
				this.requestInterruptMsg.setResponseMsg("HttpRequest head be rewrited large,it's over "+RESERVE_SIZE);
			}
		}
		int bufferSize=buffer.position();
		// Setting the limit to capacity makes canCacheAllReq compare against the whole buffer
		// capacity.
		buffer.limit(buffer.capacity());
		
		this.reqAllLen=this.parseIndex+this.contentLen;
		int fetchContenLen=bufferSize-this.parseIndex;
		// Bytes read past the head equal to, more than, or less than contentLen mean complete,
		// complete with following bytes, or partial.
		if(fetchContenLen==this.contentLen)
		{
			this.reqDataOk=true;
		}
		else if(fetchContenLen>this.contentLen)
		{
			this.reqDataOk=true;
			this.hasNextReq=true;
			this.bufferSizeWhenNextReq=bufferSize;
		}
		else
		{
			// A partial request still counts as complete when it fits whole in the buffer, e.g. a
			// 200-byte head and a 1000-byte body with a capacity of 4096.
			this.canCacheAllReq=(this.reqAllLen<=buffer.limit());
			if(this.canCacheAllReq) this.reqDataOk=true;
		}
		if(this.reqDataOk)
		{
			this.reqSizeWhenSend=this.reqAllLen;//只转发本请求的数据
		}
		else
		{
			this.reqSizeWhenSend=bufferSize;//先读多少转发多少个字节
		}
		if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) logger.info("HttpRequest:contentLen:"+this.contentLen+";reqAllLen:"+this.reqAllLen);
	}

	public void afterParseHead(ByteBuffer buffer,AbstractLogger logger)
	{
		// Only GET and POST pass; every other method throws here even though parseOneHead accepts
		// eight. A contentLen of -1 is handled as an absent length.
		if("GET".equals(this.method))
		{
			if(this.contentLen==-1)
			{
				this.contentLen=0;
			}
			else if(this.contentLen>0)
			{
				throw new HttpException("request contentLen must be null or 0 in httpGetMode!");
			}
		}
		else if("POST".equals(this.method))
		{
			if(this.contentLen==-1)
			{
				throw new HttpException("request content length is not exists!headInfo:"+headAllStr);
			}
		}
		else
		{
			throw new HttpException("unsupported protocol:"+this.method);
		}
		onRequest(buffer);
		
		if(logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
		{
			String lineSeparator=System.getProperty("line.separator");
			logger.debug("HttpRequest Head:"+lineSeparator+headAllStr);
		}
		// afterParseHeadImpl runs here only when no async filter object is set once onRequest
		// returns.
		if(asyncCtrlObj==null)
		{
			this.afterParseHeadImpl(buffer,logger);
		}
	}
	public int getReqAllLen()
	{
		return this.reqAllLen;
	}
	public boolean isReqDataOk()
	{
		return this.reqDataOk;
	}
	public void toString(StringBuffer sbf)
	{
		super.toString(sbf);
		sbf.append(";method:").append(this.method)
			.append(";reqSizeWhenSend:").append(this.reqSizeWhenSend)
			.append(";reqAllLen:").append(this.reqAllLen)
			.append(";reqDataOk:").append(this.reqDataOk)
			.append(";canCacheAllReq:").append(this.canCacheAllReq)
			.append(";parsedHeadStr:").append(this.headAllStr);
	}
	public boolean isCanCacheAllReq()
	{
		return canCacheAllReq;
	}
	public int getReqSizeWhenSend()
	{
		return reqSizeWhenSend;
	}
	public boolean isHasNextReq()
	{
		return hasNextReq;
	}
	public void setNextReqInfo(boolean hasNextReq,int bufferSize)
	{
		this.hasNextReq=hasNextReq;
		this.bufferSizeWhenNextReq=bufferSize;
	}
	public int getBufferSizeWhenNextReq()
	{
		return bufferSizeWhenNextReq;
	}
	public String getReqUri()
	{
		return this.reqUri;
	}
	/**
	 * Copies headers, method and path into a new HttpReqInfo; requestSize counts the head plus the
	 * body only when contentLen is positive.
	 */
	private void newHttpReqInfo()
	{
		reqInfo=new HttpReqInfo();
		reqInfo.headMap=new HashMap(this.headMap);
		reqInfo.method=this.method;
		reqInfo.reqUri=this.reqUri;
		reqInfo.requestId=this.hpc.getAccessLog().getRequestId();
		Socket skt=this.hpc.getSocket();
		if(skt!=null) reqInfo.setRemoteAddr(skt.getInetAddress().getHostAddress());
		reqInfo.setRequestTime(this.hpc.getAccessLog().getReqStartTime());
		reqInfo.contentLength=this.contentLen;
		reqInfo.setRequestSize(this.parseIndex+(this.contentLen>0 ? this.contentLen : 0));
	}
	
	public ReqFilterInterrupt getRequestInterruptMsg()
	{
		return this.requestInterruptMsg;
	}

	public HttpReqInfo getReqInfo()
	{
		// Built lazily on first use; reset clears it, so the next request gets a fresh one.
		if(this.reqInfo==null) this.newHttpReqInfo();
		return this.reqInfo;
	}

	/**
	 * Example: new URI "/new" turns "GET /old?x=1 HTTP/1.1" into "GET /new?x=1 HTTP/1.1", keeping
	 * the query and version. Header names and values are parallel arrays read at the same index,
	 * and an empty value drops that header when the head is rebuilt.
	 */
	public void doEditHead(ReqFilterEditHead reqResult)
	{
		String newUri=reqResult.getNewUri();
		if((newUri!=null)&&(!"".equals(newUri)))
		{
			this.headRewrite=true;
			if(this.firstNewLine==null) this.firstNewLine=this.firstLine;
			int i=this.firstNewLine.indexOf(' ');
			int j=this.firstNewLine.indexOf(' ',i+1);
			if(this.qryStr==null)
			{
				this.firstNewLine=this.firstNewLine.substring(0,i+1)+newUri+this.firstNewLine.substring(j);
			}
			else
			{
				this.firstNewLine=this.firstNewLine.substring(0,i+1)+newUri+'?'+this.qryStr+this.firstNewLine.substring(j);
			}
			AbstractLogger logger=this.hpc.getServer().getLogger();
			if((logger!=null)&&(logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))) logger.info("HttpRequest:reqUri:"+this.reqUri+" change to"+newUri);
			this.reqUri=newUri;
		}
		String[] headName=reqResult.getHeadName();
		if(headName!=null)
		{
			this.headRewrite=true;
			AbstractLogger logger=this.hpc.getServer().getLogger();
			String[] headValue=reqResult.getHeadValue();
			for(int i=0;i<headName.length;i++)
			{
				String oldValue=this.headMap.get(headName[i]);
				this.headMap.put(headName[i],headValue[i]);
				if((logger!=null)&&(logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)))
				{
					logger.info("HttpRequest:Head["+headName[i]+"]:"+oldValue+" change to"+headValue[i]);
				}
			}
			return ;
		}
	}
	public void setRequestInterruptMsg(ReqFilterInterrupt requestInterruptMsg)
	{
		this.requestInterruptMsg=requestInterruptMsg;
	}

	public HttpProxy.WaitAsyncFilterCtrlObj getAsyncCtrlObj()
	{
		return this.asyncCtrlObj;
	}
	public void setAsyncCtrlObj(HttpProxy.WaitAsyncFilterCtrlObj asyncCtrlObj)
	{
		this.asyncCtrlObj=asyncCtrlObj;
	}
}
