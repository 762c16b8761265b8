/*
 * Turns bytes read from a TCP socket into codec objects, and turns codec objects queued by callers
 * into bytes written back. Callers put objects on a bounded write queue through pushWriteObj. They
 * may get a WaitResult that completes when a matching response arrives, when the object's bytes
 * are fully flushed, or with the close cause when the channel closes. readData fills a pooled read
 * buffer and afterReadData parses and decodes it, completing response waiters before dispatching
 * to the session event. writeData refills a pooled write buffer from the queue and writes it.
 * waitLock orders pushes against closeImpl, which nulls the queues.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.NIOBufferCache;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.SessionEvent;
import com.syvalor.task.ThreadPool;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CodecChannel extends NIOTcpChannel {

	/**
	 * Ids are keys into the server's NIOBufferCache; CodecClient.onBeforeStart registers the sizes
	 * under these same ids, so both sides must agree.
	 */
	public static int READ_BUFFER_ID = 0;
	public static int WRITE_BUFFER_ID = 1;
	public static String READ_BUFFER_NAME = "ReadBuffer";
	public static String WRITE_BUFFER_NAME = "WriteBuffer";

	/**
	 * Capacity comes from the server's pushCacheCnt, so pushWriteObj blocks or times out when that
	 * many objects are pending; closeImpl sets it to null, which pushWriteObj checks under
	 * waitLock.
	 */
	protected BlockingQueue<CodecObject> writeObjQueue;
	/**
	 * Holds waiters in push order; doWithWaitRespQueue expires timed-out entries only from the
	 * head, so this order matters.
	 */
	protected Queue<WaitRespResult> waitRespObjQueue;
	protected Queue<WaitConfirmSendResult> waitConfirmSendQueue;
	/**
	 * Last encoded object that needs send confirmation; writeData completes the head of
	 * waitConfirmSendQueue once the buffer holding it has been fully written.
	 */
	protected CodecObject confirmSendObj=null;

	protected NIOBufferCache.NIOBuffer readBb;
	protected NIOBufferCache.NIOBuffer writeBb;

	/**
	 * Objects partially encoded or decoded across calls; a non-null value means a half message is
	 * in flight, which getSelectTimeout uses to apply codecSktTimeout.
	 */
	private CodecObject currWriteObj;
	private CodecObject currReadObj;

	private final Object waitLock = new Object();

	public CodecChannel(SelectableChannel selectableChnl, NIOSelectorsServer server,
			NIOSelectorMgr selMgr, int ops) {
		super(selectableChnl, server, selMgr, ops, null);
	}

	/**
	 * Any server that is not a CodecServer is cast to CodecClient. The write buffer is flipped so
	 * it starts in drain mode: writeData treats remaining() == 0 as nothing left to send and only
	 * then refills it.
	 */
	protected void afterConstruction(Object custArg) {
		super.afterConstruction(custArg);
		int pushCnt;
		if (this.server instanceof CodecServer) {
			pushCnt = ((CodecServer) this.server).pushCacheCnt;
		} else {
			pushCnt = ((CodecClient) this.server).pushCacheCnt;
		}
		this.writeObjQueue = new LinkedBlockingQueue<CodecObject>(pushCnt);
		this.waitRespObjQueue = new ConcurrentLinkedQueue<WaitRespResult>();
		this.waitConfirmSendQueue = new ConcurrentLinkedQueue<WaitConfirmSendResult>();
		this.readBb = this.server.getBufferCache().getNIOBuffer(READ_BUFFER_ID);
		this.writeBb = this.server.getBufferCache().getNIOBuffer(WRITE_BUFFER_ID);
		ByteBuffer bb = this.writeBb.getByteBuffer();
		bb.flip();
	}

	protected int getCodecSktTimeout() {
		if (this.server instanceof CodecServer) {
			return ((CodecServer) this.server).codecSktTimeout;
		} else {
			return ((CodecClient) this.server).codecSktTimeout;
		}
	}

	/**
	 * Returning 0 disables the idle check in getSelectTimeout; an override returning a positive
	 * value enables a read timeout while no half message is pending.
	 */
	protected int getClientSocketTimeout() {
		return 0;
	}

	/**
	 * Returns how long the selector may wait before this channel needs attention again, or closes
	 * it once idle too long. Example: codecSktTimeout 60000 with a half-decoded object and 45000
	 * elapsed since last use returns 15000; at 60000 or more it closes and returns 0.
	 */
	public int getSelectTimeout(long now,NIOSelectorMgr selMgr) {
		if (this.currReadObj != null || this.currWriteObj != null) {
			// codecMsg半包,应该有一个时间超时限制
			long idelTime = now - getLastUsed();
			int codecSktTimeout = getCodecSktTimeout();
			if (idelTime >= codecSktTimeout) {
				close("socket timeout when codec");
				return 0;
			} else {
				return (int) (codecSktTimeout - idelTime);
			}
		} else {
			int clientTimeout = getClientSocketTimeout();
			if (clientTimeout > 0) {
				// client模式的读超时控制
				long idelTime = now - getLastUsed();
				if (idelTime >= clientTimeout) {
					close("socket client timeout");
					return 0;
				} else {
					return (int) (clientTimeout - idelTime);
				}
			}
			return super.getSelectTimeout(now,selMgr);
		}

	}

	/**
	 * Read interest is kept at all times; write interest only while needWrite reports pending
	 * data, so the selector does not spin on an empty write side.
	 */
	public void selKeyInterestOps() {
		if (this.selKey.isValid()) {
			int op = SelectionKey.OP_READ;
			if (needWrite()) {
				op |= SelectionKey.OP_WRITE;
			}
			this.selKey.interestOps(op);
		}
	}

	/**
	 * Caller holds waitLock. An object expecting a response is tracked only in waitRespObjQueue,
	 * even if it also needs send confirmation; other objects get a waiter only when
	 * needConfirmSend is true, otherwise the result is null.
	 */
	protected WaitResult waitResultIntoQueue(CodecObject obj) {
		WaitResult result = null;
		String respBizName = obj.getRespCodecBizName();
		if (respBizName != null) {
			WaitRespResult wrt = new WaitRespResult(obj);
			this.waitRespObjQueue.add(wrt);
			result = wrt;
		} else {
			if (obj.needConfirmSend()) {
				WaitConfirmSendResult wcsr = new WaitConfirmSendResult(obj);
				this.waitConfirmSendQueue.add(wcsr);
				result = wcsr;
			}
		}
		return result;
	}

	/**
	 * The null check covers a close that already nulled the queues; the waiter is removed from
	 * both queues because the caller does not know which one holds it.
	 */
	private void removeWaitResult(WaitResult result) {
		synchronized (this.waitLock) {
			if (this.waitRespObjQueue != null) {
				this.waitRespObjQueue.remove(result);
				this.waitConfirmSendQueue.remove(result);
			}
		}
	}

	/**
	 * The waiter is registered before the object is queued. Interest in OP_WRITE is raised last so
	 * the selector finds the object ready.
	 */
	public WaitResult pushWriteObj(CodecObject obj) {
		if (this.isClosed()) {
			throw new RuntimeException("this channel is closed!");
		}
		WaitResult result = null;
		try {
			obj.beforeSend();
			BlockingQueue<CodecObject> queue;
			// Reading the queue and registering the waiter under the lock keeps closeImpl from
			// nulling the queues in between. The put itself happens outside the lock, so a full
			// queue blocks only this caller and not close.
			synchronized (this.waitLock) {
				queue = this.writeObjQueue;
				if (queue == null) {
					throw new RuntimeException("this channel is closed!");
				}
				result = waitResultIntoQueue(obj);
			}
			queue.put(obj);
		} catch (InterruptedException e) {
			// The waiter is withdrawn so no result stays registered for an object that never
			// reached the queue.
			removeWaitResult(result);
			throw new RuntimeException(e);
		}
		int ops = SelectionKey.OP_READ | SelectionKey.OP_WRITE;
		this.interestOps(ops,true);
		return result;
	}

	/**
	 * Same flow as the untimed variant, but the enqueue waits at most the given timeout instead of
	 * blocking indefinitely.
	 */
	public WaitResult pushWriteObj(CodecObject obj, long timeout, TimeUnit unit)
			throws TimeoutException {
		if (this.isClosed()) {
			throw new RuntimeException("this channel is closed!");
		}
		WaitResult result = null;
		try {
			obj.beforeSend();
			BlockingQueue<CodecObject> queue;
			synchronized (this.waitLock) {
				queue = this.writeObjQueue;
				if (queue == null) {
					throw new RuntimeException("this channel is closed!");
				}
				result = waitResultIntoQueue(obj);
			}
			// If the queue stays full for the whole timeout, the waiter is withdrawn and no write
			// interest is raised.
			if (queue.offer(obj, timeout, unit)) {
				int ops = SelectionKey.OP_READ | SelectionKey.OP_WRITE;
				this.interestOps(ops,true);
			} else {
				removeWaitResult(result);
				throw new TimeoutException();
			}
		} catch (InterruptedException e) {
			removeWaitResult(result);
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * Returns both pooled buffers, then completes every pending waiter with a null result and the
	 * close cause. The queues are nulled under waitLock so later pushes fail fast. super.closeImpl
	 * sits in finally so the base close runs even if this cleanup throws.
	 */
	protected void closeImpl(String cause) {
		try {
			if (this.readBb != null) {
				this.server.getBufferCache().backNIOBuffer(this.readBb, READ_BUFFER_ID);
				this.readBb = null;
			}
			if (this.writeBb != null) {
				this.server.getBufferCache().backNIOBuffer(this.writeBb, WRITE_BUFFER_ID);
				this.writeBb = null;
			}
			synchronized (this.waitLock) {
				this.writeObjQueue.clear();
				this.writeObjQueue = null;

				WaitRespResult wrr = this.waitRespObjQueue.poll();
				while (wrr != null) {
					wrr.done(null, cause);
					wrr = this.waitRespObjQueue.poll();
				}
				this.waitRespObjQueue = null;
				WaitConfirmSendResult wcsr = this.waitConfirmSendQueue.poll();
				while (wcsr != null) {
					wcsr.done(null, cause);
					wcsr = this.waitConfirmSendQueue.poll();
				}
				this.waitConfirmSendQueue = null;
			}
		} finally {
			super.closeImpl(cause);
		}
	}

	private CodecFactory getCodecFactory() {
		if (server instanceof CodecClient) {
			return ((CodecClient) server).getCodecFactory();
		} else {
			return ((CodecServer) server).getCodecFactory();
		}
	}

	/**
	 * Only a message name the factory declares as a response can complete a waiter. Walking from
	 * the head, the first waiter expecting that name matches when its request has no matcher,
	 * otherwise when the matcher accepts; the match check runs before the timeout check. Example:
	 * queue [A expects Y and has expired, B expects X, C expects X], X received. A fails the match
	 * and is removed with "timeout". B matches and is completed. C is live, so the timeout check
	 * stops and the walk returns with C still queued.
	 */
	protected void doWithWaitRespQueue(CodecObject recObj) {
		// 匹配等待返回的请求,同时清理队列头部已超时的请求
		if (!this.waitRespObjQueue.isEmpty()) {
			String respBizName = recObj.getCodecMsgDef().getBizName();
			CodecFactory codecFactory = getCodecFactory();
			if (codecFactory.containsResp(respBizName)) {
				boolean chkTimeout = true;
				boolean findRequest = false;
				Iterator<WaitRespResult> itr = this.waitRespObjQueue.iterator();
				while (itr.hasNext()) {
					WaitRespResult wrt = itr.next();
					if(!findRequest){
						CodecObject reqObj = wrt.getRequestObj();
						String expectRespBizName = reqObj.getRespCodecBizName();
						if (expectRespBizName.equals(respBizName)) {
							MsgRespMatcher matcher = reqObj.getCodecMsgDef().getRespMatcher();
							findRequest = (matcher == null);
							if(!findRequest){
								findRequest = matcher.match(reqObj, recObj); 
							}
							if (findRequest) {
								itr.remove();
								wrt.done(recObj, null);
								if(chkTimeout){
									continue;
								}else{
									return;
								}
							}
						}
					}
					if(chkTimeout){
						if(wrt.checkTimeout(0)){
							itr.remove();
							wrt.done(null, "timeout");
							continue;
						}else{
							chkTimeout = false;
						}
						if(findRequest == true){
							return ;	
						}
					}
				}
			} else {
				Iterator<WaitRespResult> itr = this.waitRespObjQueue.iterator();
				while (itr.hasNext()) {
					WaitRespResult wrt = itr.next();
					if (wrt.checkTimeout(0)) {
						itr.remove();
						wrt.done(null, "timeout");
					} else {
						return;
					}
				}
			}

		}
	}

	/**
	 * The server is cast to CodecServer. Nothing is dispatched unless its session event is a
	 * CodecSessionEvent. In async mode afterRecv runs on the pool thread just before
	 * onRecvCodecObjAsync. A failure to submit to the pool is logged, not rethrown, so the read
	 * loop keeps going.
	 */
	protected void recvCodecObject(CodecObject recObj) {
		// 先同步回调,再按配置同步或在线程池中异步回调
		CodecServer codecServer = (CodecServer) this.server;
		SessionEvent se = codecServer.getSessionEvent();
		if (se instanceof CodecSessionEvent) {
			final CodecSessionEvent cse = (CodecSessionEvent) se;
			final InetSocketAddress rmtAddr = this.getRemoteSocketAddress();
			 cse.onRecvCodecObjSync(rmtAddr, recObj, this);  
			 if (!codecServer.syncDoWithRecvObj) {
				 ThreadPool tp = ((CodecServer) this.server).getThreadPool();
				final CodecObject codecObj= recObj;
				 try {
				 tp.run(new Runnable() {
						 public void run() {
							 codecObj.afterRecv();
							  cse.onRecvCodecObjAsync(rmtAddr, codecObj, CodecChannel.this);
						  }
					 });
				 } catch (Exception e) {
					 AbstractLogger logger = this.getServer().getLogger();
					 String msg = new StringBuilder("onRecvCodecObj async error:").append("\r\n")
							  .append(recObj.toString()).toString();
					 AbstractLogger.errorMsg(logger, msg, e);
				 }
			} else {
				 recObj.afterRecv();
				 cse.onRecvCodecObjAsync(rmtAddr, recObj, CodecChannel.this);
			 }
		}
	}

	/**
	 * On entry the buffer is in fill mode and is flipped for reading. Every normal return leaves
	 * it compacted or cleared, back in fill mode, so the next socket read appends after any
	 * unconsumed bytes.
	 */
	private void afterReadData(ByteBuffer bb) {

		bb.flip();
		CodecObject obj;
		while (true) {
			if (this.currReadObj == null) {
				int pos = bb.position();
				obj = null;
				try {
					if (this.server instanceof CodecServer) {
						obj = ((CodecServer) this.server).codecFactory.parseCodecObject(bb, this,
								null);
					} else {
						obj = ((CodecClient) this.server).codecFactory.parseCodecObject(bb, this,
								null);
					}
				} catch (NoMatchingCodecObjectException e) {
					throw new RuntimeException(e);
				} finally {
					// Restoring the position makes parsing a peek: the factory only chooses the
					// object, and decode below consumes the bytes.
					bb.position(pos);
				}
				if (obj != null) {
					this.currReadObj = obj;
				} else {
					// If compacting leaves no free space, the whole capacity holds bytes no codec
					// object matches, and no further read could help. For example, a 1024-byte
					// buffer full of unrecognised data fails here.
					bb.compact();
					if (!bb.hasRemaining()) {
						bb.flip();
						String msg = "can't parse msg in tcp,no matching codecObject was found,need more data,but buffer is full!!";
						CodecUtil.printByteBuffer(bb, bb.position(), bb.limit(), msg, this.server
								.getLogger(), AbstractLogger.LOGLEVEL_ERROR);
						throw new RuntimeException(msg);
					}
					return;
				}
			}
			// 数据不足最小长度时等待更多数据,MismatchHandlerCodecObj除外
			if (!(this.currReadObj instanceof MismatchHandlerCodecObj)) {
				int minLen = this.currReadObj.getCodecMsgDef().getMinLength();
				// Waits only when the minimum fits in the buffer. Example: minLen 20, 12 bytes
				// remaining, capacity 1024 compacts and returns. If minLen exceeded capacity,
				// waiting would never end, so decode runs anyway.
				if (minLen > 0 && minLen > bb.remaining() && minLen <= bb.capacity()) {
					bb.compact();
					return;
				}
			}
			// The start position is kept so the bytes a mismatch handler consumes can be logged as
			// the range from oldPos to the new position.
			int oldPos = bb.position();
			CodecObject.CodecResult decodeState = this.currReadObj.decode(bb);
			if (decodeState == CodecObject.CodecResult.NO) {
				bb.compact();
				if (!bb.hasRemaining()) {
					bb.flip();
					String msg = "can't decode msg in tcp,decode object need more data,but buffer is full!";
					CodecUtil.printByteBuffer(bb, bb.position(), bb.limit(), msg, this.server
							.getLogger(), AbstractLogger.LOGLEVEL_ERROR);
					throw new RuntimeException(msg);
				}
				return;
			}else {
				// A mismatch handler's consumed bytes are logged and the object is never
				// dispatched. OK drops it and parses the next message. Any other non-NO result
				// compacts and keeps the handler for the next read.
				if (this.currReadObj instanceof MismatchHandlerCodecObj) {
					int newPos = bb.position();
					String msg = new StringBuilder("recv unknown msg,do with it by ")
							.append(this.currReadObj.getClass()).append(";decode return:")
							.append(decodeState).toString();
					CodecUtil.printByteBuffer(bb, oldPos, newPos, msg, this.server.getLogger(),
							AbstractLogger.LOGLEVEL_WARN);
					if (decodeState == CodecObject.CodecResult.OK) {
						this.currReadObj = null;
						continue;
					} else {
						bb.compact();
						return;
					}
				}

				if (decodeState == CodecObject.CodecResult.OK) {
					// Waiters are completed before the session event sees the object.
					doWithWaitRespQueue(this.currReadObj);
					recvCodecObject(this.currReadObj);
					this.currReadObj = null;
					if (bb.hasRemaining()) {
						continue;
					} else {
						bb.clear();
					}
				} else if (decodeState == CodecObject.CodecResult.PART) {
					bb.compact();
				} else {
					continue;
				}
			}
			return;
		}

	}

	/**
	 * A read of 0 bytes changes nothing and -1 closes the channel. A full buffer throws, because
	 * afterReadData always leaves it in fill mode, so no room means unread data already fills the
	 * whole capacity.
	 */
	public void readData() throws IOException {
		ByteBuffer bb = this.readBb.getByteBuffer();

		if (bb.remaining() > 0) {
			SocketChannel sktChnl = this.getSktChnl();
			int len = sktChnl.read(bb);
			AbstractLogger logger = this.server.getLogger();
			if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
				logger.debug(new StringBuilder().append("read data:").append(len)
						.append(";channel:").append(sktChnl).toString());
			}
			if (len > 0) {
				afterReadData(bb);
			} else if (len == -1) {
				close("socket peer close");
			}
		} else {
			throw new RuntimeException("not have more space to read data!");
		}
	}

	/**
	 * The buffer is refilled only after every byte of the previous fill has been sent. The fill
	 * encodes queued objects in turn until the buffer is full (NO), an object is only partly
	 * encoded (PART), or a confirm-send object completes. That last case stops the fill so at most
	 * one confirmation is tied to each buffer. NO at position 0 means one object cannot fit an
	 * empty buffer, so it throws.
	 */
	public void writeData() throws IOException {
		ByteBuffer bb = this.writeBb.getByteBuffer();
		if (bb.remaining() <= 0) {
			bb.clear();
			while (true) {
				if (this.currWriteObj == null) {
					this.currWriteObj = this.writeObjQueue.poll();
				}
				if (this.currWriteObj == null) {
					break;
				} else {
					CodecObject.CodecResult encodeState = currWriteObj.encode(bb);
					if (encodeState == CodecObject.CodecResult.NO) {
						if (bb.position() == 0) {
							throw new RuntimeException("encode error,not have enough space");
						}
						break;
					} else if (encodeState == CodecObject.CodecResult.OK) {
						if (!currWriteObj.needConfirmSend()) {
							currWriteObj = null;
						} else {
							confirmSendObj = currWriteObj;
							currWriteObj = null;
							break;
						}
					} else if (encodeState == CodecObject.CodecResult.PART) {
						break;
					} else {
						continue;
					}
				}
			}
			bb.flip();
			if (bb.remaining() == 0) {
				return;
			}
		}

		SocketChannel sktChnl = this.getSktChnl();
		int len = sktChnl.write(bb);

		AbstractLogger logger = this.server.getLogger();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
			logger.debug(new StringBuilder().append("write data:").append(len).append(";channel:")
					.append(sktChnl).toString());
		}
		// Confirmation fires only when the buffer that ends with the object is completely written.
		// The code requires the head waiter to be that same object and throws otherwise.
		if (bb.remaining() == 0&&confirmSendObj!=null) {
			WaitConfirmSendResult wcsr = this.waitConfirmSendQueue.poll();
			if(wcsr==null){
				throw new RuntimeException("waitConfirmSendQueue is empty,but confirmSendObj is not null");
			}
			if(wcsr.getRequestObj()!=confirmSendObj){
				throw new RuntimeException("waitConfirmSendQueue.poll() is not equals to confirmSendObj");
			}
			confirmSendObj= null;
			wcsr.done(Boolean.TRUE, null);
		}
	}

	/**
	 * Pending output means a partially encoded object, unsent bytes in the write buffer, or queued
	 * objects.
	 */
	public boolean needWrite() {
		boolean write = (this.currWriteObj != null
				|| this.writeBb.getByteBuffer().remaining() > 0 || (!this.writeObjQueue.isEmpty()));
		return write;
	}
}
