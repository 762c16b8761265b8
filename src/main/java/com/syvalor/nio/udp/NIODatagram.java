/*
 * Runs a UDP server on one main port plus optional child ports. Each port gets its own
 * non-blocking DatagramChannel, wrapped in an NIOUdpChannel that is registered for reads on a
 * selector manager from getNextSelectorMgr. start() runs under the instance lock in a fixed order.
 * First, onBeforeStart creates the codec factory and event from class names and registers the
 * buffer sizes; then the selectors are initialised, the children bind, and the main port binds
 * last and starts the selectors. A failure undoes the setup through onStop but keeps the child
 * port list.
 */
package com.syvalor.nio.udp;

import com.syvalor.nio.NIOBufferCache;
import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.codec.CodecFactory;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**  <B>说明：</B>装载UDP传输协议服务端Server<br>
 */
public class NIODatagram extends NIOSelectorsServer {
	/**
	 * Registered with bufferCache under the NIOUdpChannel buffer ids in onBeforeStart, so both
	 * sizes must be set before start().
	 */
	protected int readBufferSize=2048;
	protected int writeBufferSize=2048;
	
	/**
	 * Used as is when set; otherwise onBeforeStart builds it from codecFactoryClsStr.
	 */
	protected CodecFactory codecFactory;
	protected String codecFactoryClsStr;
	protected boolean syncDoWithRecvObj=false;
	protected int pushCacheCnt=1000;
	
	
	protected DatagramChannel datagramChannel;
	protected NIOUdpChannel   udpChannel;
	
	protected String bindIp;  //默认为null 全部绑定
	protected int bindPort=5555;
	
	protected UdpEvent udpEvent;
	protected String  udpEventClsStr;
		
    String udpEndPointKey="IP";
    /**
     * Extra ports bound with the same bindIp; the list is created by the first addChildListenPort
     * call and set to null by onStop.
     */
    protected    List<NIOChildDatagram> childServerList;
    
    /**
     * One extra listening port with its own channel, sharing the outer server's logger, bindIp and
     * selector managers.
     */
    class NIOChildDatagram{	
		protected DatagramChannel serverChnl;  //侦听通道
		protected NIOUdpChannel    udpChannel;
    	int listenPort;
    	String remark;
    	
    	public void setListenPort(int listenPort, String remark) {
			this.listenPort = listenPort;
			this.remark = remark;
		}
    	
