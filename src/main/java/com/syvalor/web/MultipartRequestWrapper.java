/*
 * Lets an outer request wrapper answer file lookups by delegating them to a multipart request
 * parsed further down the chain, while all other calls go to the outer request.
 */
package com.syvalor.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class MultipartRequestWrapper extends HttpServletRequestWrapper implements
		MultipartRequest {
	private MultipartRequest multiReq;
	private HttpServletRequest req;

	MultipartRequestWrapper(MultipartRequest multiReq, HttpServletRequest req) {
		super(req);
		this.multiReq = multiReq;
		this.req = req;
	}

	public RequestFile getParameterFile(String name) {
		return multiReq.getParameterFile(name);
	}

	public RequestFile[] getParameterFiles(String name) {
		return multiReq.getParameterFiles(name);
	}

	public HttpServletRequest getOrigHttpRequest() {
		return req;
	}
}
