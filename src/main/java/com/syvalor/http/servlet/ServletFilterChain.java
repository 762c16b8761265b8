/*
 * Walks the configured filters for one request URI and skips those whose pattern does not match.
 * After the last filter it hands the request to the servlet worker.
 */
package com.syvalor.http.servlet;

import com.syvalor.http.service.AbstractHttpRequest;
import com.syvalor.http.service.AbstractHttpResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServletFilterChain implements javax.servlet.FilterChain
{
	private java.util.List<FilterCfg> filterList;
	private HttpServletWorker finalAction;
	private String uri;
	
	public ServletFilterChain(java.util.List<FilterCfg> filterList, HttpServletWorker finalAction, String uri)
	{
		this.filterList = filterList;
		this.finalAction = finalAction;
		this.uri = uri;
	}
	
	/**
	 * Position in the filter list; it only grows, so each chain instance serves one pass through
	 * the filters.
	 */
	private int index = 0;
	public void doFilter(ServletRequest req, ServletResponse resp)
			throws IOException, ServletException
	{
		if(index<filterList.size())
		{
			FilterCfg cfg = filterList.get(index++);
			if(cfg.matchUri(uri))
			{
				cfg.getFilter().doFilter(req, resp, this);				
			}
			else
			{
				this.doFilter(req, resp);
			}
		}
		else
		{
			// req and resp must still be the server's own request and response types, or the casts
			// fail. Checked exceptions are wrapped in RuntimeException, and unchecked ones are
			// rethrown as they are.
			try
			{
				finalAction.doItByServlet(
						(AbstractHttpRequest)req, (AbstractHttpResponse) resp);
			}
			catch(Exception e)
			{
				if(e instanceof RuntimeException)
				{
					throw (RuntimeException) e;
				}
				throw new RuntimeException(e);
			}
		}
	}
	
}
