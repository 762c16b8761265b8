package com.syvalor.web.example.ctrl;

import com.syvalor.web.processor.UriDispatcher;
import com.syvalor.web.urimap.UriMatch;

import javax.servlet.http.HttpServletRequest;

/** Matches any request that carries the X-Route header. */
public class HeaderUriMatch implements UriMatch {
	public boolean matches(UriDispatcher reqDispatcher, HttpServletRequest request) {
		return request.getHeader("X-Route") != null;
	}

	public String getUriText() {
		return "class:" + getClass().getName();
	}
}
