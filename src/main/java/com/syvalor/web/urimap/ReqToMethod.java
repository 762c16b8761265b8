/*
 * Defines how a request matched by a UriMapConfig becomes a call on an action class. An
 * implementation is initialized for one class, filters the allowed methods, picks one per request,
 * builds its arguments, supplies the Render, and offers defaultHandle, which may throw
 * IOException.
 */
package com.syvalor.web.urimap;

import com.syvalor.web.processor.UriDispatcher;
import com.syvalor.web.view.Render;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ReqToMethod {
	void init(UriDispatcher uriDispatcher, Class<?> actCls);
	boolean isAllowedMethod(UriDispatcher uriDispatcher, Method mth);
	Method getMethod(UriMapConfig umc, HttpServletRequest req);
	Object[] getMethodAgrs(UriMapConfig umc, HttpServletRequest req,HttpServletResponse resp);
	Render getRender(UriDispatcher uriDispatcher);
	Object defaultHandle(UriMapConfig umc, HttpServletRequest req,HttpServletResponse resp)throws IOException;
}
