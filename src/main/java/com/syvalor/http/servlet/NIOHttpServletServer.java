/*
 * Specializes the NIO HTTP server for servlet use: its factory methods supply servlet-aware
 * workers, requests, responses and sessions, and it holds the registered servlet and filter
 * configurations. Filters are initialized after the base server's afterStart and destroyed after
 * its onStop, so their lifetime matches the running server. Both registration lists are created on
 * the first add, so their getters return null until then.
 */
package com.syvalor.http.servlet;

import com.syvalor.http.service.AbstractHttpRequest;
import com.syvalor.http.service.AbstractHttpResponse;
import com.syvalor.http.service.AbstractHttpSession;
import com.syvalor.http.service.HttpWorkContext;
import com.syvalor.http.service.HttpWorker;
import com.syvalor.http.service.NIOEndPoint;
import com.syvalor.http.service.NIOHttpServer;
import com.syvalor.http.service.NIOSelectorMgr;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.log.ConsoleOrFileLogger;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;

public class NIOHttpServletServer extends NIOHttpServer
{
	public NIOHttpServletServer()
	{
		super();		
	}
	
	public NIOHttpServletServer(AbstractLogger logger)
	{
		super(logger);
	}

	public HttpWorker newHttpWorker(HttpWorkContext ctx)
	{
		return new HttpServletWorker(ctx);
	}


	protected AbstractHttpRequest newHttpRequest(NIOEndPoint endPoint)
	{
		return new NIOHttpServletRequest(endPoint);
	}


	protected AbstractHttpResponse newHttpResponse(NIOEndPoint endPoint)
	{
		return new NIOHttpServletResponse(endPoint);
	}


	protected AbstractHttpSession newHttpSession()
	{
		return new NIOHttpSession(this);
	}


	protected NIOSelectorMgr newNIOSelectorMgr(int selectIndex)
			throws IOException
	{
		return new NIOSelectorMgr(this, selectIndex);
	}

	protected ArrayList<ServletCfg> httpServletList = null;
	protected java.util.List<FilterCfg> httpFilterList = null;

	public void addHttpServlet(ServletCfg httpServlet)
	{
		if (httpServletList == null)
		{
			httpServletList = new ArrayList<ServletCfg>();
		}
		httpServletList.add(httpServlet);
	}

	public ArrayList<ServletCfg> getHttpServletList()
	{
		return httpServletList;
	}


	public void addHttpFilter(FilterCfg httpFilter)
	{
		if (httpFilterList == null)
		{
			httpFilterList = new ArrayList<FilterCfg>();
		}
		httpFilterList.add(httpFilter);
	}

	
	public java.util.List<FilterCfg> getHttpFilterList()
	{
		return httpFilterList;
	}
	
	public void afterStart()
	{
		super.afterStart();
		// Each filter gets init(null), so no FilterConfig is passed; a ServletException is printed
		// and the remaining filters are still initialized.
		if (httpFilterList != null)
		{			
			for(int i=0; i<httpFilterList.size();i++)
			{
				try
				{
					httpFilterList.get(i).getFilter().init(null);
				}
				catch (ServletException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public void onStop()
	{
		super.onStop();
		if (httpFilterList != null)
		{			
			// Filters are destroyed in registration order, the same order init used.
			for(int i=0; i<httpFilterList.size();i++)
			{
				httpFilterList.get(i).getFilter().destroy();
			}
		}
	}

	/**
	 * Runs a demo server under context root sys after printing its mapping root URL; the log level
	 * is raised to warnings only after that print, so construction and setup log at the debug
	 * level.
	 */
	public static void main(String args[])
	{
		ConsoleOrFileLogger logger = ConsoleOrFileLogger.getDebugLogger();

		NIOHttpServletServer server = new NIOHttpServletServer(logger);
		server.setWebContextRoot("sys");
		System.out.println(server.getMappingRootUrl());
		logger.setLogLevel(AbstractLogger.LOGLEVEL_WARN);

		server.setDaemon(false);
		server.start();
	}
}
