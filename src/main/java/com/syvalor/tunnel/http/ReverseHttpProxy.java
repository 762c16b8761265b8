/*
 * Runs an HTTP proxy alongside a RevMediatorLsnr that shares its buffer size, logger and proxyed
 * IP. Control channels and proxyed channels handed to this object go to the first cluster node of
 * the "_default" proxyed server. start brings the mediator listener up before the proxy, and stop
 * tears it down after. onBeforeStart checks that "_default" exists and that no other server holds
 * a ReverseClusterNode. Setters that would pick backends any other way throw
 * UnsupportedOperationException.
 */
package com.syvalor.tunnel.http;

import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorMgrArray;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.http.AccessLog;
import com.syvalor.nio.http.ClusterNode;
import com.syvalor.nio.http.HttpProxy;
import com.syvalor.nio.http.HttpProxyHandler;
import com.syvalor.nio.http.ProxyedServer;
import com.syvalor.tunnel.RevMediatorLsnr;
import com.syvalor.tunnel.RevProxyCtl;
import com.syvalor.tunnel.channel.RevMediatorLsnChnl;
import com.syvalor.tunnel.channel.ReverseCtlChnl;
import com.syvalor.tunnel.channel.ReverseProxyCtlChnl;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.log.ConsoleOrFileLogger;

public class ReverseHttpProxy extends HttpProxy implements RevProxyCtl {
	protected RevMediatorLsnr mediatorLsnr;
	
	/**
	 * Set in onBeforeStart; recvCtlChannel and recvProxyedChannel dereference it, so they need
	 * onBeforeStart to have run.
	 */
	protected ReverseClusterNode dftClusterNode;
	public ReverseHttpProxy()
	{
		this(null);
	}
	public ReverseHttpProxy(AbstractLogger logger)
	{
		super(logger);
		// This handler belongs to the mediator listener and is separate from the one
		// newNIOSelectHandler makes for this proxy.
		HttpProxyHandler reqHandler=new HttpProxyHandler(this);
		// 5*60*1000 gives 300000.
		this.proxyedKeepAlive=5*60*1000;
		mediatorLsnr=new RevMediatorLsnr(logger,this, reqHandler);
		REQ_BUFFER_NAME="RevReqHttpMediatorBuffer";
		RESP_BUFFER_NAME="ReveRespHttpMediatorBuffer";
	}
	/**
	 * For example, pathSerLogName "logs/rev" gives "logs/rev_RevAccess.log" and
	 * "logs/rev_RevProxyedAccess.log". Both logs write to file only and start with the AccessLog
	 * header.
	 */
	protected void instanceAccessLogger(String pathSerLogName)
	{
		pxyAccessLogger=new ConsoleOrFileLogger();
		pxyAccessLogger.setLogToConsole(false);
		pxyAccessLogger.setLogFilePath(pathSerLogName+"_RevAccess.log");
		pxyAccessLogger.setLogToFile(true);
		AccessLog.printHead(pxyAccessLogger);
		{
			pxyedAccessLogger=new ConsoleOrFileLogger();
			pxyedAccessLogger.setLogToConsole(false);
			pxyedAccessLogger.setLogFilePath(pathSerLogName+"_RevProxyedAccess.log");
			pxyedAccessLogger.setLogToFile(true);
			AccessLog.printHead(pxyedAccessLogger);
		}
	}
	public void setBufferSize(int bufferSize)
	{
		super.setBufferSize(bufferSize);
		// Keeps the mediator listener's buffers the same size as the proxy's.
		this.mediatorLsnr.setBufferSize(bufferSize);
	}
	protected NIOSelectHandler newNIOSelectHandler()
	{
		// getCtlChannel and closeCtlChnl cast nioHandler to ReverseHttpProxyHandler, so they
		// depend on this factory.
		return new ReverseHttpProxyHandler(this);
	}

