/*
 * Pairs a URL pattern with an HttpServlet and initializes the servlet lazily, on its first
 * matching URI.
 */
package com.syvalor.http.servlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class ServletCfg
{
	
	private String	matchUrlPattern;
	private HttpServlet	httpServlet;
	private boolean init;
	
	/**
	 * With a non-empty root the pattern must start exactly at offset root.length(): root /sys, uri
	 * /sys/hello/x and pattern /hello give indexOf 4, which is a match. With an empty root the uri
	 * must equal the pattern. A failed init is rethrown as RuntimeException and tried again on the
	 * next match.
	 */
	public boolean matchUri(String root, String uri)
	{
		boolean match = false;
		int l = root.length();
		if(l>0)
		{
			match = uri.indexOf(matchUrlPattern, l)==l;
		}
		else
		{
			match = uri.equals(matchUrlPattern);
		}
		if(match)
		{
			if(!init)
			{
				try
				{
					httpServlet.init();
					init = true;
				}
				catch(ServletException e)
				{
					throw new RuntimeException(e);
				}
			}
		}
		return match;
	}
	
	public String getMatchUrlPattern()
	{
		return matchUrlPattern;
	}
	public void setMatchUrlPattern(String matchUrlPattern)
	{
		this.matchUrlPattern = matchUrlPattern;
	}
	public HttpServlet getHttpServlet()
	{
		return httpServlet;
	}
	public void setHttpServlet(HttpServlet httpServlet)
	{
		this.httpServlet = httpServlet;
	}

}
