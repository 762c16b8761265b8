package com.syvalor.http.servlet;

import com.syvalor.http.service.AbstractHttpRequest;
import com.syvalor.http.service.AbstractHttpResponse;
import com.syvalor.http.service.HttpWorkContext;
import com.syvalor.http.service.HttpWorker;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Worker of NIOHttpServletServer: runs the matching servlet filters, then the base dispatch, where
 * a registered servlet whose pattern matches the uri serves the request.
 */
public class HttpServletWorker extends HttpWorker
{
	public HttpServletWorker(HttpWorkContext ctx)
	{
		super(ctx);
	}

	@Override
	protected void doIt(AbstractHttpRequest request, AbstractHttpResponse response) throws Exception
	{
		List<FilterCfg> filterList = ((NIOHttpServletServer) httpWorkContext.getServer()).getHttpFilterList();
		if (filterList != null)
		{
			new ServletFilterChain(filterList, this, request.getRequestURI()).doFilter(
					(HttpServletRequest) request, (HttpServletResponse) response);
		}
		else
		{
			super.doIt(request, response);
		}
	}

	@Override
	protected boolean handleSelfResource(AbstractHttpRequest request, AbstractHttpResponse response) throws Exception
	{
		ArrayList<ServletCfg> servletList = ((NIOHttpServletServer) httpWorkContext.getServer()).getHttpServletList();
		if (servletList != null)
		{
			for (int i = 0; i < servletList.size(); i++)
			{
				ServletCfg cfg = servletList.get(i);
				if (cfg.matchUri(request.getContextPath(), request.getRequestURI()))
				{
					cfg.getHttpServlet().service((HttpServletRequest) request, (HttpServletResponse) response);
					return true;
				}
			}
		}
		return super.handleSelfResource(request, response);
	}
}
