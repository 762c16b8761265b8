/*
 * Serves one HTTP request on the calling thread. run parses the header, settles the Connection
 * header, and passes the request through the server's filters, if any, to doItByServlet. Dispatch
 * tries, in order: static resources matching allowDownResourcePtn, a servlet whose path equals the
 * URI, the built-in httpServerDesc and stopServer methods, and finally the shared
 * DefaultDbHttpService. Afterwards any unread request data is consumed, the response is finished
 * normally or with the error, and the request is finished.
 */
package com.syvalor.http.service;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.stream.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class HttpWorker implements Runnable
{
    protected HttpWorkContext httpWorkContext;
    /**
     * Shared by every worker in the process. Its logger comes from the first worker whose server
     * has one.
     */
    private static DefaultDbHttpService dbService = DefaultDbHttpService.getInstance();

    public static DefaultDbHttpService getDefaultService()
    {
        return dbService;
    }
    
    public HttpWorker(HttpWorkContext httpWorkContext)
    {
        this.httpWorkContext = httpWorkContext;
        // The logger is checked once without the lock and again under it, so concurrent first
        // workers set it only once.
        if(dbService.getLogger()==null && httpWorkContext.server.logger!=null)
        {
            synchronized(dbService)
            {
                if(dbService.getLogger()==null)
                    dbService.setLogger(httpWorkContext.server.logger);
            }
        }
    }

    protected void resource2Response(String uri,AbstractHttpResponse response) throws IOException
    {
        String mappingRootPath = httpWorkContext.server.mappingRootPath;
        InputStream is=null;
        String urlStrTmp="";
        // The path check runs before any lookup, so a URI that climbs out with .. gets 404.
        if(!staysBelowRoot(uri))
        {
            response.setResponseStatus(404);
            response.getWriter().println("not found resource:"+uri);
            return;
        }
        if(mappingRootPath==null)
        {
            // Class loader resource names take no leading slash, so /img/a.png becomes img/a.png.
            if(uri.charAt(0)=='/')
                uri = uri.substring(1);


            is = this.getClass().getClassLoader().getResourceAsStream(uri);
        }
        else if(mappingRootPath.startsWith("classpath:"))
        {
            // Drops the 10 characters of the classpath: prefix. With mappingRootPath classpath:web
            // and uri /a.js, the name looked up is web/a.js.
            urlStrTmp = mappingRootPath.substring(10)+uri;
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(urlStrTmp);
        }
        else
        {
            // A missing file leaves is null, so it answers 404 like a missing class loader resource.
            urlStrTmp = mappingRootPath+uri;
            File file = new File(urlStrTmp);
            is = file.isFile() ? new FileInputStream(file) : null;
        }

        if(is!=null)
        {
            try
            {
                // The stream is closed in finally, even when copying into the response fails.
                StreamUtil.inputStreamMoveOutputStream(is,response.getBodyOutputStream());
            }
            finally
            {
                is.close();
            }
        }
        else
        {
            response.setResponseStatus(404);
            response.getWriter().println("not found resource:"+uri);
        }
    }

    /**
     * Splits the URI on slash and backslash and tracks a depth. Empty and . segments are skipped,
     * a name adds one and .. subtracts one; going below zero means the path leaves the root. For
     * a/../../x the depth goes 1, 0, -1, so it fails. For a/b/../c it goes 1, 2, 1, 2 and passes.
     */
    private static boolean staysBelowRoot(String uri)
    {
        int depth = 0;
        for (String seg : uri.split("[/\\\\]"))
        {
            if (seg.isEmpty() || ".".equals(seg))
                continue;
            if ("..".equals(seg))
            {
                if (--depth < 0)
                    return false;
            }
            else
            {
                depth++;
            }
        }
        return true;
    }

    protected boolean handlePublicResource(AbstractHttpRequest request,AbstractHttpResponse response) throws IOException
    {
        // Reads the URI from the work context, not the parameter, and strips the context path.
        // With uri /app/img/a.png and contextPath /app, the pattern is matched against /img/a.png.
        String uri = httpWorkContext.request.uri;
        String root = httpWorkContext.request.contextPath;
        uri = uri.substring(root.length());
        if (httpWorkContext.server.allowDownResourcePtn.matcher(uri).matches())
        {
            this.resource2Response(uri,response);
            return true;
        }
        return false;
    }

    protected boolean handleSelfResource(AbstractHttpRequest request,AbstractHttpResponse response) throws Exception
    {
        ArrayList<HttpServletIntf> servletList = httpWorkContext.server.getServletList();
        if (servletList != null)
        {
            String uri = request.getRequestURI();
            // The first servlet in list order whose path equals the URI exactly handles the
            // request; there is no prefix matching.
            for (int i = 0; i < servletList.size(); i++)
            {
                HttpServletIntf servlet = servletList.get(i);
                if ((uri.equals(servlet.getUrlPath())))
                {
                    servlet.handle(request, response);
                    return true;
                }
            }
            return false;
        }
        else
        {
            return false;
        }
    }
    
    protected boolean handleOtherResource(String method,AbstractHttpRequest request,AbstractHttpResponse response) throws Exception
    {
        if("httpServerDesc".equals(method))
        {
            String msg = httpWorkContext.server.toString();
            response.setContentType("text/plain; charset=UTF-8");
            response.getWriter().print(msg);
            return true;
        }

        if("stopServer".equals(method))
        {
            if(httpWorkContext.getServer().isAllowHttpReqShutdown())
            {
                // Stop runs on its own thread, started only once this request's answer has been
                // written (see run(); on NIOHttpServer the selector thread writes it and starts the
                // stop in NIOHttpResponse.closeChkKeepAlive). If shutdown by request is not
                // allowed, stopServer goes to the service like any other method.
                httpWorkContext.stopThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        httpWorkContext.getServer().stop();
                    }
                };
                return true;
            }
        }
        
        // Fallback for every method not handled above, including null when the request has no
        // method parameter.
        dbService.processIt(method, request,response);
        return false;
    }
    
    protected boolean handleRequest(String method,
                                 AbstractHttpRequest request,AbstractHttpResponse response) throws Exception
    {

        // A URI that matches the public resource pattern is served as a resource even if a servlet
        // is registered for it.
        if(this.handlePublicResource(request,response))
        {
            return true;
        }
        
        if(this.handleSelfResource(request, response))
        {
            return true;
        }
        
        return this.handleOtherResource(method, request, response);
    }

    public void doItByServlet(AbstractHttpRequest request,AbstractHttpResponse response) throws Exception
    {
    	// URIs outside webContextRoot get 404 without reaching any handler.
    	if(request.doWithUriByContextRoot(this.httpWorkContext.server.webContextRoot))
        {
			String method = request.getParameter("method");
			handleRequest(method, request, response);
        }
        else
        {
            response.setResponseStatus(404);
            response.getWriter().println("not found resource:"+request.uri);
        }
    }

    protected void doIt(AbstractHttpRequest request,AbstractHttpResponse response) throws Exception
    {
        ArrayList<AbstractHttpFilter> filterList = httpWorkContext.server.getFilterList();
    	// With a filter list, a new FilterChain per request ends by calling doItByServlet on this
    	// worker.
    	if(filterList!=null)
    	{
    		FilterChain filterChain = new FilterChain(filterList, this);
    		filterChain.doFilter(request, response);
    	}
    	else
    	{
    		doItByServlet(request, response);
    	}
    }

    public void run()
    {
        AbstractHttpRequest request = httpWorkContext.request;
        AbstractHttpResponse response = httpWorkContext.response;
        request.workContext=this.httpWorkContext;

        try
        {
            // If the header was already parsed elsewhere, parsing is skipped here.
            if (!request.parseHeaderOk)
            {
                request.parseHttpHeader();
            }

            boolean doHandler = false;
            try
            {
                // Connection is decided before the handler runs, because output the handler writes
                // can send the header.
                setConnectionHeader(request, response);
                doIt(request,response);
                
                // Runs on both the success and the error path before the response is finished.
                request.chkAndFetchAllRequestData();
                                
                doHandler = true;
            }
            catch (Exception e0)
            {
            	// Logs the caught exception and, when it differs, its original cause.
            	if(httpWorkContext.server.logger!=null)
                {
                    httpWorkContext.server.logger.error("handle request error", e0);
                    Throwable th = CommonUtil.getOrignalThrowable(e0);
                    if(th!=e0)
                        httpWorkContext.server.logger.error("handle request origError", th);
                }
                request.chkAndFetchAllRequestData();
                response.finishError(e0);
            }
            // finishResponse only follows a handler that succeeded; a failure ends with
            // finishError instead. The request is finished (DbHttpRequest closes the socket)
            // only after the response has been written.
            if (doHandler)
            {
                response.finishResponse();
            }
            request.finish();
        }
        catch (Exception e)
        {
            // Failures while parsing or finishing end up here and close the request and response
            // through the context.
            if (httpWorkContext.server.logger != null)
            {
                httpWorkContext.server.logger.error("HttpWorker run error", e);
            }
            httpWorkContext.close();
        }
        finally
        {
        	// Cleared on every exit path so that the context reads as idle.
        	httpWorkContext.setDoing(false);
        	AbstractHttpServer server = httpWorkContext.getServer();
            // Access logging (and the stop asked by stopServer) for NIOHttpServer is left out here:
            // NIOHttpResponse does it once the selector has written the answer.
            if(!(server instanceof NIOHttpServer))
            {
            	httpWorkContext.server.printAccessInfo(request, response);
            	if(httpWorkContext.stopThread!=null)
            		httpWorkContext.stopThread.start();
            }
        }
    }

    private void setConnectionHeader(AbstractHttpRequest request, AbstractHttpResponse response)
    {
        if (!response.responseHeaders.containsKey("Connection"))
        {
        	AbstractHttpServer server = httpWorkContext.getServer();
        	if(server instanceof NIOHttpServer)
        	{
        		NIOHttpServer nioHttpServer = (NIOHttpServer)server;
        		// When keepAliveTimeout is zero or less, keep-alive is switched off on the request
        		// itself, so later checks of request.keepAlive also see false.
        		if(nioHttpServer.keepAliveTimeout<=0)
        			request.keepAlive = false;
        	}
        	
            if (request.keepAlive)
            {
                response.putResponseHeader("Connection", "Keep-Alive");
            }
            else
            {
                response.putResponseHeader("Connection", "close");
            }
        }
    }

    @Override
    public String toString()
    {
        return "DbHttpWorker_"+httpWorkContext.request.getClientString();
    }
}