	protected void checkLogger()
	{
		super.checkLogger();
		// Passes the proxy's logger on to the mediator listener whenever the two differ.
		if(mediatorLsnr.getLogger()!=logger) mediatorLsnr.setLogger(logger);
	}
	protected void onBeforeStart()
	{
		super.onBeforeStart();
		ProxyedServer pServer=this.getProxyedServer("_default");
		if(pServer==null) throw new RuntimeException("not found ProxyedServer[_default]");
		// Throws ClassCastException if the first node of "_default" is not a ReverseClusterNode.
		this.dftClusterNode=(ReverseClusterNode)pServer.getClusterNodeByIndex(0);
		for(ProxyedServer pServ:this.proxyedServerList)
		{
			// Only "_default" may hold reverse nodes; any ReverseClusterNode in another server
			// aborts startup.
			if(pServ.getServerName().equals("_default")) continue;
			for(int i=0;i<pServ.getClusterNodeCount();i++)
			{
				ClusterNode cNode=pServ.getClusterNodeByIndex(i);
				if(cNode instanceof ReverseClusterNode) throw new RuntimeException("ProxyedServer["+pServ.getServerName()+"] has ReverseClusterNode is forbidden!");
			}
		}
	}
	public void start()
	{
		// Runs only while stopped, so a second call on a running proxy does nothing.
		if(this.stop)
		{
			this.checkLogger();
			this.mediatorLsnr.start();
			try
			{
				super.start();
			}
			catch(RuntimeException e)
			{
				// If the proxy fails to start, the mediator listener already started is stopped
				// again, and then the exception is rethrown.
				this.mediatorLsnr.stop();
				throw e;
			}
		}
	}
	public synchronized void stop()
	{
		if(this.stop) return;
		try
		{
			super.stop();
		}
		finally
		{
			// The finally block stops the mediator even when super.stop throws. A failure here is
			// only logged, so it cannot hide an exception from super.stop.
			try
			{
				this.mediatorLsnr.stop();
			}
			catch(RuntimeException e)
			{
				if(logger!=null) logger.error("mediatorLsnr.stop", e);
				else e.printStackTrace();
			}
		}
	}
	protected String getSupportedProps()
	{
		String msg=super.getSupportedProps();
		// Adds the mediator port to the help text that lists the settable properties.
		msg=msg+"\r\nmediatorLsnrPort:[integer]";
		return msg;
	}
	public static void main(String[] args)
	{
		String name=ReverseHttpProxy.class.getName();
		launchServer(name,args);
	}
	public ReverseCtlChnl getCtlChannel()
	{
		ReverseHttpProxyHandler rhph=(ReverseHttpProxyHandler)this.nioHandler;
		return rhph.getCtlChannel();
	}
	public void closeCtlChnl(ReverseProxyCtlChnl ctlChnl,String cause)
	{
		ReverseHttpProxyHandler rhph=(ReverseHttpProxyHandler)this.nioHandler;
		// Only clears the handler's channel; ctlChnl is used just for the log message.
		rhph.setCtlChannel(null);
		//3: warn level
		if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_WARN))
		{
			logger.warn("close ctl channel["+cause+"]:"+ctlChnl.getSocketString());
		}
	}
	public void recvCtlChannel(ReverseProxyCtlChnl ctlChnl)
	{
		dftClusterNode.recvCtlChannel(ctlChnl);
	}
	public void recvProxyedChannel(RevMediatorLsnChnl lsnChnl,String reqCmdId)
	{
		dftClusterNode.recvProxyedChannel(lsnChnl,reqCmdId);
	}
	public NIOSelectorMgrArray getSelectorMgrArray()
	{
		// Makes sure the selectors exist before the array is cloned, so callers get a copy.
		this.initSelector();
		return this.selMgrArray.cloneIt();
	}
	protected void dumpServerInfo(StringBuffer sbf,boolean verbose)
	{
		super.dumpServerInfo(sbf, verbose);
		sbf.append("\r\nControlChnl:");
		NIOTcpChannel chnl=this.getCtlChannel();
		// Shows "null" when no control channel has been set.
		if(chnl==null)
		{
			sbf.append("null");
		}
		else
		{
			sbf.append("\r\n");
			chnl.toString(sbf);
		}
	}
	public void toString(StringBuffer sbf,boolean verbose)
	{
		super.toString(sbf,verbose);
		sbf.append("\r\n-----------------------------------------------------------------------------");
		sbf.append("\r\nReverseMediatorLsnrInfo:\r\n");
		mediatorLsnr.toString(sbf,verbose);
	}
	public RevMediatorLsnr getMediatorLsnr()
	{
		return mediatorLsnr;
	}
	public int getMediatorLsnrPort()
	{
		return mediatorLsnr.getListenPort();
	}
	public void setMediatorLsnrPort(int mediatorLsnrPort)
	{
		mediatorLsnr.setListenPort(mediatorLsnrPort);
	}
	public void setProxyedIp(String proxyedIp)
	{
		super.setProxyedIp(proxyedIp);
		// The IP goes to both the proxy and the mediator listener.
		this.mediatorLsnr.setProxyedIp(proxyedIp);
	}
	public void setProxyedPort(int proxyedPort)
	{
		// The port is ignored; only a message is printed.
		System.out.println(""+getClass().getSimpleName()+".setProxyedPort is no need!skip it!");
	}
	protected ClusterNode newDefaultClusterNode(String proxyedIp,int proxyedPort)
	{
		return new ReverseClusterNode(this,proxyedIp,proxyedPort);
	}
	public void setProxyedServer(String proxyedServer)
	{
		throw new UnsupportedOperationException("only support setProxyedIp&setProxyedPort");
	}
	public void setServerNode(String serverNode)
	{
		throw new UnsupportedOperationException("only support setProxyedIp&setProxyedPort");
	}
	public void setKeepSession(boolean keepSession)
	{
		throw new UnsupportedOperationException("ReverseHttpProxy's keepSession always false!");
	}
}
