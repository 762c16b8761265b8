/*
 * Filter processor that can also wrap the request and response objects before they go further.
 */
package com.syvalor.web.processor;

import com.syvalor.web.FilterProcessor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpWrapperProcessor extends FilterProcessor{
	public HttpServletRequest wrapRequest(HttpServletRequest req);
	public HttpServletResponse wrapResponse(HttpServletResponse resp);
}
