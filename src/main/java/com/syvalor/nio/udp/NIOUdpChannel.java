/*
 * Implements a codec-based UDP channel. Callers queue an object with a target address through
 * pushWriteObj, and writeData encodes queued objects one at a time into a pooled write buffer,
 * sending each as one datagram. readData drains all waiting datagrams and splits each into decoded
 * codec objects. It matches each object against that remote endpoint's queue of requests awaiting
 * a response and expires timed-out waits, then passes the object to the server's UdpEvent, either
 * inline or on a thread pool. Endpoints are cached in an LRU object pool, and both buffers are
 * taken from the server's buffer cache in afterConstruction and returned in closeImpl.
 */
package com.syvalor.nio.udp;

import com.syvalor.nio.NIOBufferCache;
import com.syvalor.nio.NIOChannel;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.codec.CodecFactory;
import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.CodecObject.CodecResult;
import com.syvalor.nio.codec.CodecUtil;
import com.syvalor.nio.codec.MsgRespMatcher;
import com.syvalor.nio.codec.NoMatchingCodecObjectException;
import com.syvalor.nio.codec.WaitRespResult;
import com.syvalor.task.ThreadPool;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjectInstance;
import com.syvalor.util.obj.ObjectPool;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NIOUdpChannel extends NIOChannel{
	/**
	 * Per-remote state: a queue of WaitRespResult in send order, plus an attachment slot for
	 * application data. The queue is concurrent because pushWriteObj callers add to it while
	 * doWithWaitRespQueue removes from it.
	 */
	public static class UdpEndPoint{
		final NIOUdpChannel udpChannel;
		final InetSocketAddress socketAddress;
		final Queue<WaitRespResult> waitRespQueue;
		volatile Object data;
		public UdpEndPoint(NIOUdpChannel udpChannel,InetSocketAddress SocketAddress){
			this.socketAddress = SocketAddress;
			this.udpChannel = udpChannel;
			this.waitRespQueue = new ConcurrentLinkedQueue<WaitRespResult>();
		}
		public InetSocketAddress getSocketAddress() {
			return socketAddress;
		}
		public Object getData(){
			return data;
		}
		/**
		 * Double-checked lazy init: the fast path reads the volatile field without locking, and
		 * the re-check under the endpoint's lock makes objInst.instance() run at most once per
		 * endpoint under races. With no data and a null objInst it returns null and creates
		 * nothing.
		 */
		public Object getDataAndSetWhenNull(ObjectInstance objInst){
			if(data != null)
				return data;
			if(objInst != null){
				synchronized(this){
					if(data != null)
						return data;
					data = objInst.instance();
					return data;
				}
			}
			return null;
		}
		public void setData(Object d){
			data = d;
		}
		public NIOUdpChannel getUdpChannel() {
			return udpChannel;
		}
		public String toString(){
			return new StringBuilder("socketAddress:")
			.append(socketAddress)
			.append(";QueueSize:")
			.append(waitRespQueue.size()).toString();
		}
	}
	/**
	 * One element of the write queue: the destination paired with the object to encode for it.
	 */
	public static class TargetAndCodecObj{
		final InetSocketAddress socketAddress;
		final CodecObject codecObj;
		public TargetAndCodecObj(InetSocketAddress iSktAddr, CodecObject co){
			socketAddress = iSktAddr;
			codecObj = co;
		}
		public InetSocketAddress getSocketAddress(){
			return socketAddress;
		}
	}
	public static int READ_BUFFER_ID=0, WRITE_BUFFER_ID=1;
	public static String 
			READ_BUFFER_NAME="ReadBuffer", 
			WRITE_BUFFER_NAME="WriteBuffer";
	/**
	 * Bounded by the server's pushCacheCnt, so pushWriteObj blocks or times out while it is full.
	 */
	protected BlockingQueue<TargetAndCodecObj> writeObjQueue;
	/**
	 * The entry whose encoded bytes are in writeBb; its address stays the send target until those
	 * bytes are sent.
	 */
	protected TargetAndCodecObj currTgtObj;
	protected NIOBufferCache.NIOBuffer readBb;
	protected NIOBufferCache.NIOBuffer writeBb;
	/**
	 * Endpoint cache keyed by getEndPointKey; every entry is added with the static lruShink
	 * policy, which all channel instances share.
	 */
	protected ObjectPool objCachePool = new ObjectPool("UdpChnlWaitRespPool");
	public static ObjectPool.LRUShrink lruShink = new ObjectPool.LRUShrink(300L);
	public NIOUdpChannel(final SelectableChannel sc,NIOSelectorsServer server,NIOSelectorMgr selMgr,int interestOps) {
		super(sc, server, selMgr, interestOps,null);
	}
	@Override
	protected void afterConstruction(Object custArg) {
		// The result is discarded; the cast inside fails early if the selectable channel is not a
		// DatagramChannel.
		this.getDatagramChannel();
		int pushCnt = ((NIODatagram)this.server).pushCacheCnt;
		this.writeObjQueue = new LinkedBlockingQueue<TargetAndCodecObj>(pushCnt);
		this.readBb = this.server.getBufferCache().getNIOBuffer(READ_BUFFER_ID);
		this.writeBb = this.server.getBufferCache().getNIOBuffer(WRITE_BUFFER_ID);
		ByteBuffer bb = writeBb.getByteBuffer();
		// With position at 0, flip sets the limit to 0, so remaining() is 0 and both needWrite and
		// writeData see no pending datagram until the first object is encoded.
		bb.flip();
	}

	@Override
	public int getSelectTimeout(long currTimeMs,NIOSelectorMgr selMgr) {
		return 0;
	}
	/**
	 * Write interest is needed while an encoded datagram is still unsent in writeBb, or while
	 * objects are waiting in the queue.
	 */
	private boolean needWrite(){
		boolean write = 
				this.writeBb.getByteBuffer().remaining()>0 ||
				!this.writeObjQueue.isEmpty();
		return write;
	}
	@Override
	public void selKeyInterestOps(){
		// interestOps throws CancelledKeyException on a cancelled key, so the update is skipped
		// once the key is invalid.
		if(this.selKey.isValid()){
			int op = SelectionKey.OP_READ;
			if(needWrite()){
				op |= SelectionKey.OP_WRITE;
			}
			this.selKey.interestOps(op);
		}
	}
	/**
	 * Double-checked creation under the channel lock, so concurrent sends and reads for the same
	 * key share one endpoint and one wait queue.
	 */
	private UdpEndPoint forceGetUdpEndPoint(InetSocketAddress isa){
		Object key = this.getEndPointKey(isa);
		UdpEndPoint udpEndPoint = (UdpEndPoint)this.objCachePool.getObject(key);
		if(udpEndPoint == null){
			synchronized(this){
				udpEndPoint = (UdpEndPoint)this.objCachePool.getObject(key);
				if(udpEndPoint == null){
					udpEndPoint = new UdpEndPoint(this,isa);
					AbstractLogger logger = this.server.getLogger();
					if(logger != null &&logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
						logger.info(new StringBuilder("UdpEndPoint[")
							.append(key).append("] is created").toString());
					}
					this.objCachePool.putObject(key, udpEndPoint, lruShink);
				}
			}
		}
		return udpEndPoint;
	}
	/**
	 * Only objects naming a response codec get a WaitRespResult; others return null. It is
	 * registered before the object enters the write queue, so it is already waiting when the
	 * datagram is sent.
	 */
	protected WaitRespResult waitResultIntoQueue(InetSocketAddress isa,CodecObject obj){
		if(obj.getRespCodecBizName() != null){
			//只要是有应答的，就放在等待队列中
			//进行超时检查处理
			//超时就从队列中删除
			UdpEndPoint udpEndPoint = this.forceGetUdpEndPoint(isa);
			WaitRespResult wrt = new WaitRespResult(obj);
			udpEndPoint.waitRespQueue.add(wrt);
			return wrt;
		}
		return null;
	}
	/**
	 * Undoes waitResultIntoQueue when enqueuing fails, so no waiter is left for a request that is
	 * never sent.
	 */
	private void removeWaitResult(InetSocketAddress isa, WaitRespResult result){
		if(result != null)
			this.forceGetUdpEndPoint(isa).waitRespQueue.remove(result);
	}
	public WaitRespResult pushWriteObj(String ip, int port, CodecObject obj) {
		return this.pushWriteObj(new InetSocketAddress(ip, port), obj);
	}
	public WaitRespResult pushWriteObj(InetSocketAddress isa, CodecObject obj) {
		if(this.isClosed()){
    		throw new RuntimeException("this channel is closed!");
    	}
		WaitRespResult result = null;
		try{
			obj.beforeSend();
			TargetAndCodecObj tac = new TargetAndCodecObj(isa,obj);
			result = this.waitResultIntoQueue(isa, obj);
			// put blocks while the queue is at capacity; an interrupt removes the waiter and is
			// rethrown unchecked.
			this.writeObjQueue.put(tac);
		}
		catch(InterruptedException e){
			removeWaitResult(isa, result);
			throw new RuntimeException(e);
		}
		
		int ops = SelectionKey.OP_READ 
		  | SelectionKey.OP_WRITE;
		// Read and write interest are requested so that writeData picks up the new entry.
		this.interestOps(ops,true);
		return result;
	}
	public WaitRespResult pushWriteObj(String ip, int port, CodecObject obj, long timeout, TimeUnit unit) throws TimeoutException {
		return this.pushWriteObj(new InetSocketAddress(ip, port),obj, timeout, unit);
	}
	public WaitRespResult pushWriteObj(InetSocketAddress isa, CodecObject obj, long timeout, TimeUnit unit) throws TimeoutException {
		if(this.isClosed()){
    		throw new RuntimeException("this channel is closed!");
    	}
		boolean b = false;
		WaitRespResult result = null;
		try{
			obj.beforeSend();
			TargetAndCodecObj tac = new TargetAndCodecObj(isa,obj);
			result = this.waitResultIntoQueue(isa, obj);
			// Timed offer: false means the queue stayed full for the whole timeout. The waiter is
			// then removed and TimeoutException is thrown.
			b = this.writeObjQueue.offer(tac, timeout, unit);
		}
		catch(InterruptedException e){
			removeWaitResult(isa, result);
			throw new RuntimeException(e);
		}
		if(b){
			int ops = SelectionKey.OP_READ 
			| SelectionKey.OP_WRITE;
			this.interestOps(ops,true);
			return result;
		}
		else{
			removeWaitResult(isa, result);
			throw new TimeoutException();
		}
	}
	@Override
	protected void closeImpl(String cause) {
		try{
			if(this.readBb != null){
				this.server.getBufferCache().backNIOBuffer(this.readBb,READ_BUFFER_ID);
				this.readBb = null;
			}
			if(this.writeBb != null){
				this.server.getBufferCache().backNIOBuffer(this.writeBb,WRITE_BUFFER_ID);
				this.writeBb = null;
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
	/**
	 * Entries are in send order. A response completes at most one request: the first whose
	 * expected response name equals the received name and whose matcher, if any, accepts the pair.
	 * Expired entries are removed only from the front, up to the first live one. Example: queue [A
	 * expired, B live expecting X, C live expecting X] and X arrives. A fails the name check and
	 * is removed with "timeout". B matches, is removed and completed, and the loop continues. C is
	 * live, so the sweep stops and the loop breaks.
	 */
	protected void doWithWaitRespQueue(UdpEndPoint udpEndPoint, CodecObject recObj){
		AbstractLogger logger = this.server.getLogger();
		Queue<WaitRespResult> waitQueue = udpEndPoint.waitRespQueue;
		if(!waitQueue.isEmpty()){
			//进行请求与应答的匹配
			String respBizName = recObj.getCodecMsgDef().getBizName();
			NIODatagram nioDgram = (NIODatagram)this.server;
			CodecFactory codecFactory = nioDgram.getCodecFactory();
			//如果是应答用的名称
			if(codecFactory.containsResp(respBizName)){
				//顺序匹配找到那个的应答
				Iterator<WaitRespResult> itr = waitQueue.iterator();
				boolean findRequest = false,chkTimeout=true;
				while(itr.hasNext()){
					WaitRespResult wrt = itr.next();
					if(!findRequest){
						CodecObject reqObj = wrt.getRequestObj();
						String expectRespBizName = reqObj.getRespCodecBizName();
						if(logger!=null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
							logger.debug(
									new StringBuilder("Iterator Queue Item:")
									.append("RequestBizName[")
									.append(reqObj.getCodecMsgDef().getBizName())
									.append("] ExpectRespBizName[")
									.append(expectRespBizName)
									.append("] ResponseBizName[")
									.append(respBizName)
									.append("]").toString());
						}
						if(expectRespBizName.equals(respBizName)){
							//应答名称是期望的
							MsgRespMatcher matcher = reqObj.getCodecMsgDef().getRespMatcher();
							// A null matcher means name equality alone pairs request and response.
							findRequest = (matcher==null);
							if((!findRequest)&&(matcher != null)){
								findRequest = matcher.match(reqObj, recObj);
							}
							if(findRequest){
								if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
									logger.debug("Request Response matched!");
								}
								itr.remove();
								wrt.done(recObj,null);
								// Continue only while the timeout sweep is still running; if it
								// already stopped at a live entry, the work is complete.
								if(chkTimeout){
									continue;
								}
								else{
									break;
								}
							}
						}
					}
					//检查是否为超时
					//进行unblock
					//清理过程,只要其中有一个没超时就终止超时检测
					if(chkTimeout){
						// An entry that has not expired ends the sweep, since entries behind it
						// were sent later. Breaking also needs the match to be found.
						if(wrt.checkTimeout(0)){
							//是否已超时
							itr.remove();
							wrt.done(null,"timeout");
						}
						else{
							chkTimeout = false;
							if(findRequest){
								break;
							}
						}
					}
				}
			}
			else{
				//不是应答用的数据包名称，清理所有超时的请求
				if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
					logger.debug(
							new StringBuilder("ResponseBizName[")
								.append(respBizName)
								.append("] is not a response name!").toString());
				}
				// A non-response packet still sweeps expired entries from the front of the queue.
				Iterator<WaitRespResult> itr = waitQueue.iterator();
				while(itr.hasNext()){
					WaitRespResult wrt = itr.next();
					if(wrt.checkTimeout(0)){
						itr.remove();
						wrt.done(null,"timeout");
					}
					else{
						break;
					}
				}
			}
		}
		else{
			if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
				logger.debug(
						new StringBuilder("UdpEndPoint[")
							.append(udpEndPoint.getSocketAddress())
							.append("] Queue is empty").toString());
			}
		}
	}
	/**
	 * With no UdpEvent the object is dropped after wait-queue processing. afterRecv runs just
	 * before the handler in both modes. If handing the task to the pool throws, the error is
	 * logged and the object is not delivered.
	 */
	protected void recvCodecObject(final CodecObject recObj, final UdpEndPoint udpEndPoint){
		NIODatagram codecServer = (NIODatagram)server;
		final UdpEvent udpEvent = codecServer.getUdpEvent();
		if(udpEvent != null){
			if(!codecServer.syncDoWithRecvObj){
				//异步处理
				ThreadPool tp = codecServer.getThreadPool();
				try{
					tp.run(new Runnable(){
						@Override
						public void run() {
							recObj.afterRecv();
							udpEvent.onRecvCodecObj(udpEndPoint, recObj);
						}
					});
				}
				catch(Exception e){
					AbstractLogger logger = this.getServer().getLogger();
					String msg = new StringBuilder("onRecvCodecObj async error:\r\n")
							.append(recObj.toString())
							.toString();
					AbstractLogger.errorMsg(logger, msg, e);
				}
			}
			else{
				//同步处理
				recObj.afterRecv();
				udpEvent.onRecvCodecObj(udpEndPoint, recObj);
			}
		}
	}
	@Override
	public void readData() throws IOException {
		// Drains every waiting datagram in one call. receive returns null when none is waiting,
		// and silently discards bytes beyond the buffer's remaining space.
		ByteBuffer bb = this.readBb.getByteBuffer();
		
		try{
			while(true){
				// Reset before each receive so the datagram starts at position 0.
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
				afterReadData(bb,isa);
			}
		}
		catch(RuntimeException e){
			// A runtime error stops draining for this call and is logged instead of propagated.
			AbstractLogger logger = this.server.getLogger();
			if(logger!=null)
				logger.error("udp readData error", e);
		}
	}
	/**
	 * In "IP" mode every port of one host shares one endpoint and wait queue; otherwise the full
	 * address and port is the key.
	 */
	private Object getEndPointKey(InetSocketAddress isa){
		NIODatagram datagram = (NIODatagram) this.server;
		if(datagram.udpEndPointKey.equals("IP")){
			return isa.getAddress().getHostAddress();
		}
		return isa;
	}
	/**
	 * One datagram may hold several codec objects back to back. The loop relies on decode
	 * advancing the position, and stops when the buffer is used up or an object cannot be parsed
	 * or decoded; the rest of the datagram is then dropped.
	 */
	private void afterReadData(ByteBuffer bb,InetSocketAddress isa){
		bb.flip();//切换为读状态
		while(bb.remaining() != 0){
			int pos = bb.position();
			NIODatagram nioDatagram = (NIODatagram)this.server;
			CodecObject obj = null;
			try{
				// parseCodecObject may move the position; the finally block restores it so decode
				// starts at the object's first byte.
				obj = nioDatagram.codecFactory.parseCodecObject(bb,this, isa);
			}
			catch(NoMatchingCodecObjectException e){
				break;
			}
			finally{
				bb.position(pos);
			}
			if(obj != null){
				CodecResult decodeState = obj.decode(bb);
				if(decodeState == CodecResult.OK){
					//收到数据包
					//如果有等待队列
					//与已存在的对比
					UdpEndPoint udpEndPoint = this.forceGetUdpEndPoint(isa);
					// The wait queue is processed first, so a waiting sender is completed before
					// the event handler sees the same object.
					this.doWithWaitRespQueue(udpEndPoint, obj);
					this.recvCodecObject(obj, udpEndPoint);
				}
				else{
					String msg = new StringBuilder("can't decode codecObject[")
					.append(obj.getClass())
					.append("] in udp,decode return:")
					.append(decodeState)
					.append(";ignore this msg!").toString();
					CodecUtil.printByteBuffer(bb, bb.position(), bb.limit(), msg, this.server.getLogger(), AbstractLogger.LOGLEVEL_ERROR);
					break;
				}
			}
			else{
				String msg = "can't parse msg in udp,no matching codecObject was found;ignore this msg!";
				CodecUtil.printByteBuffer(bb, bb.position(), bb.limit(), msg, this.server.getLogger(), AbstractLogger.LOGLEVEL_ERROR);
				break;
			}
		}
	}

	@Override
	public void writeData() throws IOException {
		//将内存ByteBuffer内容写入通道内
		ByteBuffer bb = this.writeBb.getByteBuffer();
		try{
			while(true){
				int size = bb.remaining();
				//bb没数据
				if(size <= 0){
					//取队列内的消息
					//编码写bb
					this.currTgtObj = this.writeObjQueue.poll();
					if(this.currTgtObj != null){
						CodecObject currWriteObj = this.currTgtObj.codecObj;
						bb.clear();
						CodecResult encodeState = currWriteObj.encode(bb);
						if(encodeState != CodecResult.OK){
							// Thrown into the catch below, which discards the buffer contents and
							// logs.
							throw new RuntimeException(new StringBuilder("can't encode object!return:").append(encodeState).toString());
						}
						//切换为读状态
						bb.flip();
						size = bb.remaining();
					}
					else{
						break;
					}
				}
				int len = this.getDatagramChannel().send(bb, this.currTgtObj.socketAddress);
				// A non-blocking send returns 0 when there is no room for the datagram; the loop
				// stops with the datagram kept for retry.
				if(len == 0){
					AbstractLogger logger = this.server.getLogger();
					if(logger != null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_WARN)){
						logger.warn(new StringBuilder("send data to ")
							.append(this.currTgtObj.socketAddress)
							.append(";return 0;").toString());
					}
					break;
				}
				// A datagram is sent whole or not at all, so any other count is treated as an
				// error.
				if(len != size){
					throw new RuntimeException(new StringBuilder("send data len[")
							.append(len)
							.append("] != datagram size[")
							.append(size)
							.append("]")
							.toString());
				}
			}
		}
		catch(RuntimeException e){
			// clear then flip leaves limit 0, discarding the failed datagram so the next call
			// starts from the queue.
			bb.clear();
			bb.flip();
			AbstractLogger logger = this.server.getLogger();
			if(logger != null)
				logger.error("udp writeData error", e);
		}
	}
	private DatagramChannel getDatagramChannel(){
		return (DatagramChannel)this.selectableChnl;
	}
	public DatagramSocket getSocket(){
		return this.getDatagramChannel().socket();
	}
	@Override
	public String getSocketString() {
		return String.valueOf(this.getSocket().getLocalSocketAddress());
	}
	public ObjectPool getObjCachePool() {
		return objCachePool;
	}
	@Override
	public boolean isTcpMode() {
		return false;
	}
}
