/*
 * Response counterpart of OrigHttpRequest, exposing the wrapped response.
 */
package com.syvalor.web;

import javax.servlet.http.HttpServletResponse;

public interface OrigHttpResponse {
	public HttpServletResponse getOrigHttpResponse();
}
