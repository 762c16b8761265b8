/*
 * Maps one exact request path, written with a leading caret, to a dispatcher. The factory accepts
 * any uri that starts with "^/", setUri stores the path without the caret, and matches compares
 * that path with the request URI minus the context path, ignoring the serviceUri argument.
 */
package com.syvalor.web.urimap;

import com.syvalor.web.processor.UriDispatcher;

import javax.servlet.http.HttpServletRequest;

/**
 * uri必須是根路径有效路径producedir有效
 */
public class AbsoluteUriMapConfig extends ComplexUriMapConfig {
	private String matchUri;
	public AbsoluteUriMapConfig(UriDispatcher uriDispatcher){
		super(uriDispatcher);
	}

	/**
	 * 绝对url路径以^为标记,如^/prod/index
	 */
	public void setUri(String uri){
		if (uri == null || uri.equals("")) {
			throw new IllegalArgumentException("uri is null");
		}
		if (!uri.startsWith("^/")) {
			throw new IllegalArgumentException("uri must be start with '^/'");
		}
		this.uri=uri;
		// For example, "^/prod/index" is stored for matching as "/prod/index".
		matchUri=uri.substring(1);
	}
	
	public static ComplexUriMapConfig tryInstanceComplexUri(String uri, UriDispatcher uriDispatcher){
		if(uri==null||uri.startsWith("^/")==false){
			return null;
		}
		return new AbsoluteUriMapConfig(uriDispatcher);
	}
	
	public boolean matches(HttpServletRequest request, String serviceUri){
		String contextPath = request.getContextPath();
		String reqUri=request.getRequestURI();
		int l = contextPath.length();
		// With a request URI of "/app/prod/index" and a context path of "/app", the compared value
		// is "/prod/index". Anything after a '?' is cut off before the comparison.
		int questionMarkIndex = reqUri.indexOf('?');
		if(questionMarkIndex==-1){
			serviceUri=reqUri.substring(l);
		}
		else{
			serviceUri=reqUri.substring(l, questionMarkIndex);
		}
		
		return matchUri.equals(serviceUri);
	}	
}
