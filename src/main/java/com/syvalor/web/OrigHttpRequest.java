/*
 * Exposes the request a wrapper was built around, letting wrapRequest walk wrapper chains.
 */
package com.syvalor.web;

import javax.servlet.http.HttpServletRequest;

public interface OrigHttpRequest {
	public HttpServletRequest getOrigHttpRequest();
}
