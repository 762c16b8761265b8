/*
 * Listens for TCP connections on a main port and on optional child ports, and lets callers list
 * the client channels spread across the selector managers. The constructor reserves one extra
 * selector. Manager 0 is cast to the accept manager, and every listening channel, main or child,
 * is registered with it; start() then starts the selectors through bindPort(true). start() binds
 * the child ports first, then the main port with port-step retries, and on failure undoes the
 * partial start through onStop(). Each getClientChannels variant queues a FetchChannelWork on each
 * manager in turn and blocks until that work has added its matches to one shared list.
 */
package com.syvalor.nio;

import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NIOServer extends NIOSelectorsServer
{	
	protected String listenIp; //为空为listen本机全部地址
	protected int listenPort = 18080;
	/**
	 * Written by bindPort from the bound socket, so a configured port of 0 reads here as the port
	 * the system actually picked.
	 */
	protected volatile int listenPortRuntime; //运行时的listenport，因为可以0代表system-rand
	protected int acceptBacklog = 50;
	/**
	 * Number of bind attempts: with listenPort 18080 and a count of 3, ports 18080, 18081 and
	 * 18082 are tried in order, stopping at the first that binds.
	 */
	protected int tryBindCnt = 1; // final listenPort +i ，if != 0

	/**
	 * Counts accepted client-request channels; NIOServerHandler.registerClient raises it and
	 * DecReqClientCnt lowers it.
	 */
	private AtomicInteger reqClientCnt;
	protected ServerSocketChannel serverChnl;	
	/**
	 * Checked in NIOServerHandler.doAccept: each semicolon-separated entry is trimmed and compared
	 * as an exact string with the client address, and null lets every client in.
	 */
	protected String acceptIps; // null or 192.168.0.32;192.168.0.168
	protected SessionEvent sessionEvent;
	/**
	 * Class name that onBeforeStart instantiates into sessionEvent, used only when no instance has
	 * been set directly.
	 */
	protected String sessionEventClsStr;
			
	/**
	 * Filled by addChildListenPort and set back to null by onStop, so child ports must be added
	 * again after a stop; a failed start keeps them.
	 */
	protected List<NIOChildServer> childServerList; // null			
    /**
     * Extra listening port served by the same server. It makes a single bind attempt with no
     * retry, registers its channel with accept manager 0 under the outer server, and uses the
     * outer server's listenIp, backlog and logger.
     */
    class NIOChildServer
    {
    	protected ServerSocketChannel serverChnl;
    	int listenPort;
    	String remark;
    	public void setListenPort(int listenPort,String remark) {
			this.listenPort = listenPort;
			this.remark = remark;
			
		}
    	/**
    	 * Opens a non-blocking channel, which selector registration requires, and keeps it in this
    	 * child's own serverChnl so that stop() can close it.
    	 */
    	private ServerSocket newServerSocket() {
    		try
	        {
	            serverChnl = ServerSocketChannel.open();
	            serverChnl.configureBlocking(false);	            
	            ServerSocket serSkt = serverChnl.socket();
	            return(serSkt);	            
	        } catch(IOException e)
	        {
	            throw new RuntimeException(e);
	        }
    	}
    	private String getServerName()
    	{
    		return(NIOServer.this.getServerName()+"[Child_ListenPort:"+listenPort+"]");
    	}
    	/**
    	 * Returns false and logs a warning when the port is taken; any other failure, including
    	 * registration with manager 0, is rethrown as RuntimeException.
    	 */
    	private boolean bindPort() {
    		ServerSocket ss = newServerSocket();
    		try
	        {
    			boolean bindOk = false;	
    			InetSocketAddress isa;
	    		if (listenIp != null && listenIp.length() != 0)
	               isa = new InetSocketAddress(listenIp,listenPort);
		    	else
		    		isa = new InetSocketAddress(listenPort);
				try
		    	{
	    		   ss.bind(isa,acceptBacklog);    	
	    		   bindOk = true;
	               if (logger != null)
	                  logger.warn(getServerName()+" bind "+listenPort+" ok!");
		    			  			    		  
		    	} catch(BindException e)
		    	{	    		  
	    		 String msg = getServerName()+"bind to Port:" +listenPort +" Error:"+e.getMessage();	    		 
	    		 if (logger != null)  logger.warn(msg);
		    	} 
		    	if (!bindOk)
		    	   return(false);
	    		//Register the server socket channel, indicating an interest in accepting new connections

    		    ((NIOSelectorAcceptMgr)getNIOSelectorMgr(0)).registerServerSktChnl(serverChnl,NIOServer.this);
	            return(true);    	   
	        } catch(Exception e)
	        {
	            throw new RuntimeException(e);
	        }
    	}
        public void start() {
        	bindPort();
        }
        public void stop() {
        	try
	            {
	                if (serverChnl != null)
	                	serverChnl.close();	                
	            } catch (IOException e)
	            {
	                if (logger != null) logger.error("serverSocketChannel close error",e);
	            }
        }
    }
	public NIOServer()
	{
		this(null);
	}
	public NIOServer(AbstractLogger logger)
	{
		super(logger);
		// Reserves one selector beyond the count set so far for accepting; bindPort treats manager
		// 0 as the NIOSelectorAcceptMgr.
		setSelectorCnt(getSelectorCnt()+1); // server accept -> one		
		reqClientCnt = new AtomicInteger();
	}
	/**
	 * Only records the port; the child binds when start() runs, so a port added while the server
	 * is running is not bound until the next start.
	 */
	public void addChildListenPort(int listenPort,String remark) {
		if (this.childServerList == null) this.childServerList = new ArrayList<>();
		NIOChildServer ccs = new NIOChildServer(); 
		ccs.setListenPort(listenPort,remark);
		this.childServerList.add(ccs);
	    
    }
	public void IncRecClientCnt()
	{		
		reqClientCnt.incrementAndGet();		
	}
	public void DecReqClientCnt()
	{			 
		// noReqClientNotify runs each time the count reaches zero or goes below it, for example on
		// the drop from 1 to 0.
		int i = reqClientCnt.decrementAndGet();
		if (i <= 0) noReqClientNotify();
	}
	/**
	 * Hook with an empty default; it runs on whichever thread lowered the count.
	 */
	protected void noReqClientNotify()
	{
		
	}
	protected void onBeforeStart()
	{
		super.onBeforeStart();
		// A sessionEvent set directly takes precedence; the class is loaded through this server's
		// class loader.
		if (sessionEvent == null && sessionEventClsStr != null 
				&& sessionEventClsStr.length() > 0)
		{
			sessionEvent = (SessionEvent)ObjUtil.newInstanceByClassStr(sessionEventClsStr,getClass().getClassLoader());
		}
	}
	protected void initSelector()
	{		
		initSelector(true);		
	}	
	/**
	 * Collects client-request channels from one selector manager's keys. It filters by local port
	 * when listenPort is above 0 and by remote address when clientAddr is set. The caller queues
	 * it on the manager, wakes the manager and blocks in waitDone until run sets done under this
	 * object's monitor.
	 */
	class FetchChannelWork implements Runnable 
    {	
    	List<NIOTcpChannel> chanlList;
    	NIOSelectorMgr selMgr;
    	InetAddress clientAddr; // null
    	int listenPort;  // 0
    	private boolean done = false;
    			
    	public FetchChannelWork(NIOSelectorMgr selMgr, int listenPort,InetAddress clientAddr,List<NIOTcpChannel> chanlList)
	    {			
	    	this.selMgr = selMgr;
	    	this.chanlList = chanlList;
	    	this.listenPort = listenPort;
	    	this.clientAddr = clientAddr;
	    }	
	    public void run()
	    {
	    	Set<SelectionKey> keySet = selMgr.getSelector().keys();
	        Iterator<SelectionKey> itr = keySet.iterator();
	        while (itr.hasNext())
	        {
	            SelectionKey selKey = itr.next();	            
	            Object obj = selKey.attachment();
	            // Keys with any other attachment, such as a listening channel's, are skipped.
	            if (obj instanceof NIOTcpChannel)
	            {
	                NIOTcpChannel chnl = (NIOTcpChannel)obj;	    
	                if (chnl.isClientReq())
	                {
	                	try{
   	                	  boolean b = true;
   	                	  Socket skt = chnl.getSocket();
   	                	  if (listenPort > 0)
   	                	  { 
   	                		 int lp = skt.getLocalPort();
   	                		 // Matching on the local port separates clients of the main port from
   	                		 // those of a child port, because accepted clients of every port are
   	                		 // handed out to the same managers.
   	                		 b = (lp == listenPort);
   	                	  }
   	                	  if (b && clientAddr != null)
   	                	  {
	   	                	   
	   	                	  InetAddress ia = skt.getInetAddress();	   		                	
		                	  b = ia.equals(clientAddr);
   	                	  } 
   	                	  if (b) chanlList.add(chnl);
	                	}catch(Exception e)
	                	{	                		
	                		AbstractLogger logger = chnl.getServer().getLogger();
	                		AbstractLogger.errorMsg(logger,"get localport from socket error",e);
	                	}
	                }
	            }
	        }
	        // done is set before notify, so a waitDone that begins after run has finished returns
	        // at once instead of waiting.
	        synchronized(this)
		    {	        		    		    
		    	done = true;	        
		        this.notify();		        
		    }	            
	    }
	    public void waitDone() {
	    	synchronized(this)
		    {		    
	    		if (!done)
	    		{			    
				    try
				    {					    	
				    	wait();
				    } catch (InterruptedException e)
				    {					    	
				    	throw new RuntimeException(e);			    	
				    }
	    		}
		    }
	    }
	 }
	/**
	 * Resolves the address first, so an unknown host becomes a RuntimeException before any work is
	 * queued. The port argument 0 turns the port filter off, so clients of every listening port
	 * can match.
	 */
	public List<NIOTcpChannel> getClientChannels(String clientIp)
	{
		InetAddress addr = null;
		try
		{
			addr = InetAddress.getByName(clientIp);
		}catch (UnknownHostException e)
		{
			throw new RuntimeException("unknown host ["+clientIp+"]");
		}		
		// All managers' works share this list; the loop waits for each work before queuing the
		// next, so only one work appends to it at a time.
		List<NIOTcpChannel> chanlList = new ArrayList<NIOTcpChannel>();		
		for (int i=0; i < selMgrArray.getSelectorCnt(); i++)
		{			
			
			NIOSelectorMgr selMgr = selMgrArray.getNIOSelectorMgr(i);	
		
			FetchChannelWork work = new FetchChannelWork(selMgr,0,addr,chanlList);
	        selMgr.addWork(work);
	        selMgr.wakeup();
	        work.waitDone();
		}		
        return(chanlList);
	}
	public List<NIOTcpChannel> getClientChannels()
	{	
		List<NIOTcpChannel> chanlList = new ArrayList<NIOTcpChannel>();		
		for (int i=0; i < selMgrArray.getSelectorCnt(); i++)
		{			
			
			NIOSelectorMgr selMgr = selMgrArray.getNIOSelectorMgr(i);	
		
			// Neither port nor address is filtered, so every client-request channel on every
			// manager is returned.
			FetchChannelWork work = new FetchChannelWork(selMgr,0,null,chanlList);
	        selMgr.addWork(work);
	        selMgr.wakeup();
	        work.waitDone();			
		}	
        return(chanlList);
	}
	public List<NIOTcpChannel> getClientChannelsFromMain()
	{	
		List<NIOTcpChannel> chanlList = new ArrayList<NIOTcpChannel>();		
		for (int i=0; i < selMgrArray.getSelectorCnt(); i++)
		{			
			
			NIOSelectorMgr selMgr = selMgrArray.getNIOSelectorMgr(i);	
		
			// Filters on the runtime port, so a configured port of 0 still matches the port that
			// was actually bound.
			FetchChannelWork work = new FetchChannelWork(selMgr,getListenPortRuntime(),null,chanlList);
	        selMgr.addWork(work);
	        selMgr.wakeup();
	        work.waitDone();			
		}	
        return(chanlList);
	}
	public List<NIOTcpChannel> getClientChannelsFromChildServer(int childIdx)
	{	
		List<NIOTcpChannel> chanlList = new ArrayList<NIOTcpChannel>();		
		for (int i=0; i < selMgrArray.getSelectorCnt(); i++)
		{						
			NIOSelectorMgr selMgr = selMgrArray.getNIOSelectorMgr(i);
			// childIdx follows the order of addChildListenPort calls.
			NIOChildServer childServer = this.childServerList.get(childIdx);
			FetchChannelWork work = new FetchChannelWork(selMgr,childServer.listenPort,null,chanlList);
	        selMgr.addWork(work);
	        selMgr.wakeup();
	        work.waitDone();			
		}	
        return(chanlList);
	}
	public void start()
	{
		synchronized (this)
		{
			// Checking stop under the lock turns a second start on a running server into a no-op;
			// onStart runs after the lock is released and only after a successful bind.
			if (!stop) return;					
			onBeforeStart();				
			stop = false;
			initSelector();
			if (this.childServerList != null)
			{
				 // Children bind and register with manager 0 before bindPort(true) starts the
				 // selectors.
				 for (NIOChildServer cs: this.childServerList) cs.start();
			}
			if (!bindPort(true))
			{
				// Releases what onBeforeStart and the child servers took, as stop() would, but keeps
				// the child ports for a later start.
				List<NIOChildServer> children = this.childServerList;
				onStop();
				this.childServerList = children;
				stop = true;
				throw new RuntimeException(getServerName()+" bind to Port:"+listenPort+" failed");
			}
		}
		onStart();
	}
	
    /**
     * Closes the child channels before the main one, then lets the superclass finish; a close
     * error is logged rather than thrown, so shutdown continues.
     */
    protected void onStop()
    {
    	if (this.childServerList != null)
		{
			 for (NIOChildServer cs: this.childServerList) cs.stop();
			 this.childServerList = null;
		}
    	 try
         {
             if (serverChnl != null)
                 serverChnl.close();
         }catch (IOException e)
         {
             if (logger != null)  logger.error("serverSocketChannel close error",e);
         }
       
    	super.onStop();    	
    }	
    /**
     * Replaces serverChnl on every call; the channel is made non-blocking because a selector only
     * registers non-blocking channels.
     */
    protected ServerSocket newServerSocket() {
    	try
        {
            serverChnl = ServerSocketChannel.open();
            serverChnl.configureBlocking(false);            
            ServerSocket serSkt = serverChnl.socket();
            return(serSkt);            	       
        }catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }
	public boolean bindPort(boolean startSelector)
	{
		ServerSocket ss = newServerSocket();		
		try
        {
			int i = 0;
			boolean bindOk = false;			
			for (; i<tryBindCnt; i++)
			{
				   // Port 0 asks the system for any free port, so every attempt uses 0 instead of
				   // 0 plus i.
				   int tryListenPort = (listenPort == 0) ? listenPort : listenPort + i;
				   InetSocketAddress isa;
			       if (listenIp != null && listenIp.length() != 0)
	                  isa = new InetSocketAddress(listenIp,tryListenPort);
		    	   else
		    		  isa = new InetSocketAddress(tryListenPort);
  			       try
		    	   {
			    	   // The same ServerSocket is tried again after a BindException; any other
			    	   // exception leaves the loop and is rethrown as RuntimeException.
			    	   ss.bind(isa,acceptBacklog);    	
			    	   listenPortRuntime = ss.getLocalPort();
			    	   bindOk = true;
				       if (logger != null)
				       {
				           logger.warn(getServerName()+" bind "+listenPortRuntime+" ok!");
				       }
				       break;
		    	   } catch(BindException e)
		    	   {
		    		 String msg = "Bind to Port:" +tryListenPort +" Error:"+e.getMessage();
		    		 if (i+1 < tryBindCnt) msg += ";retry it next port!";
		    		 if (logger != null) logger.warn(msg);		    		 
		    	   }			    
			}
			if (!bindOk)
		    	return(false);
	    	//Register the server socket channel, indicating an interest in accepting new connections

		    ((NIOSelectorAcceptMgr)getNIOSelectorMgr(0)).registerServerSktChnl(serverChnl,this);
	        // With false, the channel is registered but the caller is left to start the selectors.
	        if (startSelector) startSelectors();
            return(true);    	   
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }    	
	}
	public ServerSocketChannel getServerChnl()
	{
		return serverChnl;
	}
	public int getListenPort()
	{
		return listenPort;
	}
	public void setListenPort(int listenPort)
	{
		this.listenPort = listenPort;
	}
	/**
	 * Appends this server's listen settings and its current client count after the superclass
	 * fields.
	 */
	protected void dumpServerInfo(StringBuffer sbf,boolean verbose)
	{
		super.dumpServerInfo(sbf,verbose);		
		sbf.append(";listenIp:").append(listenIp)
		   .append(";listentPort:").append(listenPort)
		   .append(";listentPortRuntime:").append(listenPortRuntime)		      
		   .append(";acceptBackLog:").append(acceptBacklog)	   
	       .append(";reqClientCnt:").append(reqClientCnt.intValue()); 
	}
	public int getListenPortRuntime()
	{
		return listenPortRuntime;
	}
	public String getAcceptIps()
	{
		return acceptIps;
	}
	public void setAcceptIps(String acceptIps)
	{
		this.acceptIps = acceptIps;
	}

	public SessionEvent getSessionEvent()
	{
		return sessionEvent;
	}
	public void setSessionEvent(SessionEvent sessionEvent)
	{
		this.sessionEvent = sessionEvent;
	}
	
	public String getListenIp()
	{
		return listenIp;
	}
	public void setListenIp(String listenIp)
	{
		this.listenIp = listenIp;
	}
	public int getReqClientCnt()
	{
		return reqClientCnt.get();
	}	
}
