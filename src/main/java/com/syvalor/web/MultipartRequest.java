package com.syvalor.web;

import javax.servlet.http.HttpServletRequest;

/**
 * A multipart/form-data request whose file parts are read by field name.
 */
public interface MultipartRequest extends HttpServletRequest, OrigHttpRequest {
	public RequestFile getParameterFile(String name);

	public RequestFile[] getParameterFiles(String name);
}
