/*
 * Handles the accept side of a NIOServer. doAccept takes a ready key of a listening channel,
 * accepts one client, and passes it through the session-event hook, the IP allow list and client
 * validation before making it non-blocking. The accepted channel then goes to the manager that
 * getNextSelectorMgr returns: it is registered inline when the current thread is that manager's
 * thread, otherwise it is queued there and the manager is woken. registerClient wraps the
 * subclass's registerClientImpl, counts client-request channels on the server and fires onOpened.
 * A client rejected at any step is closed and dropped, and errors are logged rather than thrown.
 */
package com.syvalor.nio;

import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public abstract class NIOServerHandler extends NIOSelectHandler
{
   public NIOServerHandler(NIOServer server)
   {
	   super(server);
   }
   public NIOServer getNIOServer()
   {
	   return (NIOServer)server;
   }
   
   /**
    * If registerClientImpl throws or returns null, the client is neither counted nor announced to
    * the session event.
    */
   public final void registerClient(SocketChannel client,NIOSelectorMgr selMgr)
   { 
        NIOTcpChannel chnl = null;
        try {
	        chnl = registerClientImpl(client,selMgr);
	    } catch(Exception e)
        {
	         AbstractLogger logger = server.logger;	                
	         if (logger != null)
	            logger.error("registerClient["+client.socket()+"] error:",e);
	     }
        if (chnl != null)
        {
           NIOServer nioServer = getNIOServer();
           // Only channels flagged as client requests raise the count that
           // NIOServer.DecReqClientCnt lowers.
           if (chnl.isClientReq())           	   
           	   getNIOServer().IncRecClientCnt();              
           if (nioServer.sessionEvent != null){
        	  try {   
        	     nioServer.sessionEvent.onOpened(chnl);
        	  } catch(Exception e){
        		  AbstractLogger logger = server.logger;	                
                  if (logger != null)
                     logger.error("sessionEvent.onOpened["+chnl.getSocketString()+"] error:",e); 
        	  }
           }
        }    	
   } 
   /**
    * Builds the channel for the accepted socket on the given manager; returning null means the
    * client is neither counted nor announced.
    */
   protected abstract NIOTcpChannel registerClientImpl(SocketChannel client,NIOSelectorMgr selMgr);  
   private static boolean isAcceptedIp(String acceptIps,String clientIp)
   {
      for (String ip : acceptIps.split(";"))
      {
         if (ip.trim().equals(clientIp)) return true;
      }
      return false;
   }
   public void doAccept(SelectionKey selKey)
   {
      final NIOServer nioServer = getNIOServer();
      // The attachment holds the channel as opened (an SSL wrapper accepts SSL clients); the key's
      // own channel is the one the selector registered.
      final ServerSocketChannel sscTmp = (ServerSocketChannel)((NIOChannel)selKey.attachment()).selectableChnl;
      AbstractLogger logger = server.logger;
      // Filled only when a session event exists; the later steps look up the remote address only
      // if it is still null.
      InetSocketAddress isa = null;
      final SocketChannel client;
      try	     
      {		   
    	client = sscTmp.accept();
	    if (nioServer.sessionEvent != null)
	    {
	    	try
	    	{
	    	  Socket skt = client.socket();
	    	  isa = (InetSocketAddress)skt.getRemoteSocketAddress();
	          // A failing onCreated is logged and the accept carries on.
	          nioServer.sessionEvent.onCreated(isa);
	    	}catch(Exception e)
	    	{
		         if (logger != null)
		            logger.error("sessionEvent.onCreated["+client.socket()+"] error:",e);
	    	}
	     }
      } catch (IOException e)
      {		      
         if (logger != null)  logger.error("ServerSocketChannel.accept error",e);	         
         return;
      }      
      String acceptIps = nioServer.getAcceptIps();
      if (acceptIps != null)
      {
    	 if (isa == null)
    		isa = (InetSocketAddress)client.socket().getRemoteSocketAddress();    	 
         String clientIp = isa.getAddress().getHostAddress();  
       	 if (!isAcceptedIp(acceptIps,clientIp))
    	 {
    		 if (logger != null)
    			 logger.error("NIOServer only accept:"+acceptIps+";but:"+clientIp+";close this client!");
    		 try
        	 {   
        		client.close();
        	 }catch(IOException e1)
        	 {
        		 if (logger != null)  logger.error("clientChnl.close error",e1);	  
        	 }
        	 return;
    	 }
      }
      if (nioServer.sessionEvent != null)
      {
        // The client is kept only when validateClient returns true without throwing; an exception
        // counts as a rejection.
        boolean validation = false,hasError = false;	        
        try	  
   	    {
          if (isa == null)
      		 isa = (InetSocketAddress)client.socket().getRemoteSocketAddress();    	 
          validation = nioServer.sessionEvent.validateClient(isa);	         
        }catch(Exception e)
    	{
    	  hasError = true;
	      if (logger != null)
	         logger.error("sessionEvent.validateClient["+isa+"] error:",e);
    	}
      	if (!validation || hasError)
      	{
      		 if (logger != null)
      			 logger.error("NIOServer close this client["+isa+"]!validation:"+validation);
      		 try
          	 {   
          		client.close();
          	 }catch(IOException e1)
          	 {
          		 if (logger != null)  logger.error("clientChnl.close error",e1);	  
          	 }
          	 return;
      	 }
      }         
      if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
      {
         logger.info("accept a client:"+client.socket());
      }
      try
      {	        
        // The channel must be non-blocking before selector registration; if either call fails, the
        // client is closed here instead.
        client.socket().setTcpNoDelay(true);  
	    client.configureBlocking(false);
      } catch(Exception e)
      {
        if (logger != null)
	      logger.error("SocketChannel.configureBlocking(false) error[close it]",e);
	    try
	    {
	    	client.close();
	    }catch(IOException e1)
	    {
	    	if (logger != null)  logger.error("SocketChannel.close) error",e1);	       	
	    }	    
	    return;	      	      
      }
      NIOSelectorMgr selMgr = nioServer.getNextSelectorMgr();	 
      // On the manager's own thread, registration happens inline; from any other thread it is
      // queued as work and the selector is woken so that it can run it.
      if (selMgr.getThread() == Thread.currentThread())
          registerClient(client,selMgr);
      else
      {
    	  selMgr.addWork(new Runnable(){
     	    public void run()
     	    { 
     	        registerClient(client,selMgr);
     	    }
    	  });
    	  selMgr.wakeup();
      }	            
   }  
}
