/*
 * Implements a raw UDP forwarding channel that never decodes its payload. readData drains every
 * waiting datagram, copies its bytes into the UdpForward server's UdpForwardBuffer for the
 * sender's address, then requests read and write interest on each affected buffer's peer channel.
 * pushWriteObj queues byte arrays with target addresses, and writeData sends them one datagram
 * each. A single pooled buffer serves both reading and writing.
 */
package com.syvalor.nio.udp;

import com.syvalor.nio.NIOBufferCache;
import com.syvalor.nio.NIOChannel;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NIOUdpForwardChannel extends NIOChannel {
	/**
	 * Destination and payload of one outgoing datagram; the array is stored by reference.
	 */
	public static class TargetAndByteArr{
		InetSocketAddress socketAddress;
		byte[] byteArr;
		
		public TargetAndByteArr(InetSocketAddress iSktAddr, byte[] byteArr){
			this.socketAddress = iSktAddr;
			this.byteArr = byteArr;
		}
		public InetSocketAddress getSocketAddress(){
			return this.socketAddress;
		}
	}
	protected NIOBufferCache.NIOBuffer nioBuffer;
	protected BlockingQueue<TargetAndByteArr> writeObjQueue;
	/**
	 * The datagram being sent; it stays set after a zero-length send so the next writeData retries
	 * it, and selKeyInterestOps keeps write interest while it is set.
	 */
	protected TargetAndByteArr currTgtObj;
	/**
	 * Reused on each readData call; the set gives each peer channel one interestOps call per pass,
	 * however many datagrams it received.
	 */
	private HashSet<UdpForwardBuffer> readToForwardSet = new HashSet<UdpForwardBuffer>();
	public NIOUdpForwardChannel(
			final SelectableChannel sc,
			NIOSelectorsServer server,
			NIOSelectorMgr selMgr,
			int interestOps) {
		super(sc, server, selMgr, interestOps,null);
	}
	@Override
	protected void afterConstruction(Object custArg) {
		this.getDatagramChannel();
		int pushCnt = ((UdpForward)this.server).pushCacheCnt;
		// Bounded by pushCacheCnt; pushWriteObj uses a non-blocking offer and ignores its result,
		// so when the queue is full the bytes are not queued.
		this.writeObjQueue = new LinkedBlockingQueue<TargetAndByteArr>(pushCnt);
		this.nioBuffer = this.server.getBufferCache().getNIOBuffer(UdpForward.BUFFER_ID);
	}
	@Override
	public int getSelectTimeout(long currTimeMs, NIOSelectorMgr selMgr) {
		return 0;
	}
	private UdpForward getUdpForward(){
		return (UdpForward)this.server;
	}
	@Override
	public void readData() throws IOException {
		// Emptied first so only buffers touched in this pass are notified.
		this.readToForwardSet.clear();
		try{
			ByteBuffer bb = this.nioBuffer.getByteBuffer();
			while(true){
				bb.clear();
				DatagramChannel datagramChannel = this.getDatagramChannel();
				//将通道数据读取到内存ByteBuffer内
				@SuppressWarnings("resource")
				InetSocketAddress isa = (InetSocketAddress) datagramChannel.receive(bb);
				AbstractLogger logger = this.server.getLogger();
				if(logger != null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
					logger.debug(new StringBuilder("read data:")
						.append(bb.position())
						.append(";channel:")
						.append(datagramChannel).toString());
				}
				if(isa == null) break;

				//转发的逻辑
				bb.flip();
				// Copied out because bb is cleared and reused for the next receive.
				byte[] byteArr = new byte[bb.remaining()];
				bb.get(byteArr);

				UdpForwardBuffer forwardBuffer = this.getUdpForward().getForwardBuffer(isa);
				
				forwardBuffer.pushInData(byteArr);
				
				this.readToForwardSet.add(forwardBuffer);
			}
		}
		catch(RuntimeException e){
			AbstractLogger logger = this.server.getLogger();
			if(logger!=null)
				logger.error("udp readData error", e);
		}
		finally{
			// Runs in finally so peers are still notified when a runtime error ends the loop after
			// some datagrams were buffered.
			if(this.readToForwardSet.size()>0)
				for(UdpForwardBuffer forwardBuffer : this.readToForwardSet){
					forwardBuffer.peerChannel.interestOps(
							SelectionKey.OP_READ |
		  					SelectionKey.OP_WRITE,
		  					true);
				}
		}
	}

	@Override
	public void writeData() throws IOException {
		//将内存ByteBuffer内容写入通道内
		ByteBuffer bb = this.nioBuffer.getByteBuffer();
		try{
			while(true){
				// The buffer is rebuilt from byteArr on every pass, so a retried datagram is
				// re-copied from its array.
				bb.clear();
				if(this.currTgtObj == null){
					this.currTgtObj = this.writeObjQueue.poll();
				}
				if(this.currTgtObj != null){
					bb.put(this.currTgtObj.byteArr);
					bb.flip();
					int size = bb.remaining();
					int len = this.getDatagramChannel().send(bb, this.currTgtObj.socketAddress);
					if(len == 0){
						AbstractLogger logger = this.server.getLogger();
						if(logger != null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_WARN)){
							logger.warn(new StringBuilder("send data to ")
								.append(this.currTgtObj.socketAddress)
								.append(";return 0;").toString());
						}
						break;
					}
					if(len != size){
						throw new RuntimeException(new StringBuilder("send data len[")
								.append(len)
								.append("] != datagram size[")
								.append(size)
								.append("]")
								.toString());
					}
					// Cleared only after a complete send, so the next pass polls a new entry.
					this.currTgtObj = null;
				}
				else{
					break;
				}
			}
		}
		catch(RuntimeException e){
			AbstractLogger logger = this.server.getLogger();
			if(logger != null)
				logger.error("udp writeData error", e);
		}
	}
	/**
	 * Does not change interest ops itself; write interest must be requested separately for queued
	 * data to be sent.
	 */
	void pushWriteObj(InetSocketAddress isa,byte[] obj) {
		if(this.isClosed()){
    		throw new RuntimeException("this channel is closed!");
    	}
		TargetAndByteArr tac = new TargetAndByteArr(isa,obj);
		this.writeObjQueue.offer(tac);
	}
	@Override
	public void selKeyInterestOps(){
		int ops = SelectionKey.OP_READ;
		if(this.currTgtObj != null ||
				!this.writeObjQueue.isEmpty()){
			ops |= SelectionKey.OP_WRITE;
		}
		this.selKey.interestOps(ops);
		
	}
	private DatagramChannel getDatagramChannel(){
		return (DatagramChannel)this.selectableChnl;
	}
	public DatagramSocket getSocket(){
		return this.getDatagramChannel().socket();
	}
	@Override
	protected void closeImpl(String cause) {
		try{
			if(this.nioBuffer != null){
				this.server.getBufferCache().backNIOBuffer(this.nioBuffer,UdpForward.BUFFER_ID);
				this.nioBuffer = null;
			}
			this.writeObjQueue.clear();
			this.writeObjQueue = null;
		}
		finally{
			AbstractLogger logger = this.server.getLogger();
			if(logger != null &&logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
				logger.info(new StringBuilder(this.getClass().getSimpleName())
					.append(" is closing...[").append(cause)
					.append("];hashCode:[").append(this.hashCode()).append("];")
					.append(this.getSocket()).toString());
			}
			if(this.selKey != null){
				this.selKey.cancel();
			}
		}
	}
	@Override
	public String getSocketString() {
		return String.valueOf(this.getSocket().getLocalSocketAddress());
	}
	@Override
	public boolean isTcpMode() {
		return false;
	}

}
