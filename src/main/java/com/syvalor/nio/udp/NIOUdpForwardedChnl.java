/*
 * Carries datagrams between one client of the forwarder and the proxied address over a channel of
 * its own. readData drains replies that arrive on this channel and queues each one on the
 * forwarder's inbound channel, addressed to the client recorded in the shared UdpForwardBuffer. It
 * then asks that inbound channel for write interest. writeData drains the same buffer's queue and
 * sends each datagram to the proxied address. A datagram that cannot be sent yet is kept in
 * currWriteObj for the next call. closeImpl returns the pooled buffer, closes the channel and
 * removes the client's entry from the forwarder's map.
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

public class NIOUdpForwardedChnl extends NIOChannel {

	/**
	 * Pooled buffer taken from the server's cache under UdpForward.BUFFER_ID; readData and
	 * writeData both reuse it, clearing it before each datagram.
	 */
	protected NIOBufferCache.NIOBuffer nioBuffer;
	protected UdpForwardBuffer forwardBuffer;
	
	/**
	 * Datagram taken from the queue but not yet sent; it stays here when send returns 0, so the
	 * next writeData retries it before polling the queue again.
	 */
	protected byte[] currWriteObj;
	
	public NIOUdpForwardedChnl(SelectableChannel selectableChnl,
			NIOSelectorsServer server, NIOSelectorMgr selMgr,
			UdpForwardBuffer buffer, int ops) {
		super(selectableChnl, server, selMgr, ops, null);
		this.forwardBuffer = buffer;
	}

	@Override
	protected void afterConstruction(Object custArg) {
		getDatagramChannel();
		// Borrowed here and handed back in closeImpl, which nulls the field so the buffer is not
		// returned twice.
		nioBuffer = server.getBufferCache().getNIOBuffer(UdpForward.BUFFER_ID);
	}
	
	private DatagramChannel getDatagramChannel() {
		return (DatagramChannel) this.selectableChnl;
	}
	
	@Override
	public void readData() throws IOException {
		int readCnt = 0;
		NIOUdpForwardChannel forwardChnl = getUdpForward().getUdpChannel();
		try {
			ByteBuffer bb = this.nioBuffer.getByteBuffer();
			// Receives until the non-blocking channel has nothing left, which receive signals by
			// returning null; a reply larger than the buffer is cut to its capacity. E.g. a
			// 100-byte reply gives position 100 after receive, remaining 100 after flip, and a
			// 100-byte array.
			do{
				bb.clear();
				InetSocketAddress isa = (InetSocketAddress) getDatagramChannel().receive(bb);
				AbstractLogger logger = server.getLogger();
				if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
					logger.debug("read data:"+bb.position()+";channel:"+getDatagramChannel());
				if(isa == null) 
					break;
				else
					readCnt++;
				bb.flip();
				byte[] byteArr = new byte[bb.remaining()];
				bb.get(byteArr);
				// The copy is needed because bb is cleared and refilled on the next pass; the
				// datagram goes back to the client this channel was created for.
				forwardChnl.pushWriteObj(this.forwardBuffer.inSktAddr, byteArr);
			}while(true);
		} catch (RuntimeException e) {
			AbstractLogger logger = server.getLogger();
			if(logger != null)
				logger.error("udp readData error", e);
		}finally{
			// Runs even after a logged RuntimeException, so datagrams already queued still get
			// write interest on the inbound channel.
			if(readCnt > 0)
				forwardChnl.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE, true);
		}
	}

	@Override
	public void writeData() throws IOException {
		ByteBuffer bb = nioBuffer.getByteBuffer();
		try {
			do{
				bb.clear();
				if(currWriteObj == null)
					currWriteObj = this.forwardBuffer.inDataQueue.poll();
				if(currWriteObj == null)
					return;
				// A datagram is sent whole or not at all, so a partial send is treated as an error
				// below.
				bb.put(currWriteObj);//UDP不做分包处理
				bb.flip();
				int size = bb.remaining();
				int len = getDatagramChannel().send(bb, 
						getUdpForward().getProxyedSktAddr());
				// A non-blocking send returns 0 when the datagram cannot go out now; currWriteObj
				// is left set so it is retried on a later call.
				if(len == 0){//发送出错，放弃。
					AbstractLogger logger = server.getLogger();
					if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_WARN))
						logger.warn("send data to "+getUdpForward().getProxyedSktAddr()+";return 0;");
					return;
				}
				if(len != size) {
					throw new RuntimeException("send data len["+len+"] != datagram size["+size+"]");
				}
				//获取下一个数据
				currWriteObj = null;
			}while(true);
		} catch (RuntimeException e) {
			AbstractLogger logger = server.getLogger();
			if(logger != null)
				logger.error("udp writeData error", e);
		}
	}

	@Override
	public void selKeyInterestOps() {
		int ops = SelectionKey.OP_READ;
		// Read interest is always kept; write interest is added only while a datagram is pending,
		// so the selector does not wake for an empty queue.
		if(currWriteObj != null || !this.forwardBuffer.inDataQueue.isEmpty())
			ops |= SelectionKey.OP_WRITE;
		selKey.interestOps(ops);
	}

	private UdpForward getUdpForward(){
		return (UdpForward)this.server;
	}
	
	public DatagramSocket getSocket(){
		return getDatagramChannel().socket();
	}
	
	@Override
	protected void closeImpl(String cause) {
		AbstractLogger logger = this.server.getLogger();
		String sktStr = this.getSocketString();
		try{
			if(nioBuffer != null) {
				this.server.getBufferCache().backNIOBuffer(nioBuffer, UdpForward.BUFFER_ID);
				nioBuffer = null;
			}
			if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
				logger.info(this.getClass().getSimpleName()+" is closing...["+cause+"];hashCode:["+this.hashCode()+"];"+this.getSocket());
			if(this.selKey != null) 
				this.selKey.cancel(); 
			try{
				if(this.selectableChnl != null) {
					this.selectableChnl.close();
					this.selectableChnl = null;
				}
			}catch(IOException e){//此处不做抛出
				if(logger != null)
					logger.error("datagramChannel close error", e);
			}
		}finally{
			// In the finally block so the map entry is dropped even if releasing or closing fails;
			// a later getForwardBuffer for this client then builds a new buffer and channel.
			this.getUdpForward().forwardBufferMap.remove(this.forwardBuffer.inSktAddr);
			if(logger != null)
				logger.warn("NIOUdpForwardedChnl["+sktStr+"] close by["+cause+"]");
		}
	}

	@Override
	public String getSocketString() {
		// The local address of this channel followed by the client address it serves.
		return String.valueOf(this.getSocket().getLocalSocketAddress())+"->"+this.forwardBuffer.inSktAddr;
	}

	@Override
	public boolean isTcpMode() {
		return false;
	}

}
