/*
 * Wraps a request and delegates every call to it, overriding nothing.
 */
package com.syvalor.web.processor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class NoEncodeRequestWrapper extends HttpServletRequestWrapper {


	public NoEncodeRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}
