/*
 * Holds the server, request and response that one worker serves. It also holds an I/O state and a
 * busy flag, both read and set under the object's lock so that several threads can use them.
 * HttpWorker.run clears the busy flag on every exit. close releases the request and then the
 * response.
 */
package com.syvalor.http.service;

import com.syvalor.util.log.AbstractLogger;

public class HttpWorkContext
{
    protected AbstractHttpRequest request;
    /**
     * Volatile, so a response swapped in by setResponse on one thread is seen by other threads.
     */
    protected volatile AbstractHttpResponse response;
    protected AbstractHttpServer server;
    protected long lastIoTime=System.currentTimeMillis();
    /**
     * Set by ?method=stopServer; started once its answer has been written.
     */
    protected Thread stopThread;
    
    public static final int IOSTATE_KEEPALIVE_READ=1;
    public static final int IOSTATE_READ=2;
    public static final int IOSTATE_DOREQ_READ=3;
    public static final int IOSTATE_WRITE=4;
    
    private boolean doing = false;
    private int ioState=IOSTATE_READ;
    
	public HttpWorkContext(AbstractHttpServer server,AbstractHttpRequest request,
                           AbstractHttpResponse response)
    {
        this.server = server;
        this.request = request;
        this.response = response;
    }

    public HttpRequestIntf getRequest()
    {
        return request;
    }

    public AbstractHttpResponse getResponse()
    {
        return response;
    }

    public void setResponse(AbstractHttpResponse response)
    {
        this.response = response;
    }

    public AbstractHttpServer getServer()
    {
        return server;
    }
    
    public synchronized int getState() {
		return ioState;
	}

	public synchronized void setState(int state) {
		if(server.logger!=null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
		{
			server.logger.debug(new StringBuilder("httpWorkcontext set state:").append(state).toString());
		}
		
		this.ioState = state;
	}

	public void close()
    {
        request.close();
        // The response may have been set to null, so only the request is closed unconditionally.
        if(response!=null)
            response.close();
    }
	
	public synchronized boolean isDoing() {
		return doing;
	}

	public synchronized void setDoing(boolean doing) {
		this.doing = doing;
	}
}
