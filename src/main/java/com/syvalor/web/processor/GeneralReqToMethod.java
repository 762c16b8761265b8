/*
 * Supplies a ReqToMethod that hands method checks and argument building to the UriDispatcher,
 * while method lookup, render and default handling all return null.
 */
package com.syvalor.web.processor;

import com.syvalor.web.urimap.ReqToMethod;
import com.syvalor.web.urimap.UriMapConfig;
import com.syvalor.web.view.Render;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GeneralReqToMethod implements ReqToMethod
{
	
	public GeneralReqToMethod()
	{
	}
	
	public void init(UriDispatcher uriDispatcher, Class<?> serviceCls)
	{

	}
	
	public boolean isAllowedMethod(UriDispatcher uriDispatcher, Method method)
	{
		// Whether a method is allowed is decided by the dispatcher's chkMethod.
		return uriDispatcher.chkMethod(method);
	}
	
	public Method getMethod(UriMapConfig mapping, HttpServletRequest request)
	{
		return null;
	}

	public Object[] getMethodAgrs(UriMapConfig uriMapCfg, HttpServletRequest request, HttpServletResponse response)
	{
		// The arguments are built by the dispatcher held in the mapping config.
		UriDispatcher uriDisp = uriMapCfg.getUriDispatcher();
		return uriDisp.getInputArgsFromReq(uriMapCfg, request, response);
	}

	public Render getRender(UriDispatcher uriDispatcher)
	{
		return null;
	}

	public Object defaultHandle(UriMapConfig uriMapCfg, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		return null;
	}
}
