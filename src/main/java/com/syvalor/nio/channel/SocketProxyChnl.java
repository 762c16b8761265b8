/*
 * Relays TCP bytes between two paired channels, each pointing to the other through peer. Each side
 * reads from its socket into its own pooled nioBuffer and sets hasData. The partner's writeData
 * then drains that buffer to its own socket and clears hasData once the buffer is empty.
 * selKeyInterestOps recomputes the interest sets of both sides from the two hasData flags, so a
 * side stops reading while its buffer still holds unsent data. Closing one side returns its buffer
 * to the cache and closes the partner, either directly or through a ClosePeerChnlWork queued on
 * the partner's selector thread.
 */
package com.syvalor.nio.channel;

import com.syvalor.nio.NIOBufferCache;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.SocketProxy;
import com.syvalor.tunnel.ReverseSocketProxy;
import com.syvalor.tunnel.cmd.TunnelCmd;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * 用于SocketProxy的channel
 */
public class SocketProxyChnl extends NIOTcpChannel implements PeeredChannel{
  
    //这个peer不是指定需要被代理的服务器channel,而是指定为和这个一对一的另外一个channel
    protected SocketProxyChnl peer;
	/**
	 * Borrowed lazily from the server's buffer cache by checkBuffer and returned in closeImpl. It
	 * holds data read from this socket that is waiting to be written to the peer.
	 */
	protected NIOBufferCache.NIOBuffer nioBuffer;
	//this channel has some unread data,hasData==true;
	protected boolean hasData = false;
	protected boolean proxyed;
	protected String waitPeerReqCmdId = null;//如果是在等待创建对端channel
    

	public SocketProxyChnl(SelectionKey selKey, SocketProxy proxyServer,NIOSelectorMgr selMgr) {
		super(selKey, proxyServer,selMgr,null);
		this.proxyed = false;//默认都是新接进来的信道
	}
	
    public SocketProxyChnl(SelectionKey selKey, SocketProxy proxyServer,NIOSelectorMgr selMgr, boolean proxyed) {
        super(selKey, proxyServer,selMgr,null);
        this.proxyed = proxyed;
    }

    public SocketProxyChnl(SelectableChannel selectableChnl, NIOSelectorsServer server,NIOSelectorMgr selMgr,int ops,boolean proxyed){
        super(selectableChnl, server,selMgr, ops,proxyed);
    }
    
    @Override
	protected void afterConstruction(Object custArg) {
        super.afterConstruction(custArg);
        // Only a Boolean argument sets proxyed. The first two constructors pass null here and set
        // the field afterwards.
        if(custArg instanceof Boolean){
            this.proxyed = (Boolean)custArg;
        }
    }
	
    @Override
	public SocketProxyChnl getPeer() {
        return peer;
    }
    
    //以下3个函数可能有被2个线程访问到,忽略这种极少情况
    @Override
	public void setPeer(NIOTcpChannel peerChannel) {
        setPeer((SocketProxyChnl)peerChannel);
    }
    
	public void setPeer(SocketProxyChnl peerChannel) {
		// Links both sides: a.setPeer(b) makes a.peer == b and b.peer == a. setPeer(null) clears
		// only this side and leaves the old peer pointing here.
		this.peer = peerChannel;
		if(peerChannel != null)
		    peerChannel.peer =this;//例子:正确设置值一般都是这样:NIOChannel1.setPeer(NIOChannel2)或者setPeer(null)
    }
    
	/**
	 * 不会去除对方指向自己的引用
	 * @param peerChannel
	 */
	public void setSinglePeer(SocketProxyChnl peerChannel) {
		this.peer = peerChannel;
    }
	
	@Override
	public boolean isClientReq(){
	    return !proxyed;
	}
	
	/**
	 * 不能在应该关闭的时候没有被关闭,这是服务器的基本要求
	 */
	@Override
	protected void closeImpl(String cause) {
	    // The buffer goes back to the cache first, and super.closeImpl runs even if that step
	    // throws.
	    try{
    	      if(nioBuffer != null)//为了以后修改时候的思维安全&&避免外部不可见的数段故障的基本要求
    	          ((SocketProxy)server).getBufferCache().backNIOBuffer(nioBuffer,SocketProxy.BUFFER_ID);
	    }finally{
	        super.closeImpl(cause);
	    }
	    /**
	     * 移除已经创建好代理Chnl,但是控制请求已经撤消的代理服务请求
	     */
        if(waitPeerReqCmdId != null && server instanceof ReverseSocketProxy){
            ReverseSocketProxy rsp = (ReverseSocketProxy)server;
            TunnelCmd cmd = rsp.getMediatorLsnr().getRevCmdCtl().getDoneCmd(waitPeerReqCmdId);
            AbstractLogger logger = server.getLogger();
            if(logger != null)
                logger.warn(new StringBuilder("remove reqProxyedChnlCmd from Ctrl.doneCmdMap when close it!cmd:").append(cmd).toString());
        }

	    SocketProxyChnl sktChannel = peer;
		if(sktChannel != null){
		    // Clearing peer on both sides before closing the partner stops the partner's closeImpl
		    // from closing this channel again, which would recurse.
		    peer = null;
			if(!sktChannel.isClosed()){
				/**
				 * 防止给自己设置有对方的channle,并且对方channel没有屏蔽当前channle的时候,出现死循环;
				 */
				if(Thread.currentThread() == sktChannel.getSelMgr().getThread()){
					sktChannel.peer = null;
					/**
					 * 不把异常传播出去
					 */
					sktChannel.close(new StringBuilder("proxy peer close[").append(cause).append("]").toString());
				}else{//不在同一个线程内的处理方式,
					// From another thread the partner is not touched directly. The close is queued
					// to the partner's selector, and the selector is woken so the work runs
					// promptly.
					ClosePeerChnlWork work = new ClosePeerChnlWork(sktChannel,cause);
					sktChannel.getSelMgr().addWork(work);
					sktChannel.getSelMgr().wakeup();
				}
			}
		}
	}

