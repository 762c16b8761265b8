/*
 * Client-side selector server that opens non-blocking outgoing TCP connections and wraps each one
 * in a ClientCodecChannel. Its configuration fields (buffer sizes, codec factory, codec timeout,
 * queue capacity) are read by each CodecChannel through the server instance. onBeforeStart creates
 * the factory from a class name when none was set, and registers the read and write buffer sizes
 * under CodecChannel's ids. connectServer returns a WaitConnResult that CodecClientHandler
 * completes when the connect finishes.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.NIOBufferCache;
import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class  CodecClient extends NIOSelectorsServer {
	protected int readBufferSize = 1024;
	protected int writeBufferSize = 1024;
	protected CodecFactory codecFactory;
	protected String codecFactoryClsStr;
	/**
	 * Time a partially encoded or decoded object may sit idle before CodecChannel.getSelectTimeout
	 * closes the channel; the default is 60000.
	 */
	protected int codecSktTimeout=1000*60;
	/**
	 * Capacity of each channel's write queue, read when the channel is constructed, so a change
	 * affects only channels created afterwards.
	 */
	protected int pushCacheCnt = 1000;
	
	public CodecClient() {
		this(null);
	}

	
	public CodecClient(AbstractLogger logger) {
		super(logger);
		this.adminConsoleOpen =false;
		this.socketTimeout = 1000*60*60;
		this.bufferCache = new NIOBufferCache(this.logger);
	}
	
	protected NIOSelectHandler newNIOSelectHandler(){
		return new CodecClientHandler(this);
	}

	@Override
	protected void onBeforeStart() {
		// A factory set through setCodecFactory takes precedence. The class name is instantiated
		// only when no instance exists, using this class's loader.
		if (this.codecFactory == null
				&& this.codecFactoryClsStr != null
				&& this.codecFactoryClsStr.length() > 0) {
			this.codecFactory = (CodecFactory) ObjUtil.newInstanceByClassStr(
					this.codecFactoryClsStr, this.getClass().getClassLoader());
		}
		super.onBeforeStart();
		// Buffer sizes are taken here, so the size setters must be called before start for the
		// values to be registered.
		this.bufferCache.putBufferInfo(CodecChannel.READ_BUFFER_ID,
				CodecChannel.READ_BUFFER_NAME, this.readBufferSize);
		this.bufferCache.putBufferInfo(CodecChannel.WRITE_BUFFER_ID,
				CodecChannel.WRITE_BUFFER_NAME, this.writeBufferSize);
	}

	public void start() {
		// The stop check under the lock turns a second start into a no-op while running; onStart
		// runs after the lock is released.
		synchronized (this) {
			if (stop == false) {
				return;
			}
			onBeforeStart();
			stop = false;
			initSelector();
			startSelectors();
		}
		onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	public WaitConnResult connectServer(String ip, int port,
			ClientCodecSessionEvent sessionEvent) {

		SocketChannel sc;
		try {
			sc = SocketChannel.open();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}

		InetSocketAddress isa = new InetSocketAddress(ip, port);
		try {
			sc.socket().setTcpNoDelay(true);
			sc.configureBlocking(false);
			sc.connect(isa);
		} catch (IOException | RuntimeException e) {
			try {
				sc.close();
			} catch (IOException e1) {
				this.logger.error("clientChnl.close error", e1);
			}
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
		
		if (this.logger != null
				&& this.logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
			this.logger.info(new StringBuilder("connectServer")
					.append(isa).append(" return:").append(sc).toString());
		}
		WaitConnResult result = new WaitConnResult();
		NIOSelectorMgr nextSelMgr = this.getNextSelectorMgr();
		// Registered without interest first: the connect may complete on the selector thread
		// before the wait result and the session event are set.
		ClientCodecChannel cp = new ClientCodecChannel(sc, this,
				nextSelMgr, 0);
		cp.setSessionEvent(sessionEvent);
		cp.setWaitConn(result);
		// Connect interest is raised only now, after the wait result and session event are
		// attached.
		cp.interestOps(SelectionKey.OP_CONNECT, true);
		return result;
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

	
	public int getPushCacheCnt() {
		return pushCacheCnt;
	}

	public void setPushCacheCnt(int pushCacheCnt) {
		this.pushCacheCnt = pushCacheCnt;
	}

	protected String getSupportedProps() {
		final StringBuilder sb = new StringBuilder(
				"readBufferSize:[" + "integer(default:").append(
						this.readBufferSize).append(")]\r\n").append(
						"writeBufferSize:[" + "integer(default:").append(
								this.writeBufferSize).append(")]\r\n").append(
						"logLevel:[" + "1|2|3|4(debug..error;default:3)]\r\n").append(
						"logToFile:[" + "true|false(default:true)]\r\n").append(
						"interactive:[" + "true|false(interactive with console;default:").append(
								this.interactive).append(
								")]\r\n").append(
						"selectorCnt:[" + "select thread count,default:")
						.append("cpu cnt+1 && <=11").append("]\r\n");
		return sb.toString();
	}	

}
