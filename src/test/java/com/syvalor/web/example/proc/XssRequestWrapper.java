package com.syvalor.web.example.proc;

import com.syvalor.web.processor.EncodeRequestWrapper;

import javax.servlet.http.HttpServletRequest;

/** The application's request wrapper: replaces '<' and '>' in parameter values. */
public class XssRequestWrapper extends EncodeRequestWrapper {
	public XssRequestWrapper(HttpServletRequest request) {
		super(request);
		xssStrReplace = true;
	}
}
