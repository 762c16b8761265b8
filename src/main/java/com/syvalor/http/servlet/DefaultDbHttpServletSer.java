package com.syvalor.http.servlet;

import com.syvalor.dboperate.transaction.ClientTransaction;
import com.syvalor.http.service.DbHttpServiceBiz;
import com.syvalor.http.service.DefaultDbHttpService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The database http service (DefaultDbHttpService) for servlet containers: the same methods,
 * request and response formats, TRANSFLAG/TRANSID transactions and error behaviour.
 */
public class DefaultDbHttpServletSer
{
	private static DefaultDbHttpServletSer servletInstance = new DefaultDbHttpServletSer();

	public static DefaultDbHttpServletSer getServletInstance()
	{
		return servletInstance;
	}

	/**
	 * Takes the method from the request parameter "method".
	 */
	public void processIt(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		processIt(request.getParameter("method"), request, response);
	}

	public void processIt(String method, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		DefaultDbHttpService service = DefaultDbHttpService.getInstance();
		String transFlag = request.getParameter(DbHttpServiceBiz.NEEDTRANSFLAG);
		if ((method == null || "".equals(method)) && transFlag == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "not found resource:" + request.getRequestURI());
			return;
		}
		String invokerInfo = request.getHeader(DbHttpServiceBiz.SQL_INVOKER_KEY);
		if (invokerInfo == null)
			invokerInfo = request.getRemoteAddr();
		ClientTransaction trans = service.openTrans(transFlag, request.getParameter(DbHttpServiceBiz.TRANSID));
		if (trans != null)
			response.setHeader(DbHttpServiceBiz.TRANSID, trans.getCurrTransId());
		response.setContentType("application/octet-stream");
		service.processInTrans(method, trans, transFlag, request.getInputStream(), response.getOutputStream(), invokerInfo);
	}
}
