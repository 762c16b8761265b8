/*
 * Runs a UDP forwarder. One non-blocking channel bound to bindPort receives client datagrams, and
 * each client address gets a UdpForwardBuffer with its own channel to the proxied address. The
 * buffers live in forwardBufferMap, keyed by client address; getForwardBuffer fills the map on
 * first use, and NIOUdpForwardedChnl removes entries on close. The proxied address must be set
 * through setProxyedIp and setProxyedPort before start. start then registers the shared buffer
 * size, binds the port and starts the selector threads.
 */
package com.syvalor.nio.udp;

import com.syvalor.nio.NIOBufferCache;
import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.ConcurrentHashMap;

public class UdpForward extends NIOSelectorsServer {
	/**
	 * UDP转发服务
	 */
	protected String proxyedIp;
	protected int proxyedPort;
	
	protected String bindIp;
	/**
	 * Listen port used when setBindPort is not called; with no bindIp it is bound on all
	 * interfaces.
	 */
	protected int bindPort  = 5555;
	
	/**
	 * Built only once both proxyedIp and a positive proxyedPort are set; onBeforeStart refuses to
	 * start without it.
	 */
	protected InetSocketAddress proxyedSktAddr;//被转发地址
	
	protected DatagramChannel datagramChannel;
	protected NIOUdpForwardChannel udpChannel;//进入方向通道
	
	protected int bufferSize = 2048;
	public static int BUFFER_ID = 0;
	protected static String BUFFER_NAME = "SocketProxyBuffer";
	
	/**
	 * Capacity of each client's pending-datagram queue; pushInData drops datagrams once 1000 are
	 * waiting.
	 */
	protected int forwardBufferCnt = 1000;
	protected int pushCacheCnt = 5000;
	
	protected ConcurrentHashMap<InetSocketAddress,UdpForwardBuffer> forwardBufferMap; 
	
	public UdpForward(){
		this(null);
	}
	
	public UdpForward(AbstractLogger _logger) {
		super(_logger);
		this.forwardBufferMap = new ConcurrentHashMap<InetSocketAddress,UdpForwardBuffer>();
		// Two selector threads; the inbound channel and every per-client channel each take a
		// manager from getNextSelectorMgr.
		this.setSelectorCnt(2);
		this.socketTimeout = 300000;
		this.bufferCache = new NIOBufferCache(this.logger);
	}
	
	@Override
	protected NIOSelectHandler newNIOSelectHandler() {
		return new NIOSelectHandler(this);
	}
	
	@Override
	protected String getSupportedProps(){
		return "bindPort:[integer]\r\n"
			+"proxyedIp:[string]\r\n"
			+"proxyedPort:[int]\r\n"
			+"bufferSize:[integer(default:"+bufferSize+")]\r\n"
			+"logLevel:[1|2|3|4(debug..error;default:3)]\r\n"
			+"logToFile:[true|false(default:true)]\r\n"
			+"interactive:[true|false(interactive with console;default:"+interactive+")]\r\n"
			+"selectorCnt:[select thread count,default:cpu cnt+1 && <=11]\r\n"
			+"adminConsoleOpen:[true|false(default:"+this.adminConsoleOpen+";launch a simple http admin server)]\r\n"
			+"adminConsolePort:[integer(default:"+this.adminConsolePort+")]";
	}

	public InetSocketAddress getProxyedSktAddr() {
		return proxyedSktAddr;
	}
	
	/**
	 * Returns the existing buffer for this client or builds one. A new buffer puts itself into
	 * forwardBufferMap inside its constructor, so no put is needed here, and building it also
	 * opens the client's own channel.
	 */
	UdpForwardBuffer getForwardBuffer(InetSocketAddress inetSktAddr) {
		UdpForwardBuffer buffer = this.forwardBufferMap.get(inetSktAddr);
		if(buffer == null)
			buffer = new UdpForwardBuffer(inetSktAddr,this);
		return buffer;
	}
	