    	private DatagramSocket newServerSocket(){
    		try{
    			serverChnl=DatagramChannel.open();	
    			serverChnl.configureBlocking(false);			
    			return serverChnl.socket();
    		}catch (IOException e){
    			throw new RuntimeException(e);
    		}    		
    	}
        private String getServerName(){
        	return new StringBuilder(String.valueOf(NIODatagram.this.getServerName())).append("[Child_ListenPort:").append(this.listenPort).append("]").toString();
        }
    	/**
    	 * Follows the outer bindPort but never starts selectors, because the outer start binds the
    	 * main port afterwards and starts them there. A BindException is logged and rethrown, then
    	 * wrapped again by the outer catch, so callers get a RuntimeException whose cause is a
    	 * RuntimeException.
    	 */
    	private boolean bindPort(){
    		DatagramSocket ss=newServerSocket();
    		try{
        		boolean bindOk=false;  
        		InetSocketAddress isa;
        		if(bindIp!=null && bindIp.length()!=0){
        			 isa=new InetSocketAddress(bindIp,this.listenPort);
        		}else{
        			 isa=new InetSocketAddress(this.listenPort);
        		}
                try{
                //绑定本机IP和端口
                    ss.bind(isa);
                    bindOk=true;
                    if(logger!=null){
                    	logger.warn(new StringBuilder(String.valueOf(getServerName())).append(" bind ").append(this.listenPort).append(" ok!").toString());
                    }
                }catch(BindException e){
                    String msg=new StringBuilder(String.valueOf(getServerName())).append("bind to Port:").append(this.listenPort).append(" Error:").append(e.getMessage()).toString();
                    if(logger!=null){
                    	logger.warn(msg);
                    }
                    throw new RuntimeException(e);
                }
                if(!bindOk)return false;
                NIOSelectorMgr selMgr=NIODatagram.this.getNextSelectorMgr();
                this.udpChannel=new NIOUdpChannel(serverChnl,NIODatagram.this,selMgr,SelectionKey.OP_READ);          

                return true;
    		}catch(Exception e){
    			throw new RuntimeException(e);
    		}
	    }
    	public void start(){
    		bindPort();
	    }
		/**
		 * Only closes the channel; the udpChannel reference stays set.
		 */
		public void stop() {
			try{
    			if(serverChnl!=null)serverChnl.close();
    		}catch(IOException e){
    			if(logger!=null){
    				logger.error("datagramChannel close error", e);
    			}
    		}
		}
    }
    public NIODatagram(){
		this(null);
	}
	/**
	 * Defaults are one selector thread, a 3,600,000 ms (60 minute) socket timeout, and received
	 * objects handled on the thread pool.
	 */
	public NIODatagram(AbstractLogger logger){
		super(logger);
		setSelectorCnt(1);
		socketTimeout=3600000;//60分钟;
		bufferCache=new NIOBufferCache(this.logger);
		setUseThreadPool(true);
		
	}
	/**
	 * Ports are bound only during start(), so ones added while running wait for the next start.
	 * onStop discards the list, so ports must be added again after a stop.
	 */
	public void addChildListenPort(int listenPort, String remark) {
		if(childServerList==null){
			childServerList=new ArrayList<NIOChildDatagram>();
		}
		NIOChildDatagram ccs=new NIOChildDatagram();
		ccs.setListenPort(listenPort, remark);
		childServerList.add(ccs);
	}
	@Override
	protected  NIOSelectHandler newNIOSelectHandler(){
		return new NIOSelectHandler(  this);
	}
	@Override
	protected void onBeforeStart() {
		// Class names are consulted only when no instance was set directly, so setCodecFactory and
		// setUdpEvent take precedence.
		if(codecFactory==null && codecFactoryClsStr!=null && codecFactoryClsStr.length()>0){
			this.codecFactory=(CodecFactory)ObjUtil.newInstanceByClassStr(codecFactoryClsStr, this.getClass().getClassLoader());
		}
		if(udpEvent==null && udpEventClsStr!=null && udpEventClsStr.length()>0){
			this.udpEvent=(UdpEvent)ObjUtil.newInstanceByClassStr(this.udpEventClsStr, this.getClass().getClassLoader());
		}
		super.onBeforeStart();
		
		bufferCache.putBufferInfo(NIOUdpChannel.READ_BUFFER_ID, NIOUdpChannel.READ_BUFFER_NAME, this.readBufferSize);
		bufferCache.putBufferInfo(NIOUdpChannel.WRITE_BUFFER_ID, NIOUdpChannel.WRITE_BUFFER_NAME, this.writeBufferSize);
	}

	public CodecFactory getCodecFactory() {
		return codecFactory;
	}

