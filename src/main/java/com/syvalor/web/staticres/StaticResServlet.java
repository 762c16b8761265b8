/*
 * Serves files found through a ConfigurableClassLoader over HTTP, answering conditional GET
 * requests with 304 and HEAD requests with headers only. service strips the context path and the
 * getUriPrefix prefix, drops a leading slash, and rejects any path with a ".." segment or one that
 * fails isAllowedResource. It then asks the loader for the resource and hands it to doIt, which
 * checks checkNotModified first, then sets length and MIME type before copying the stream. As
 * shown, getClassLoader returns null, so service serves nothing unless getClassLoader is
 * overridden. servletContext must be set through setServletContext before doIt runs, because init
 * does not assign it.
 */
package com.syvalor.web.staticres;

import com.syvalor.util.loader.ConfigurableClassLoader;
import com.syvalor.util.resource.Resource;
import com.syvalor.util.stream.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticResServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final String HEADER_ETAG = "ETag";
	private static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String HEADER_IF_NONE_MATCH = "If-None-Match";
	private static final String HEADER_LAST_MODIFIED = "Last-Modified";
	private static final String METHOD_GET = "GET";
	public static final String METHOD_HEAD = "HEAD";

	protected ServletContext servletContext;
	protected String allowedResReg=null;
	protected Pattern allowedResRegPtn = null;
	public void init(ServletConfig config)throws ServletException{
	}
	protected ConfigurableClassLoader getClassLoader(){
		return null;
	}
	protected String getUriPrefix(){
		return null;
	}
	public void destroy(){
	}

	/**
	 * Utility to check for not modified state.
	 * @param request the request
	 * @param response the response
	 * @param lastModifiedTimestamp the lastModifiedTimeStamp of the requested resource
	 * @return <code>true</code> if we can assume a cached version in the browser,
	 * <code>false</code> if we need to serve it with actual content
	 */
	public boolean checkNotModified(HttpServletRequest request, HttpServletResponse response, long lastModifiedTimestamp) {
		// A negative timestamp means the modification time is unknown, so no conditional handling
		// happens, no Last-Modified header is set, and the resource is always sent.
		if (lastModifiedTimestamp >= 0) {
			long ifModifiedSince = request.getDateHeader(HEADER_IF_MODIFIED_SINCE);
			// The timestamp is truncated to whole seconds because HTTP dates carry no
			// milliseconds: 5999 becomes 5000, so a header that echoes Last-Modified compares
			// equal. A missing header gives -1 from getDateHeader, which is never at least a
			// non-negative value.
			boolean notModified = (ifModifiedSince >= (lastModifiedTimestamp / 1000 * 1000));
			// Only GET gets a 304. A not-modified HEAD falls to the else branch and still receives
			// Last-Modified, but the method returns true, so doIt stops before writing length,
			// type or body.
			if (notModified && METHOD_GET.equals(request.getMethod())) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			}
			else {
				response.setDateHeader(HEADER_LAST_MODIFIED, lastModifiedTimestamp);
			}
			return notModified;
		}
		return false;
	}
	public boolean isAllowedResource(String uri){
		// JSP sources and class files are refused whatever the pattern says. If a pattern is set,
		// it must match the whole relative URI, because matches() is used rather than find().
		if(uri.endsWith(".jsp")||uri.endsWith(".class")){
			return false;
		}
		if(allowedResRegPtn!=null && !allowedResRegPtn.matcher(uri).matches()){
			return false;
		}
		return true;
	}
	public void doIt(HttpServletRequest request, HttpServletResponse response, Resource resource)throws ServletException, IOException {
		if (checkNotModified(request, response,resource.lastModified())) {
			return;
		}
		long length = resource.contentLength();
		// setContentLength takes an int, so longer content is rejected here rather than silently
		// truncated by the cast below.
		if (length > Integer.MAX_VALUE) {
			throw new IOException("Resource content too long (beyond Integer.MAX_VALUE): " + resource);
		}
		response.setContentLength((int) length);


		String mimeType = servletContext.getMimeType(resource.getFilename());
		if (mimeType != null && mimeType.length() > 0) {
			response.setContentType(mimeType);
		}
		// HEAD gets the same length and type headers as GET but returns before the resource stream
		// is opened.
		if (METHOD_HEAD.equals(request.getMethod())) {
			return;
		}
		InputStream is=resource.getInputStream();
		try {			
			StreamUtil.inputStreamMoveOutputStream(is, response.getOutputStream());
		}
		finally{
			// The finally block closes the resource stream even when the copy throws. The response
			// output stream is left to the container.
			is.close();
		}
	}
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String contextPath = request.getContextPath();
		String reqUri=request.getRequestURI();
		if(contextPath!=null && contextPath.length()>0){
			// The context path and prefix are removed by length without comparing text. For
			// example, context "/app" and prefix "/static" turn "/app/static/css/a.css" into
			// "/css/a.css", then "css/a.css".
			reqUri=reqUri.substring(contextPath.length());
		}
		String uriPrefix = getUriPrefix();
		if(uriPrefix!=null && uriPrefix.length()>0){
			reqUri=reqUri.substring(uriPrefix.length());
		}
		if(reqUri.startsWith("/")){
			reqUri=reqUri.substring(1);
		}
		// Rejected paths, and paths the loader cannot find, return without setting a status or
		// writing a body.
		if(containsParentSegment(reqUri) || !isAllowedResource(reqUri)){
			return;
		}
		ConfigurableClassLoader cld=getClassLoader();
		if(cld!=null){
			Resource res=cld.getSelfResource(reqUri);
			if(res!=null){
				this.doIt(request, response, res);
				return;
			}
		}
	}
	private static boolean containsParentSegment(String uri){
		// The split uses both forward and back slashes, so "a\..\b" is caught just like "a/../b".
		// A name such as "..x" is not a parent segment.
		String[] segments = uri.split("[/\\\\]");
		for(int i=0;i<segments.length;i++){
			if("..".equals(segments[i])){
				return true;
			}
		}
		return false;
	}
	public ServletContext getServletContext() {
		return servletContext;
	}
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	public String getAllowedResReg() {
		return allowedResReg;
	}
	public void setAllowedResReg(String allowedResReg) {
		// Compiling first means an invalid expression throws before either field changes. Passing
		// null throws as well, so this setter cannot clear an existing pattern.
		Pattern ptn = Pattern.compile(allowedResReg);
		this.allowedResRegPtn=ptn;
		this.allowedResReg = allowedResReg;
	}
	public Pattern getAllowedResRegPtn() {
		return allowedResRegPtn;
	}

}