	/**
	 * 在reader的线程中调用,直接连接被代理的服务器
	 */
	public SocketProxyChnl createPeer(){
			// Closes this channel when the connection to the proxied server cannot be made, so
			// callers only need to check for null.
			SocketProxyChnl proxyedChnl = ((SocketProxy)server).connProxyedServer(this);
			if(proxyedChnl == null){
			    close("create peer failed!") ;
			    return null;
			}else
			    return proxyedChnl;
	}

	
	public void readData() throws IOException{
	        int readLen = 0;
	        // Requires peer to be set. The lock is taken on this channel, the owner of the buffer
	        // being filled, unless the call is already on the peer's selector thread. The peer's
	        // writeData locks the same object.
	        if(Thread.currentThread() ==  peer.selMgr.getThread())
	            readLen = readDataImpl();
	        else{
	            synchronized(this){
	                readLen = readDataImpl();
	            }
	        }
	        // -1 means end of stream from the remote side.
	        if(readLen ==-1)
			  close("socket peer close");
	}

	private void checkBuffer(){
	    if(nioBuffer == null)
            nioBuffer = server.getBufferCache().getNIOBuffer(SocketProxy.BUFFER_ID);
	}
	
	/**
	 * 只能在reader线程中调用
	 * @throws IOException 
	 */
	private int readDataImpl() throws IOException{
	    checkBuffer();
		ByteBuffer buffer = nioBuffer.getByteBuffer();
		SocketChannel sc = (SocketChannel)selKey.channel();
		int len = sc.read(buffer);
		AbstractLogger logger = server.getLogger();
		if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
			logger.debug(new StringBuilder("read data:").append(len).append(";channel:").append(sc).toString()); 
		}
		// The buffer is flipped only when bytes arrived; on zero it stays in fill mode for the
		// next read. It must be in fill mode on entry, which holds because reading is only
		// requested while hasData is false.
		if(len > 0){
			hasData = true;
			buffer.flip();
		}
		return len;
	}
	
	/**
	 * 只是填入内容控制通道的应答数据,一般后续不会在次调用
	 * 这种可能发生的错位(先填入控制应答,大内容被截断)可以不管;控制应答可能出错而大内容传送成功,要考虑在优化
	 * @param bb
	 */
	public void putDataInner(ByteBuffer bb){
	    // Appends bb and flips, so the buffer must be in fill mode, and nothing more may be added
	    // until the peer drains it.
	    checkBuffer();
	    ByteBuffer buffer = nioBuffer.getByteBuffer();
	    buffer.put(bb);
	    hasData = true;
	    buffer.flip();
	}

	/**
	 * 只能在writer线程中调用,而且只能被reader.channel.peer调用
	 * @throws IOException 
	 */
	public void writeData() throws IOException{
		// Locks the peer, whose buffer is drained here, matching the lock readData takes on that
		// same buffer.
		if(Thread.currentThread() ==  peer.selMgr.getThread()){
			writeDataImpl();
		}else{
			synchronized(peer){
				writeDataImpl();
			}
		}
	}
	
	private void writeDataImpl() throws IOException{
	    checkBuffer();
		SocketChannel sc = (SocketChannel)selKey.channel();
		ByteBuffer peerBuffer = peer.nioBuffer.getByteBuffer();
		int len = sc.write(peerBuffer);
		AbstractLogger logger = server.getLogger();
		if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
			logger.debug(new StringBuilder("write data:").append(len).append(";channel:").append(sc).toString()); 
		}
		// A partial write leaves position advanced for the next write. Only a fully drained buffer
		// is cleared and the peer's hasData reset, which lets the peer read again in
		// selKeyInterestOps.
		if(peerBuffer.remaining() == 0){
			peerBuffer.clear();
			peer.hasData = false;
		}
	}
	
	
	public boolean isHasData() {
		return hasData;
	}

	public void toString(StringBuffer sbf) {
		super.toString(sbf);
		sbf.append(";hasData:").append(hasData);
		sbf.append("\r\npeer:").append(peer != null?peer.getSocketString():"null") ;
	}
	
	public String getWaitPeerReqCmdId() {
        return waitPeerReqCmdId;
    }

    public void setWaitPeerReqCmdId(String waitPeerCreateCmdId) {
        this.waitPeerReqCmdId = waitPeerCreateCmdId;
    }
    
    /**
     * Requires a non-null peer. Example: this side has data and the peer has none, so this side
     * gets interest 0 (no read, nothing to write) and the peer gets OP_READ|OP_WRITE.
     */
    public void selKeyInterestOps(){
        if(selKey.isValid()){
            SocketProxyChnl proxyed = getPeer();
            int op = 0;
            if(!isHasData())
                op |= SelectionKey.OP_READ;
            if(proxyed.isHasData())
                op |= SelectionKey.OP_WRITE;
            selKey.interestOps(op);
            
            op = 0;
            if(!proxyed.isHasData())
                op |= SelectionKey.OP_READ;
            if(isHasData())
                op |= SelectionKey.OP_WRITE;
            proxyed.interestOps(op,true);
        }
    }
}