	public void setCodecFactory(CodecFactory codecFactory) {
		this.codecFactory = codecFactory;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	public int getWriteBufferSize() {
		return writeBufferSize;
	}

	public void setWriteBufferSize(int writeBufferSize) {
		this.writeBufferSize = writeBufferSize;
	}

	public boolean isSyncDoWithRecvObj() {
		return syncDoWithRecvObj;
	}

	/**
	 * Synchronous handling and the thread pool are kept opposite, so passing true turns the pool
	 * off.
	 */
	public void setSyncDoWithRecvObj(boolean syncDoWithRecvObj) {
		this.syncDoWithRecvObj = syncDoWithRecvObj;
		this.setUseThreadPool(!syncDoWithRecvObj);
	}

	public int getPushCacheCnt() {
		return pushCacheCnt;
	}

	public void setPushCacheCnt(int pushCacheCnt) {
		this.pushCacheCnt = pushCacheCnt;
	}
	private DatagramSocket newServerSocket(){
		try{
			datagramChannel=DatagramChannel.open();	
			datagramChannel.configureBlocking(false);			
			return datagramChannel.socket();
		}catch (IOException e){
			throw new RuntimeException(e);
		}    		
	}
	/**
	 * Opens a new channel on every call and overwrites datagramChannel; start() passes true so
	 * selectors run only after the main port is registered.
	 */
	private boolean bindPort(boolean startSelector){
		DatagramSocket ss=newServerSocket();
		try{
    		boolean bindOk=false;  
    		InetSocketAddress isa;
    		if(bindIp!=null && bindIp.length()!=0){
    			 isa=new InetSocketAddress(bindIp,bindPort);
    		}else{
    			 // Without bindIp the socket binds the wildcard address on bindPort.
    			 isa=new InetSocketAddress(bindPort);
    		}
            try{
            //绑定本机IP和端口
                ss.bind(isa);
                bindOk=true;
                if(logger!=null)logger.warn(new StringBuilder(String.valueOf(getServerName())).append(" bind ").append(bindPort).append(" ok!").toString());
            }catch(BindException e){
                String msg=new StringBuilder(String.valueOf(getServerName())).append("bind to Port:").append(bindPort).append(" Error:").append(e.getMessage()).toString();
                if(logger!=null)logger.warn(msg);
                throw new RuntimeException(e);
            }
            if(!bindOk)return false;
            NIOSelectorMgr selMgr=this.getNextSelectorMgr();
            this.udpChannel=new NIOUdpChannel(datagramChannel,this,selMgr,SelectionKey.OP_READ);
                                       
            if(startSelector)startSelectors();
            
            return true;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
    }
	    
	@Override
	public void start() {
		synchronized (this) {
			// Returns at once unless the stop flag is set, so calling start() again while running
			// has no effect.
			if(!this.stop)return;
			onBeforeStart();
			stop=false;	
			// Selectors must exist before any bind, because each bind asks for a selector manager.
			initSelector();//init 所有的selector;
			try{
				if(this.childServerList!=null){
					Iterator<NIOChildDatagram> iterator= this.childServerList.iterator();
					while(iterator.hasNext()){
						NIOChildDatagram childServer=iterator.next();
						childServer.start();
					}
				}
	            this.bindPort(true);
			}catch(RuntimeException e){
				// Releases what onBeforeStart and the children took, as stop() would, but keeps
				// the child ports for a later start.
				List<NIOChildDatagram> children = this.childServerList;
				// onStop sets childServerList to null, hence the saved reference restored next;
				// children that never opened a channel are skipped by their own stop().
				onStop();
				this.childServerList = children;
				stop=true;
				throw e;
			}

		}
		// Runs outside the lock, after the flag and channels are in place.
		onStart();
	}
	
	@Override
	protected void onStop() {
		   if(childServerList!=null){
			   Iterator<NIOChildDatagram> iterator= this.childServerList.iterator();
			   while(iterator.hasNext()){
				   NIOChildDatagram cCsr=iterator.next();
				   cCsr.stop();				   
			   }
			   // After this, getUdpChannel(int) finds only the main port.
			   childServerList=null;
		   }
			
		
		try{
			if(this.datagramChannel!=null)this.datagramChannel.close();
		   }catch(IOException e){
			 if(logger!=null){
				   logger.error("datagramChannel close error", e);
			   }	
		   }
		super.onStop();
	}
	public UdpEvent getUdpEvent() {
		return udpEvent;
	}
	public void setUdpEvent(UdpEvent udpEvent) {
		this.udpEvent = udpEvent;
	}
	public String getUdpEventClsStr() {
		return udpEventClsStr;
	}
	public void setUdpEventClsStr(String udpEventClsStr) {
		this.udpEventClsStr = udpEventClsStr;
	}

	public NIOUdpChannel getUdpChannel() {
		return udpChannel;
	}
	/**
	 * The main port is checked first, and an unknown port gives null. Example: with bindPort 5555
	 * and one child on 5556, a call with 5556 skips the main check and returns that child's
	 * channel.
	 */
	public NIOUdpChannel getUdpChannel(int bindPort){
		if(this.bindPort==bindPort)return udpChannel;
		if(childServerList!=null){
			Iterator<NIOChildDatagram> iterator= this.childServerList.iterator();
			while(iterator.hasNext()){
				NIOChildDatagram cCsr=iterator.next();
				if(cCsr.listenPort==bindPort)return cCsr.udpChannel;
			}
		}
		return null;
	}
	

	/**
	 * Help text for launch properties; the defaults shown are read from the current field values.
	 */
	@Override
	protected String getSupportedProps() {
		return	new StringBuilder("bindPort:[integer]\r\n").append(
				"readBufferSize:[integer(default:").append(readBufferSize).append(")]\r\n").append(
				"writeBufferSize:[integer(default:").append(this.writeBufferSize).append(")]\r\n").append(
				"logLevel:[1|2|3|4(debug..error;default:3)]\r\n").append(
				"logToFile:[true|false(default:true)]\r\n").append(
				"interactive:[true|false(interactive with console;default:").append(interactive).append(")]\r\n").append(
				"selectorCnt:[select thread count,default:cpu cnt+1 && <=11]\r\n").append(
				"adminConsoleOpen:[true|false(default:").append(this.adminConsoleOpen).append(";launch a simple http admin server)]\r\n").append(
				"adminConsolePort:[integer(default:").append(this.adminConsolePort).append(")]").toString();		
	}
	/**
	 * Starts the server through the inherited launcher with this class name and the command-line
	 * arguments.
	 */
	public static void main(String[] args) {
		String name=NIODatagram.class.getName();
		launchServer(name, args);
	}
	public String getCodecFactoryClsStr() {
		return codecFactoryClsStr;
	}
	public void setCodecFactoryClsStr(String codecFactoryClsStr) {
		this.codecFactoryClsStr = codecFactoryClsStr;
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
	
}
