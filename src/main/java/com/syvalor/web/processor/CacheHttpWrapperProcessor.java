/*
 * Logs request and response bodies by wrapping both in caching wrappers and writing their heads
 * and bodies to the logger at info level. Two bit masks built from SIGN_REQ and SIGN_RESP decide
 * which side is wrapped (cacheType) and which side is logged (logType). wrapRequest and
 * wrapResponse produce the wrappers, and doIt later reads from them. A side that was not wrapped
 * is only reported with a warning.
 */
package com.syvalor.web.processor;

import com.syvalor.json.JsonUtil;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CacheHttpWrapperProcessor implements HttpWrapperProcessor
{
	protected AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();

	public static final int SIGN_NONE = 0x00;
	public static final int SIGN_REQ = 0x01;
	public static final int SIGN_RESP = 0x02;

	protected final int cacheType;
	protected final int logType;
	/**
	 * By default both sides are wrapped and only the request is logged.
	 */
	public CacheHttpWrapperProcessor()
	{
		this.cacheType = SIGN_REQ | SIGN_RESP;
		this.logType = SIGN_REQ;
	}
	public CacheHttpWrapperProcessor(final int logType)
	{
		this.cacheType = SIGN_REQ | SIGN_RESP;
		this.logType = logType;
	}
	public CacheHttpWrapperProcessor(final int cacheType, final int logType)
	{
		this.cacheType = cacheType;
		this.logType = logType;
	}
	/**
	 * These are flag tests on the masks. For example, cacheType 3 (SIGN_REQ | SIGN_RESP) makes
	 * both isRequestCache and isResponseCache true.
	 */
	protected final boolean isRequestCache()
	{
		if((cacheType & SIGN_REQ) == SIGN_REQ)
		{
			return true;
		}
		return false;
	}
	protected final boolean isResponseCache()
	{
		if((cacheType & SIGN_RESP) == SIGN_RESP)
		{
			return true;
		}
		return false;
	}
	protected final boolean isRequestLog()
	{
		if((logType & SIGN_REQ) == SIGN_REQ)
		{
			return true;
		}
		return false;
	}
	protected final boolean isResponseLog()
	{
		if((logType & SIGN_RESP) == SIGN_RESP)
		{
			return true;
		}
		return false;
	}
	public String getName()
	{
		// For the default masks this gives "CacheHttpWrapperProcessor_3_1".
		return "CacheHttpWrapperProcessor_" + cacheType + "_" + logType;
	}
	protected void logRequest(HttpServletRequest request) throws IOException
	{
		if(request instanceof BodyCacheRequestWrapper)
		{
			BodyCacheRequestWrapper reqWrap = (BodyCacheRequestWrapper)request;
			if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO) == true)
			{
				logger.info("--------------------------RequestHead:---------------------------");
				logger.info(reqWrap.getRequestHeadAsStr());
				logger.info("--------------------------RequestBody:---------------------------");
				logger.info(reqWrap.getRequestBodyAsStr(null));
				logger.info("-----------------------------------------------------------------");
			}
		}else if(logger != null)
		{
			logger.warn("unsupported request class:" + request.getClass());
		}
	}
	protected void logResponse(HttpServletResponse response) throws IOException
	{
		if(response instanceof BodyCacheResponseWrapper)
		{
			BodyCacheResponseWrapper respWrap = (BodyCacheResponseWrapper)response;
			if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO) == true)
			{
				logger.info("--------------------------ResponseHead:---------------------------");
				logger.info(respWrap.getResponseHeadAsStr());
				logger.info("--------------------------ResponseBody:---------------------------");
				// The body is decoded with the response's own character encoding, or with UTF-8
				// when none is set.
				String respText = respWrap.getResponseBodyAsStr(null);
				String contentType = response.getContentType();//"application/json;charset=UTF-8" 
				// Any content type containing "json" is pretty-printed. If that fails, the error
				// is logged and the raw text is logged instead.
				if(contentType != null && contentType.contains("json") == true)
				{
					try
					{
						respText = JsonUtil.prettyJson(respText);
					}catch(Exception e)
					{
						logger.error("prettyJson error", e);
					}
				}
				logger.info(respText);
				logger.info("------------------------------------------------------------------");
			}
		}else if(logger != null)
		{
			logger.warn("unsupported response class:" + response.getClass());
		}
	}
	/**
	 * Always returns true, so logging never stops further processing.
	 */
	public boolean doIt(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		if(isRequestLog() == true)
		{
			logRequest(request);
		}
		if(isResponseLog() == true)
		{
			logResponse(response);
		}
		return true;
	}

	public void initProcessor(Object obj)
	{

	}

	public void destroyProcessor(Object obj)
	{

	}
	public HttpServletRequest wrapRequest(HttpServletRequest request)
	{
		if(isRequestCache() == true)
		{
			// Returns null instead of stacking a second caching wrapper on a request that is
			// already wrapped.
			if(request instanceof BodyCacheRequestWrapper)
			{
				return null;
			}
			return new BodyCacheRequestWrapper(request);
		}
		return null;
	}

	public HttpServletResponse wrapResponse(HttpServletResponse response)
	{
		if(isResponseCache() == true)
		{
			if(response instanceof BodyCacheResponseWrapper)
			{
				return null;
			}
			BodyCacheResponseWrapper resp = new BodyCacheResponseWrapper(response);
			// Caching is switched on at once, before any code can take the stream or writer,
			// because setCache throws once that has happened in non-cache mode.
			resp.setCache(true);
			return resp;
		}
		return null;
	}
}