	@Override
	protected void onBeforeStart(){
		if(proxyedSktAddr == null)
			throw new RuntimeException("proxyedIpPort is not set!");
		super.onBeforeStart();
		// Registers the pool entry that NIOUdpForwardedChnl borrows, so bufferSize must be set
		// before start; this class passes later changes of bufferSize to the cache nowhere else.
		this.bufferCache.putBufferInfo(BUFFER_ID, BUFFER_NAME, this.bufferSize);
	}
	
	private DatagramSocket newServerSocket() {
		try {
			datagramChannel = DatagramChannel.open();
			datagramChannel.configureBlocking(false);
			return datagramChannel.socket();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private boolean bindPort(boolean startSelector) {
		DatagramSocket ss = newServerSocket();
		try {
			boolean bindOk = false;
			InetSocketAddress isa;
			
			// A null or empty bindIp binds the wildcard address, i.e. every interface.
			if(bindIp ==null || bindIp.length()==0)
				isa = new InetSocketAddress(bindPort); //监控所有可用的接口
			else
				isa = new InetSocketAddress(bindIp,bindPort);
			try {
				ss.bind(isa);
				bindOk = true;
				if(logger != null)
					logger.warn(getServerName()+" bind "+bindPort+" ok!");
			} catch (BindException e) {
				String msg = getServerName()+"bind to Port:"+bindPort+" Error:"+e.getMessage();
				if(logger != null)
					logger.warn(msg);
			}
			if(bindOk == false) return false;
			NIOSelectorMgr selMgr = this.getNextSelectorMgr();
			// Created only after a successful bind, so a failed bind does not replace udpChannel.
			udpChannel = new NIOUdpForwardChannel(datagramChannel,this, selMgr, SelectionKey.OP_READ);
			if(startSelector)
				this.startSelectors();
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void start() {
		// The lock and the stop flag make a second or concurrent start return at once while the
		// server is running.
		synchronized(this) {//避免同时调用两次.
			if(this.stop == false) return;
			this.onBeforeStart();
			this.stop = false;
			this.initSelector();
			// On bind failure the flag is restored and onStop closes the opened channel before the
			// exception is thrown, so start can be called again.
			if(bindPort(true) == false) {
				this.stop = true;
				this.onStop();
				throw new RuntimeException(getServerName()+" bind to Port:"+bindPort+" failed");
			}
		}
		// Called outside the lock, after binding and starting the selectors.
		this.onStart();
	}
	
	@Override
	protected void onStop(){
		try{
			if(datagramChannel != null)
				datagramChannel.close();
		}catch(IOException e){
			if(logger != null)
				logger.error("datagramChannel close error",e);
		}
		super.onStop();
	}
	
	public NIOUdpForwardChannel getUdpChannel(){
		return udpChannel;
	}

	public String getProxyedIp() {
		return proxyedIp;
	}

	public void setProxyedIp(String proxyedIp) {
		this.proxyedIp = proxyedIp;
		if(this.proxyedPort > 0)
			this.proxyedSktAddr = new InetSocketAddress(this.proxyedIp, this.proxyedPort);
	}

	public int getProxyedPort() {
		return proxyedPort;
	}

	public void setProxyedPort(int proxyedPort) {
		this.proxyedPort = proxyedPort;
		if(this.proxyedIp != null)
			this.proxyedSktAddr = new InetSocketAddress(this.proxyedIp, this.proxyedPort);
	}
	
	public String getBindIp() {
		return bindIp;
	}

	public void setBindIp(String bindIp) {
		this.bindIp = bindIp;
	}

	public int getBindPort() {
		return bindPort;
	}

	public void setBindPort(int bindPort) {
		this.bindPort = bindPort;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public int getPushCacheCnt() {
		return pushCacheCnt;
	}

	public void setPushCacheCnt(int pushCacheCnt) {
		this.pushCacheCnt = pushCacheCnt;
	}
}
