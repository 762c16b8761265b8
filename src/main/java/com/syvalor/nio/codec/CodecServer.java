/*
 * Runs a NIO TCP server whose channels exchange codec objects, and can also open outgoing client
 * connections on the same selectors. Settings are plain fields set before start. onBeforeStart
 * creates the codec factory from a class name if none was given, then registers the read and write
 * buffer sizes with the buffer cache. connectServer returns at once with a WaitConnResult that
 * CodecServerHandler completes when the selector finishes the connect.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.NIOBufferCache;
import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOServer;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class CodecServer extends NIOServer{

	/**
	 * These buffer sizes are handed to the buffer cache in onBeforeStart, so they must be set
	 * before the server starts.
	 */
	protected int readBufferSize = 1024;
	protected int writeBufferSize = 1024;
	protected CodecFactory codecFactory;
	protected String codecFactoryClsStr;

	protected boolean syncDoWithRecvObj = false;
	protected int codecSktTimeout = 60000;

	protected int pushCacheCnt = 1000;// server push cache count;

	public CodecServer(){
		this(null);
	}

	/**
	 * Defaults are a one-hour socket timeout, port 1040, a buffer cache of its own, and the thread
	 * pool turned on.
	 */
	public CodecServer(AbstractLogger logger){
		super(logger);
		socketTimeout = 3600000;// 1hour
		listenPort = 1040;
		bufferCache = new NIOBufferCache(this.logger);
		setUseThreadPool(true);// default support thread pool
	}

	@Override
	protected NIOSelectHandler newNIOSelectHandler(){
		return new CodecServerHandler(this);
	}

	@Override
	protected String getSupportedProps(){
		return (new StringBuilder()).append("listenPort:[integer]\r\n").append("readBufferSize:[integer(default:")
		        .append(readBufferSize).append(")]\r\n").append("writeBufferSize:[integer(default:").append(
		                writeBufferSize).append(")]\r\n")
		        .append("logLevel:[1|2|3|4(debug..error;default:3)]\r\n").append(
		                "logToFile:[true|false(default:true)]\r\n").append(
		                        "interactive:[true|false(interactive with console;default:").append(interactive).append(
		                                ")]\r\n").append("selectorCnt:[select thread count,default:cpu cnt+1 && <=11]\r\n")
		        .append("adminConsoleOpen:[true|false(default:").append(adminConsoleOpen).append(
		                ";launch a simple http admin server)]\r\n").append("adminConsolePort:[integer(default:").append(
		                        adminConsolePort).append(")]").toString();
	}

	protected void onBeforeStart(){
		// A factory set through setCodecFactory takes precedence; the class name is used only when
		// no factory is set and the name is non-empty.
		if(codecFactory == null && (codecFactoryClsStr != null) && (codecFactoryClsStr.length() > 0)){
			codecFactory = (CodecFactory)ObjUtil.newInstanceByClassStr(codecFactoryClsStr, getClass().getClassLoader());
		}
		super.onBeforeStart();

		bufferCache.putBufferInfo(CodecChannel.READ_BUFFER_ID, CodecChannel.READ_BUFFER_NAME, readBufferSize);
		bufferCache.putBufferInfo(CodecChannel.WRITE_BUFFER_ID, CodecChannel.WRITE_BUFFER_NAME, writeBufferSize);
	}

	protected void onStop(){
		super.onStop();
	}

	/**
	 * Opens a non-blocking channel with TCP_NODELAY and starts the connect; any failure closes the
	 * channel and is rethrown as a RuntimeException, with an IOException kept as the cause. The
	 * returned result is completed later on the selector thread.
	 */
	public WaitConnResult connectServer(String ip, int port, ClientCodecSessionEvent sessionEvent){
		SocketChannel sc = null;
		try{
			sc = SocketChannel.open();
		}catch(IOException e2){
			throw new RuntimeException(e2);
		}

		InetSocketAddress isa = new InetSocketAddress(ip, port);
		try{
			sc.socket().setTcpNoDelay(true);
			sc.configureBlocking(false);
			sc.connect(isa);
		}catch(IOException | RuntimeException e){
			try{
				sc.close();
			}catch(IOException e1){
				logger.error("clientChnl.close error", e1);
			}
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}

		WaitConnResult result = new WaitConnResult();

		if((logger != null) && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
			logger.info((new StringBuilder()).append("connectServer").append(isa).append(" return:").append(sc)
			        .toString());
		}

		NIOSelectorMgr nextSelMgr = getNextSelectorMgr();
		// Registered without interest first: the connect may complete on the selector thread
		// before the wait result and the session event are set.
		ClientCodecChannel cp = new ClientCodecChannel(sc, this, nextSelMgr, 0);
		cp.setSessionEvent(sessionEvent);
		cp.setWaitConn(result);
		cp.interestOps(SelectionKey.OP_CONNECT, true);
		return result;
	}

	public CodecFactory getCodecFactory(){
		return codecFactory;
	}

	public void setCodecFactory(CodecFactory codecFactory){
		this.codecFactory = codecFactory;
	}

	public int getReadBufferSize(){
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize){
		this.readBufferSize = readBufferSize;
	}

	public int getWriteBufferSize(){
		return writeBufferSize;
	}

	public void setWriteBufferSize(int writeBufferSize){
		this.writeBufferSize = writeBufferSize;
	}

	public boolean isSyncDoWithRecvObj(){
		return syncDoWithRecvObj;
	}

	/**
	 * Keeps the two modes exclusive: synchronous handling of received objects turns the thread
	 * pool off, and asynchronous handling turns it on.
	 */
	public void setSyncDoWithRecvObj(boolean syncDoWithRecvObj){
		// if do logic process sync, we will not use thread pool
		this.syncDoWithRecvObj = syncDoWithRecvObj;
		setUseThreadPool(!syncDoWithRecvObj);
	}

	public int getPushCacheCnt(){
		return pushCacheCnt;
	}

	public void setPushCacheCnt(int pushCacheCnt){
		this.pushCacheCnt = pushCacheCnt;
	}
}
