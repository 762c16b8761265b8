/*
 * Runs a blocking accept loop. Each doIt call either closes the server socket when stopped or
 * interrupted, or accepts one connection and passes it to doARequest. doARequest builds a
 * DbHttpRequest and a DbHttpResponse on the same socket and wraps them in an HttpWorkContext. It
 * then runs an HttpWorker on the thread pool or inline. main configures an instance from
 * command-line arguments and starts it.
 */
package com.syvalor.http.service;

import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.log.ConsoleOrFileLogger;
import com.syvalor.util.obj.ObjFactory;
import com.syvalor.util.obj.ObjUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class DbHttpServer extends AbstractHttpServer implements Runnable
{
    /**
     * Accept timeout in milliseconds. With 2000, a stop is noticed within about two seconds even
     * when no client connects.
     */
    protected int timeout = 2000;
    protected ServerSocket serverSocket;
    
    public DbHttpServer() {
    }

	public DbHttpServer(AbstractLogger logger)	{
		super(logger);
	}
    
    @Override
    protected ServerSocket newServerSocket()
    {
        try
        {
            // The socket is created unbound; only the accept timeout is set here.
            serverSocket = new ServerSocket();
            serverSocket.setSoTimeout(timeout);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return serverSocket;
    }

    @Override
    public boolean doIt()
    {
        // Thread.interrupted clears the interrupt flag as it tests it. Returning false reports
        // that the server socket has been closed and dropped.
        if (Thread.interrupted() || stop)
        {
            try
            {
                if (logger != null) 
                    logger.warn(serverName + " is shutdowning......");
                serverSocket.close();
            }
            catch (IOException e)
            {
                if (logger != null) 
                    logger.error("when stop,close serverSocket error", e);
            }
            serverSocket = null;
            return false;
        }

        Socket clientSocket = null;
        try
        {
            // On a timeout clientSocket stays null and the method returns true, so the stop check
            // runs again on the next call.
            clientSocket = serverSocket.accept();
            // Disables Nagle's algorithm so that small response writes are sent without waiting.
            clientSocket.setTcpNoDelay(true);
        }
        catch (SocketTimeoutException e)
        {
        }
        catch (IOException e)
        {
			if (logger != null) {
				logger.error("when serverSocket accept error", e);

			}
        }

        if (clientSocket != null)
        {
            doARequest(clientSocket);
        }
        return true;
    }

    private void doARequest(Socket clientSocket)
    {
        try
        {
            DbHttpRequest request = new DbHttpRequest(this, clientSocket);
            DbHttpResponse response = new DbHttpResponse(this, clientSocket);
            
            HttpWorkContext httpWorkContext = new HttpWorkContext(this,request,response);

            HttpWorker httpWorker = newHttpWorker(httpWorkContext);
            // With no server thread, the worker runs on the accepting thread, so the next accept
            // waits until this request is done.
            if(this.thread!=null)
            {
                threadPool.run(httpWorker);
            }
            else
            {
                httpWorker.run();
            }
        }
        catch (Exception e)
        {
            // If setup fails, nothing else closes this socket, so it is closed here.
            if (logger != null)
                logger.error("doARequest Error", e);
            try
            {
                clientSocket.close();
            }
            catch (IOException ex)
            {
                if (logger != null)
                    logger.error("close socket Error", ex);
            }
        }
    }


    public int newInstanceRun(String[] args)
    {
        main(args);
        return DOCMD_ASYNC_GOON;
    }

    public static void main(String[] args)
    {
        ObjFactory.getInstance().setCfgFile("/cfg/objFactory1.xml");

        DbHttpServer server = new DbHttpServer(ConsoleOrFileLogger.getDebugLogger());
        server.outputCmdArgs(System.out);
        // The server starts only when setObjPropByStringArr reports that the arguments were
        // applied.
        boolean bArgs = ObjUtil.setObjPropByStringArr(server, args, null, false, System.out);
        if (bArgs)
        {
            server.start();
        }

    }
    
    
}
