/*
 * Serves pre-compressed static resources whose URI has the form "name.gz.ext", as one filter step.
 * doIt checks the URI pattern and decides from the request headers whether the client accepts
 * gzip. It then asks getResource and getResourceDate for the content and its timestamp, and either
 * writes the content, answers 304, forwards to the uncompressed URI or lets the request continue.
 * Here getResource returns null, so gzip clients pass on and other clients are forwarded.
 * servletContext must be set before content is served, because the MIME type is read from it.
 */
package com.syvalor.web.processor;

import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.stream.StreamUtil;
import com.syvalor.web.FilterProcessor;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GzipResourceChk implements FilterProcessor
{
	protected static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	protected String gzResourceSuffix = ".gz.";//class.gz.js,class.gz.css
	protected ServletContext servletContext;
	public String getName()
	{
		return "GzipResourceChk";
	}
	protected boolean isClientSupportGzip(HttpServletRequest httpReq)
	{
		boolean supportGzip = false;//"gzip, deflate"
		String acceptEncoding = httpReq.getHeader("Accept-Encoding");
		// Requires "gzip" in Accept-Encoding, in any case, and rejects user agents containing
		// "MSIE 6."; a missing User-Agent counts as gzip support.
		if(acceptEncoding != null && acceptEncoding.toLowerCase().indexOf("gzip") != -1)
		{
			String userAgent = httpReq.getHeader("User-Agent");
			if(userAgent == null)
			{
				supportGzip = true;
			}else
			{
				if(userAgent != null && userAgent.indexOf("MSIE 6.") == -1)
				{
					supportGzip = true;
				}
			}
		}
		return supportGzip;
	}
	protected boolean matchResource(HttpServletRequest httpReq)
	{
		// A null suffix matches every URI.
		if(gzResourceSuffix == null)
		{
			return true;
		}
		String requestURI = httpReq.getRequestURI();//contains context path.
		int i = requestURI.lastIndexOf(gzResourceSuffix);
		if(i == -1)
		{
			return false;
		}
		int j = requestURI.lastIndexOf('.');
		// The suffix must end at the last dot. For "/a.gz.js", i is 2 and j is 5, so 2+4 equals
		// 5+1 and the URI matches. "/a.gz.min.js" gives 6 against 10 and does not match.
		if((i + gzResourceSuffix.length()) == (j + 1))
		{
			return true;
		}
		return false;
	}
	protected boolean checkModified(HttpServletRequest httpReq, long modDate)
	{
		long since = httpReq.getDateHeader("If-Modified-Since");
		// Only an exact match counts as unchanged. A missing header gives -1 from getDateHeader,
		// which differs from any real timestamp, so the content is sent.
		if(modDate != since)
		{
			return true;
		}
		return false;
	}
	public boolean doIt(HttpServletRequest httpReq, HttpServletResponse httpResp) throws IOException, ServletException
	{
		if(matchResource(httpReq) == true)
		{
			boolean supportGzip = isClientSupportGzip(httpReq);
			String newUri = httpReq.getRequestURI();
			if(!supportGzip)
			{
				newUri = getNewUriForClientUnsupportedGzip(httpReq);
			}else
			{
				httpResp.setHeader("Content-Encoding", "gzip");
			}
			Object is = getResource(httpReq, supportGzip, newUri);
			long modTime = getResourceDate(httpReq, supportGzip, newUri);
			if(is != null)
			{
				if(checkModified(httpReq, modTime) == true)//304 response version control
				{
					// The type comes from the final extension, so "/a.gz.js" is served with the
					// JavaScript type while Content-Encoding marks the body as compressed.
					String mimeType = servletContext.getMimeType(newUri);//by file name
					if(mimeType != null && mimeType.length() > 0)
					{
						httpResp.setContentType(mimeType);
					}
					if(modTime > 0)
					{
						httpResp.setDateHeader("Last-Modified", modTime);
					}
					if(is instanceof byte[])
					{
						byte[] bArr = (byte[])is;
						httpResp.setContentLength(bArr.length);
						httpResp.getOutputStream().write(bArr);
					}else if(is instanceof InputStream)
					{
						// Stream content is copied without setting a Content-Length.
						StreamUtil.inputStreamMoveOutputStream((InputStream)is, httpResp.getOutputStream());
					}else
					{
						throw new RuntimeException("unsupported outputStream class:" + is.getClass());
					}
				}else
				{
					httpResp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				}
				// False tells the caller the response is complete; true lets later processing
				// handle the request.
				return false;
			}else if(!supportGzip)
			{
				doClientUnsupportedGzip(httpReq, httpResp, newUri);
				return false;
			}//否则,资源不存在,交由其他处理
		}
		// Reached for URIs that do not match the pattern, and for gzip clients whose resource was
		// not found.
		return true;
	}
	protected String getNewUriForClientUnsupportedGzip(HttpServletRequest httpReq)
	{
		String requestURI = httpReq.getRequestURI();//contains context path.
		int i = requestURI.lastIndexOf(gzResourceSuffix);
		int j = requestURI.lastIndexOf('.');
		// Drops the context path and the ".gz" part. For example, "/app/js/a.gz.js" becomes
		// "/js/a.js".
		return requestURI.substring(httpReq.getContextPath().length(), i) + requestURI.substring(j);
	}
	protected void doClientUnsupportedGzip(HttpServletRequest httpReq, HttpServletResponse httpResp, String newUri) throws ServletException, IOException
	{
		// The forward path is relative to the context, which is why the context path was cut from
		// newUri.
		RequestDispatcher dispatcher = httpReq.getRequestDispatcher(newUri);
		dispatcher.forward(httpReq, httpResp);
	}
	/**
	 * @param httpReq
	 * @param supportGzip
	 * @param newUri(not encodeURI)
	 * @return object, if is byte[] or is InputStream
	 */
	protected Object getResource(HttpServletRequest httpReq, boolean supportGzip, String newUri)
	{//static resource
		return null;
	}
	/**
	 * @param httpReq
	 * @param supportGzip
	 * @param newUri(not encodeURI)
	 * @return modified date or 0 without
	 */
	protected long getResourceDate(HttpServletRequest httpReq, boolean supportGzip, String newUri)
	{
		// Zero means no date is known, so no Last-Modified header is set.
		return 0;
	}
	public String getGzResourceSuffix()
	{
		return gzResourceSuffix;
	}

	public void setGzResourceSuffix(String gzResourceSuffix)
	{
		this.gzResourceSuffix = gzResourceSuffix;
	}

	public void initProcessor(Object obj)
	{

	}

	public void destroyProcessor(Object obj)
	{

	}

	public ServletContext getServletContext()
	{
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext)
	{
		this.servletContext = servletContext;
	}
}
