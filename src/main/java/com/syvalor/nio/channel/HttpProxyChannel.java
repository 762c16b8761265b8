/*
 * Accepts an HTTP request from a client socket, forwards it to a backend connection and writes the
 * backend's answer back to the client, all on non-blocking NIO selector threads. The status field
 * is a state machine: WAIT, then REQHEAD while the head is parsed, optionally WAITREQFILTER while
 * an async filter runs, REQSEND while body bytes stream, WAITRESP once the body is complete,
 * RESPONSE while writing, and back to WAIT through reset. getProxyedChnl links this channel both
 * ways to a backend HttpProxyedChannel taken from a cluster node's pool, or to a
 * FixedStatusHttpPrxyedChnl that answers directly on interrupts and lookup errors. The two
 * channels share reqBb, which this side fills and the peer sends, and respBb, which the peer fills
 * and this side drains. Access is synchronized on this object when the peer's selector runs on
 * another thread. Filters get the request body through a rewindable stream, and closing notifies
 * each filter's onAbort on the server thread pool.
 */
package com.syvalor.nio.channel;

import com.syvalor.nio.NIOBufferCache;
import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.http.AccessLog;
import com.syvalor.nio.http.ClusterNode;
import com.syvalor.nio.http.HttpProxy;
import com.syvalor.nio.http.HttpProxyFilter;
import com.syvalor.nio.http.HttpPxyFilterDoMode;
import com.syvalor.nio.http.HttpReqInfo;
import com.syvalor.nio.http.HttpRequestHead;
import com.syvalor.nio.http.HttpRespInfo;
import com.syvalor.nio.http.ReqFilterInterrupt;
import com.syvalor.nio.http.ReqFilterResult;
import com.syvalor.nio.ssl.SSLSocketChannel;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

public class HttpProxyChannel extends NIOTcpChannel implements PeeredChannel
{
	/**
	 * Linked both ways: whenever this is set to a channel, that channel's own peer field points
	 * back here.
	 */
	protected HttpProxyedChannel peer;// 内网对端
	/**
	 * Cluster node the current request's backend comes from; its client count is raised in
	 * getProxyedChnl and lowered in reset or closeImpl before the field is cleared.
	 */
	protected ClusterNode node;
	
	protected HttpRequestHead reqHead;// HTTP请求的起始行和头
	protected AccessLog accessLog;
	protected HttpRespInfo respInfo;// 应答内容
	
	// 为true时缓存从缓存池中获取并归还，否则只清空缓存
	public static boolean nioBufferPooled = true;
	/**
	 * When false, reset requires the peer link to be gone already; writeData also passes this flag
	 * to the peer's reset.
	 */
	public static boolean keepPeer = false;

	/**
	 * reqBb holds client request bytes that are flipped for the peer to send; respBb receives the
	 * peer's response and is drained to the client.
	 */
	protected NIOBufferCache.NIOBuffer reqBb, respBb;
	/**
	 * Body bytes received so far for the current request; checkReqData compares it with the
	 * content length, and any excess means the buffer already holds the start of the next
	 * pipelined request.
	 */
	private int fetchReqContentLen = 0;

	protected int respStatus = 0;// 默认为无状态
	private int respWriteLen = 0;// 应答向下游发送了多少

	protected int reqReadLen = 0;// 从客户端读取了多少请求数据
	private int reqSendLen = 0;// 请求向对端发送了多少

	protected boolean reqDataOk = false;// http请求数据是否都收到
	protected boolean respDataOk = false;// http应答数据是否都收到

	/**
	 * Incremented once per completed request in reset and only shown in toString.
	 */
	private int doReqCnt;// 绑定这个Http对端链进行请求的次数
	/**
	 * Retries of the current request, cleared by reset and compared with the server's retry limit
	 * in trySendRequestAgain.
	 */
	private int retryThisReqCnt = 0;
	
	protected int status = STATUS_WAIT;
	public static int STATUS_REQHEAD = 1;//刚读完请求头部
	public static int STATUS_REQSEND = 2;//请求数据还在发送
	public static int STATUS_WAITRESP = 3;//等待请求数据发送的内部服务器的应答
	public static int STATUS_RESPONSE = 4;//正在发送应答数据
	
	/**
	 * Entered when head parsing yields an async control object; client reads are paused until the
	 * filter resumes or getSelectTimeout forces it on.
	 */
	public static int STATUS_WAITREQFILTER = 11;//等待异步的请求前置过滤器
	public static int STATUS_WAIT = 10;//等待接收请求并转发
	
	/**
	 * Wraps trySendRequestAgain as a Runnable so callers can schedule the retry as work.
	 */
	public class RetryHttpReqWork implements Runnable{
		@Override
		public void run() {
			trySendRequestAgain();
		}
	}

	public HttpProxyChannel(SelectionKey selKey, HttpProxy httpProxyServer, NIOSelectorMgr selMgr)
	{
		super(selKey, httpProxyServer, selMgr, null);
	}

	// 用为非阻塞的连接和注册读事件
	public HttpProxyChannel(SelectableChannel selectableChnl, HttpProxy httpProxyServer, NIOSelectorMgr selMgr, int ops){
		super(selectableChnl, httpProxyServer, selMgr, ops, null);
	}

	/**
	 * Creates the head parser bound to this channel and the access log, then applies the server's
	 * comma-separated header name lists, e.g. "Host,Referer" becomes two request headers to log.
	 */
	protected void afterConstruction(Object custArg){
		super.afterConstruction(custArg);
		this.reqHead = new HttpRequestHead(this);
		this.accessLog = new AccessLog();
		//设置需要日志的请求头和应答头
		HttpProxy hp = (HttpProxy)server;
		
		String reqHeads = hp.getAccessLogReqHeads();
		if (reqHeads != null) {
			String[] heads = reqHeads.split(",");
			if (heads.length > 0) {
				this.accessLog.setReqHeads(heads);
			}
		}
		
		String respHeads = hp.getAccessLogRespHeads();
		if (respHeads != null) {
			String[] heads = respHeads.split(",");
			if (heads.length > 0) {
				this.accessLog.setRespHeads(heads);
			}
		}
	}
	/**
	 * Returns milliseconds left before the current state's deadline, or 0 after acting on an
	 * expired one; e.g. a keep-alive of 60000 with 15000 idle returns 45000. In WAIT only a
	 * ReverseHttpMediator server gets the keep-alive deadline; other servers, and the WAITRESP
	 * state, use the base class timeout; unknown states throw.
	 */
	public int getSelectTimeout(long now,NIOSelectorMgr selMgr){
		if(status == STATUS_WAIT){
			Class<?> serverCls = this.server.getClass();
			if (serverCls.getName().equals("com.syvalor.tunnel.http.ReverseHttpMediator")) {
				long idelTime = now - this.getLastUsed();
				int keepAlive = ((HttpProxy)this.server).getKeepAliveTime();
				if (idelTime >= keepAlive) {
					this.close("keepAlive timeout");
					return 0;
				} else {
					return (int) (keepAlive - idelTime);
				}
			} else {
				return super.getSelectTimeout(now, selMgr);
			}
		}else if(status == STATUS_RESPONSE || status == STATUS_REQSEND || status == STATUS_REQHEAD){
			long idelTime = now - this.getLastUsed();
			int httpDataTO = ((HttpProxy)this.server).getHttpDataIOTimeout();
			if (idelTime >= httpDataTO) {
				this.close("http data io timeout:"+httpDataTO);
				return 0;
			} else {
				return (int) (httpDataTO - idelTime);
			}
		}else if(status == STATUS_WAITREQFILTER){
			long idelTime = now - this.getLastUsed();
			int waitTO = ((HttpProxy)this.server).getHttpWaitAsyncReqFilter();
			// An overdue async filter does not close the channel; the control object gets an
			// interrupt carrying the waited time through skipOutAsyncFilter.
			if (idelTime >= waitTO) {
				HttpProxy.WaitAsyncFilterCtrlObj ctrlObj = this.reqHead.getAsyncCtrlObj();
				ReqFilterInterrupt rfi = new ReqFilterInterrupt();
				rfi.setResponseMsg("wait request async filter is too long["+idelTime+"],so force it!");
				ctrlObj.skipOutAsyncFilter(rfi);
				return 0;
			} else {
				return (int) (waitTO - idelTime);
			}
		}else if(status == STATUS_WAITRESP){
			return super.getSelectTimeout(now, selMgr);
		}
		throw new RuntimeException("unsupported status:"+status);
	}

	/**
	 * In pooled mode the field is nulled before the buffer goes back to the cache, so the next
	 * getNetInByteBuffer in WAIT takes a fresh one; otherwise the same buffer is kept and cleared.
	 */
	protected void resetReqBuffer(){
		NIOBufferCache.NIOBuffer bbTmp = reqBb;
		if (nioBufferPooled) {
			if (bbTmp != null) {
				reqBb = null;
				((HttpProxy) server).getBufferCache().backNIOBuffer(bbTmp, HttpProxy.REQ_BUFFER_ID);
			}
		} else {
			bbTmp.getByteBuffer().clear();
		}
	}

	protected void resetRespBuffer(){
		NIOBufferCache.NIOBuffer bbTmp = respBb;
		if (nioBufferPooled) {
			if (bbTmp != null) {
				respBb = null;
				((HttpProxy) server).getBufferCache().backNIOBuffer(bbTmp, HttpProxy.RESP_BUFFER_ID);
			}
		} else {
			bbTmp.getByteBuffer().clear();
		}
	}

	/**
	 * Ends one request and prepares for the next on the same connection. hasNextReq and keepAlive
	 * are captured before reqHead.reset() clears them. Node release comes first so the count stays
	 * correct even if the method later throws or closes.
	 */
	protected void reset(){
		this.doReqCnt++;
		if(this.node != null){// 减少对端使用客户端的引用计数
			this.node.DecReqClientCnt(this);
			this.node = null;
		}
		this.status = STATUS_WAIT;
		boolean hasNextReq = this.reqHead.isHasNextReq();
		boolean keepAlive = this.reqHead.isKeepAlive();
		ByteBuffer bbTmp = null;
		
		if(hasNextReq){
			//重置reqBb的position和limit，不然下次解析到的length不对
			bbTmp = reqBb.getByteBuffer();
			bbTmp.limit(this.reqHead.getBufferSizeWhenNextReq());
			bbTmp.compact();
		}else{
			resetReqBuffer();
		}

		this.respInfo = null;
		this.reqHead.reset();
		
		this.fetchReqContentLen = 0;
		this.respStatus = 0;		
		this.respWriteLen = 0;// 应答向下游发送了多少
		
		this.reqReadLen = 0;// 从客户端读取了多少请求数据
		this.reqSendLen = 0;// 请求向对端发送了多少

		this.reqDataOk = false;
		this.respDataOk = false;// http应答数据是否都收到
		this.retryThisReqCnt = 0;
		
		resetRespBuffer();
		// Invariant for non-keepPeer mode: the peer must already be unlinked before reset,
		// typically by the peer's own reset in writeData.
		if (!HttpProxyChannel.keepPeer && this.peer != null) {// 断开与对端的链接,如果需要考虑对端可复用可以不断开。
			throw new RuntimeException("HttpProxyChnl's peer must null when it reset int not keepPeer mode!");
		}

		selKey.interestOps(SelectionKey.OP_READ);

		if (hasNextReq) {
			AbstractLogger logger = this.server.getLogger();
			if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
				logger.info("found has next request when HttpProxyChannel.reset,do it continue!skt:"+this.getSocketString());
			}
			// The next request's bytes are already buffered, so they are parsed now with position
			// as the read length instead of waiting for a read event that may never come.
			afterReadData(bbTmp, bbTmp.position());
		} else {
			// Connection: close ends the connection unless the server is ReverseHttpMediator,
			// which keeps it open regardless.
			if (!keepAlive && 
					!this.server.getClass().getName().equals("com.syvalor.tunnel.http.ReverseHttpMediator")) {
				AbstractLogger logger = this.server.getLogger();
				if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
					logger.info("HttpReqHead Connection is close,httpChnl:"+this.getSocketString());
				}
				this.close("HttpReqHead Connection is close");
			}
		}
	}

	/**
	 * Logs an error when closing mid-request, returns both buffers and releases the node. For a
	 * request that was started (nonzero request id) it closes the access log entry and hands each
	 * filter's onAbort to the thread pool as its own task. The base close runs in the finally
	 * block; after it the peer link is detached.
	 */
	protected void closeImpl(String cause){
		try{
			AbstractLogger logger = this.server.getLogger();
			if (this.status != STATUS_WAIT && logger != null) {
				logger.error("close HttpProxyChannel but status["+this.getStatusDesc()+"] error,cause:[" + cause+"],chnl:"+this.toString());
			}
			
			resetReqBuffer();
			resetRespBuffer();
			
			if (this.node != null) {
				this.node.DecReqClientCnt(this);
				this.node = null;
			}
			
			if (this.accessLog.getRequestId() != 0) {
				this.accessLog.closeChnl(this, cause);
				//回调过滤器的onAbort方法
				HttpProxy hp = (HttpProxy)this.getServer();
				final HttpReqInfo reqInfo = this.reqHead.getReqInfo();
				List<HttpProxyFilter> httpFilterList = hp.getHttpProxyFilterList();
				if (httpFilterList.size() > 0) {				
					for (int i=0; i < httpFilterList.size(); i++) {
						final HttpProxyFilter httpFilter = httpFilterList.get(i);
						hp.getThreadPool().run(new Runnable() {
							public void run() {
								httpFilter.onAbort(hp, reqInfo, cause);
							}
						});
					}
				}
			}
		}finally{
			super.closeImpl(cause);
		}

		final HttpProxyedChannel proxyedChnl = this.peer;
		if (proxyedChnl != null) {
			this.peer = null;
			if (!proxyedChnl.isClosed()) {
				// A busy peer is closed with the cause; an idle one is only reset without keeping
				// its peer.
				if (proxyedChnl.status != HttpProxyedChannel.STATUS_WAIT) {// 对端不在等待状态
					String peerCause = "proxy peer close[" + cause+"]";
					NIOSelectorMgr selMgr = proxyedChnl.getSelMgr();
					// The peer is closed on its own selector thread: from another thread the close
					// is queued as work and that selector is woken.
					if(selMgr != null && Thread.currentThread() != selMgr.getThread()){
						ClosePeerChnlWork work = new ClosePeerChnlWork(proxyedChnl,peerCause);
						selMgr.addWork(work);
						selMgr.wakeup();
					}else{
						proxyedChnl.peer = null;
						proxyedChnl.close(peerCause);
					}
				} else {// 应该一般不会存在这种情况吧？
					proxyedChnl.reset(false);
				}
			}
		}
	}

	/**
	 * @return 如果返回为空,表示集群节点忙,需挂起请求
	 */
	private HttpProxyedChannel getProxyedChnl(){
		// Chooses the request's backend. A closed peer is dropped first. An interrupt message
		// wins: any live peer goes back to its pool and a fixed-status peer answers with the
		// interrupt's status and text. A node lookup failure answers 404 with the exception
		// message. Otherwise a pooled connection is taken; null means none was free and this
		// channel waits in the node's queue. An existing peer is reused along with its node.
		HttpProxy hp = (HttpProxy) server;

		// 如果对端已断开，则不再使用该连接
		HttpProxyedChannel hpdc = this.peer;
		if (hpdc != null && hpdc.isClosed()) {
			this.peer = null;
		}

		ReqFilterInterrupt requestInterruptMsg = this.reqHead.getRequestInterruptMsg();
		if (requestInterruptMsg != null) {
			// After the closed-peer check, a non-null field here means hpdc is the live peer being
			// returned to its node's pool.
			if(this.peer != null){
				this.peer = null;
				hpdc.setPeer(null);
				hpdc.node.getProxyedChnlPool().requeue(hpdc);
			}				
			FixedStatusHttpPrxyedChnl fshpc = new FixedStatusHttpPrxyedChnl(null);
			fshpc.setResponseStatus(requestInterruptMsg.getResponseStatus());
			fshpc.setResponseMsg(requestInterruptMsg.getResponseMsg());
			
			this.peer = fshpc;
			this.peer.peer = this;
			
			return fshpc;
		}else {
			if (this.peer == null) {// 从集群节点池中取一个服务器连接
				try{
					this.node = hp.getClusterNode(this);
				}catch(Exception e){
					FixedStatusHttpPrxyedChnl fshpc = new FixedStatusHttpPrxyedChnl(null);
					fshpc.setResponseStatus(404);
					fshpc.setResponseMsg(e.getMessage());
					
					this.peer = fshpc;
					this.peer.peer = this;
					return this.peer;
				}
				// The count is raised before the pool lookup, so a client parked in the wait queue
				// still counts against the node.
				this.node.IncReqClientCnt();
				
				this.peer = this.node.getProxyedChnlPool().getChanel(hp.getProxyedKeepAlive());
				AbstractLogger logger = this.server.getLogger();
				
				if (peer != null) {
					if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
						logger.info("HttpProxy.getProxyedChnl return:"+peer.getSocketString()+";httpChnl:"+getSocketString());
					}					
					this.peer.peer = this;
					return this.peer;
				} else {//如果已无可用的对端链接,先挂起请求
					if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
						logger.info("HttpProxy.getProxyedChnl return null,put httpChnl "+getSocketString()+" to wait queue!");
					}
					this.node.putWaitHttpChannel(this);
					return null;
				}
			} else {
				this.node = hpdc.node;
				this.node.IncReqClientCnt();
				return this.peer;
			}
		}
	}

	/**
	 * Signals that request bytes are ready. A fixed-status peer has no backend: with the full
	 * request it generates the response into this channel and switches to write; with a partial
	 * request the body read so far is discarded and reading continues. A real peer gets write and
	 * read interest.
	 */
	private void writeProxyedChnlNotify() {
		if(this.peer instanceof FixedStatusHttpPrxyedChnl){
			if (this.reqDataOk) {
				((FixedStatusHttpPrxyedChnl)this.peer).generateResponse(this);
				SelectionKey sk = this.getSelKey();
				sk.interestOps(SelectionKey.OP_WRITE);
			} else {
				this.reqBb.getByteBuffer().clear();//置空
				SelectionKey sk = this.getSelKey();
				sk.interestOps(SelectionKey.OP_READ);
				// For SSL, decrypted bytes already held by the channel raise no read event, so
				// they are fetched explicitly.
				this.readDecryptedData();
			}
			return;
		}else {
			final HttpProxyedChannel hpdc = this.peer;
			hpdc.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ, true);
		}
	}

	/**
	 * Called after respBb is drained, asking the peer for more response data. When the peer holds
	 * data that will raise no event (needDirectReadData), readData runs directly on the peer's
	 * selector thread, queued and woken if this is another thread.
	 */
	private void readProxyedChnlNotify(){
		if(this.peer instanceof FixedStatusHttpPrxyedChnl){
			((FixedStatusHttpPrxyedChnl)this.peer).generateResponse(this);
			SelectionKey sk = this.getSelKey();
			sk.interestOps(SelectionKey.OP_WRITE);
			return;
		}else {
			final HttpProxyedChannel hpdc = this.peer;
			if(!hpdc.needDirectReadData()){
				hpdc.interestOps(SelectionKey.OP_READ, true);
			}else{
				if(Thread.currentThread() == hpdc.getSelMgr().getThread()){
					hpdc.readData();
				}else{
					hpdc.getSelMgr().addWork(new Runnable() {
						@Override
						public void run() {
							hpdc.readData();
						}
					});
					hpdc.getSelMgr().wakeup();
				}
			}
		}
	}
	
	/**
	 * SSL通道中已解密未读出的请求数据不会再触发读事件,有则交本选择器线程直接读取
	 * @return 是否已安排读取
	 */
	boolean readDecryptedData(){
		if (!needDirectReadData()) {
			return false;
		}
		// The read is queued rather than called inline so it runs from the selector loop; any
		// exception goes to handleDoSelKeyError for this key.
		selMgr.addWork(new Runnable() {
			public void run() {
				try {
					readData();
				} catch (Exception e) {
					NIOSelectHandler.handleDoSelKeyError(selKey, e);
				}
			}
		});
		selMgr.wakeup();
		return true;
	}

	/**
	 * Runs only when a self-control service is configured and no interrupt is set yet. It copies
	 * exactly content-length body bytes into an array and lets the service answer. In REQHEAD the
	 * body starts after the head, e.g. a 200-byte head with a 50-byte body reads bytes 200 to 249.
	 * Any non-interrupt result or exception is turned into an interrupt, so getProxyedChnl then
	 * answers with a fixed status.
	 */
	private void onSelfCtlService(ByteBuffer bbTmp){
		HttpProxy hp = (HttpProxy)this.server;
		HttpProxyFilter selfCtlSer = hp.getSelfCtlService();
		if(selfCtlSer == null 
				|| this.reqHead.getRequestInterruptMsg() != null){
			return;
		}
		
		HttpReqInfo hri = this.reqHead.getReqInfo();
		try{
			if(selfCtlSer.needFilter((HttpProxy)this.server, hri)){
				byte[] bArr = new byte[this.reqHead.getContentLen()];
				// The duplicate keeps reqBb's own position and limit unchanged for the later flip
				// and send.
				ByteBuffer bbBody = bbTmp.duplicate();
				bbBody.flip();
				if (this.status == STATUS_REQHEAD) {
					bbBody.position(this.reqHead.getParseIndex());
				}
				bbBody.get(bArr);
				hri.setData(bArr);
	
				ReqFilterResult rfr = selfCtlSer.onRequest((HttpProxy)this.server, hri);
				if(rfr instanceof ReqFilterInterrupt){
					this.reqHead.setRequestInterruptMsg((ReqFilterInterrupt)rfr);
				}else{
					ReqFilterInterrupt reqInterrupt = new ReqFilterInterrupt();
					reqInterrupt.setResponseMsg("onSelfCtlService must return ReqFilterInterrupt!");
					
					this.reqHead.setRequestInterruptMsg(reqInterrupt);
				}
			}
		}catch(Exception e){
			if(this.getServer().getLogger() != null){
				this.getServer().getLogger().error("onSelfCtlService error:", e);
			}
			
			ReqFilterInterrupt reqInterrupt = new ReqFilterInterrupt();
			reqInterrupt.setResponseMsg("onRequestFilter error:"+e.toString());
			
			this.reqHead.setRequestInterruptMsg(reqInterrupt);
		}		
	}

	/**
	 * Marks the request complete once body bytes reach the content length, moves to WAITRESP and
	 * allocates respBb for the peer to fill. e.g. with content length 100 and 150 fetched, 50
	 * bytes belong to the next request, and the current position is recorded for reset.
	 */
	private void checkReqData(ByteBuffer bbTmp) {
		if (fetchReqContentLen >= this.reqHead.getContentLen()) {

			this.reqDataOk = true;
			this.onSelfCtlService(bbTmp);
			
			this.status = STATUS_WAITRESP;
			this.accessLog.endRequest(this);

			if (this.respBb == null){// 分配接收内部服务应答数据的缓存
				this.respBb = ((HttpProxy) server).getBufferCache().getNIOBuffer(HttpProxy.RESP_BUFFER_ID);
			}
			
			if (fetchReqContentLen > this.reqHead.getContentLen()){//已读到的数据中含有下一次请求
				this.reqHead.setNextReqInfo(true,bbTmp.position());
			}			
		}
	}
	
	/**
	 * http请求体用来实现将请求中的body传给过滤器
	 */
	private class RequestBodyStream extends InputStream{
	
		private ByteBuffer bbTmp;
		private int startPos;
		private int bodyPos;
		
		private RequestBodyStream(ByteBuffer bbTmp,int bodyPos){
			this.bbTmp = bbTmp;
			this.bodyPos = bodyPos;
			reuseIt(bodyPos);
		}
		
		public int available() throws IOException {
			if(this.bodyPos == HttpProxyFilter.BODY_POS_HEAD || this.bodyPos == HttpProxyFilter.BODY_POS_ALL){
				// For head-bearing buffers the head length is subtracted so only body bytes are
				// reported.
				return (this.bbTmp.remaining() - HttpProxyChannel.this.reqHead.getParseIndex());
			}else{//缓存中只有请求体数据
				return this.bbTmp.remaining();
			}
		}

		@Override
		public int read() throws IOException {
			if (startPos < bbTmp.limit()) {
				return this.bbTmp.get(startPos++) & 0xFF;
			} else {// 应是到了末尾,返回-1
				return -1;
			}
		}
		
		void reuseIt(int bodyPos){
			if(bodyPos == HttpProxyFilter.BODY_POS_HEAD || bodyPos == HttpProxyFilter.BODY_POS_ALL){
				this.startPos = HttpProxyChannel.this.reqHead.getParseIndex();
			}else{//缓存中只有请求体数据
				this.startPos = this.bbTmp.position();
			}
		}
	}

	/**
	 * Writes the optional content log. For requests with a body, each matching filter in a
	 * request-body mode gets one shared stream; it is rewound after each call, and calls slower
	 * than the sync warning threshold are logged.
	 */
	private void logHttpReqContent(ByteBuffer bbTmp, int bodyPos) {
		HttpProxy hp = (HttpProxy) this.getServer();
		if (hp.isLogHttpContent()) {
			this.accessLog.logHttpReqContent(bbTmp, hp);
		}
		
		if(this.reqHead.getContentLen() > 0){
			List<HttpProxyFilter> httpFilterList = hp.getHttpProxyFilterList();
			if(httpFilterList.size() > 0){
				HttpReqInfo reqInfo = this.reqHead.getReqInfo();
				RequestBodyStream reqStream = null;
				for(int i=0;i<httpFilterList.size();i++){
					HttpProxyFilter httpFilter = httpFilterList.get(i);
					if(httpFilter.needFilter(hp, reqInfo)){
						HttpPxyFilterDoMode bodyMode = httpFilter.doBodyMode();
						if (bodyMode == HttpPxyFilterDoMode.MODE_BODY_REQ || bodyMode == HttpPxyFilterDoMode.MODE_BODY_REQ_RESP) {
							if(reqStream == null){
								reqStream = new RequestBodyStream(bbTmp, bodyPos);
							}
							long startTime = System.currentTimeMillis();
							httpFilter.onRequestBody(hp, this.reqHead.getReqInfo(), reqStream, bodyPos);
							long cost = System.currentTimeMillis()-startTime;
							if(cost > hp.getHttpSyncFilterWarn()){
								AbstractLogger logger  = hp.getLogger();
								if(logger != null){
									logger.warn("httpFilter["+httpFilter.getFilterName()+"].onRequestBody cost["+cost+"] is too long");
								}
							}
							reqStream.reuseIt(bodyPos);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called after a complete head when no async filter is pending. Bytes past parseIndex count as
	 * body. If the body is incomplete but the whole request fits the cache, reading continues into
	 * the same buffer before anything is sent; otherwise the request streams in parts under
	 * REQSEND.
	 */
	public void doAfterParsedHead(ByteBuffer bbTmp){
		this.status = HttpProxyChannel.STATUS_REQHEAD;
		selKey.interestOps(SelectionKey.OP_READ);

		this.fetchReqContentLen = bbTmp.position() - this.reqHead.getParseIndex();
		this.checkReqData(bbTmp);

		if (!this.reqDataOk) {
			if(this.reqHead.isCanCacheAllReq()){
				AbstractLogger logger = this.server.getLogger();
				if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
					logger.debug("all request size:"+this.reqHead.getReqAllLen()+";cache is enough,continue to get request!");
				}
				this.readDecryptedData();
				return;
			}
			status  = STATUS_REQSEND;
		}
		// Client reads stop while the peer sends this buffer; they resume through
		// writeProxyedChnlNotify or reset.
		selKey.interestOps(0);

		if (!this.reqHead.isHasNextReq()) {
			bbTmp.flip();
			this.reqSendLen += bbTmp.remaining();
		} else {
			bbTmp.flip();
			// With a pipelined next request, limit stops at the current request's end; e.g.
			// reqAllLen 600 and reqSendLen 0 gives limit 600 and reqSendLen becomes 600.
			bbTmp.limit(this.reqHead.getReqAllLen() - this.reqSendLen);
			this.reqSendLen = this.reqHead.getReqAllLen();
		}
		
		logHttpReqContent(bbTmp, this.reqDataOk?HttpProxyFilter.BODY_POS_ALL:HttpProxyFilter.BODY_POS_HEAD);
		
		if (getProxyedChnl() != null) {
			this.writeProxyedChnlNotify();
		}
	}
	
	/**
	 * The first bytes of a request start the access log entry and later bytes count as transfers.
	 * In REQHEAD the accumulated buffer is parsed again until the head completes. In REQSEND each
	 * read adds to the body count, is flipped for the peer and passed through the body filters; a
	 * zero-length read changes nothing.
	 */
	private void afterReadData(ByteBuffer bbTmp,int readLen){
		if (this.status == STATUS_WAIT) {
			this.status = STATUS_REQHEAD;
			this.accessLog.startRequest(this);
		}else{
			this.accessLog.IncRequestTransCnt(this);	
		}

		AbstractLogger logger = this.server.getLogger();

		if (this.status == STATUS_REQHEAD) {
			this.reqHead.parseHead(bbTmp,logger);
			
			if (this.reqHead.isParseHeadOk()) {
				HttpProxy.WaitAsyncFilterCtrlObj ctrlObj = this.reqHead.getAsyncCtrlObj();
				if(ctrlObj != null){
					ctrlObj.setBbReq(bbTmp);
					this.status = STATUS_WAITREQFILTER;
					selKey.interestOps(0);
				}else{
					doAfterParsedHead(bbTmp);
				}
			}
		} else if (this.status == STATUS_REQSEND) {
			if(readLen > 0){
				this.fetchReqContentLen += readLen;
				this.checkReqData(bbTmp);
				
				selKey.interestOps(0);
	
				if (!this.reqHead.isHasNextReq()) {
					bbTmp.flip();
					this.reqSendLen += bbTmp.remaining();
				} else {
					bbTmp.flip();
					bbTmp.limit(this.reqHead.getReqAllLen() - this.reqSendLen);
					this.reqSendLen = this.reqHead.getReqAllLen();
				}
				
				logHttpReqContent(bbTmp, this.reqDataOk?HttpProxyFilter.BODY_POS_TAIL:HttpProxyFilter.BODY_POS_MID);
				this.writeProxyedChnlNotify();
			}
		} else {
			throw new RuntimeException("unsuported status:"+this.status+" at here!recv "+readLen+" data");
		}	
	}

	/**
	 * Returns {scratch buffer or null, buffer to read into}. WAIT allocates reqBb if needed, and
	 * REQHEAD keeps filling it. REQSEND reads into reqBb, locking when the peer's selector is
	 * another thread. While waiting for or writing a response, reads go to a pooled scratch buffer
	 * that readData returns, so those bytes are neither kept nor counted in reqReadLen.
	 */
	protected Object[] getNetInByteBuffer() {
		NIOBufferCache.NIOBuffer bufferToCheckOverSign = null;

		ByteBuffer bbTmp = null;

		if (this.status == STATUS_WAIT) {
			if (this.reqBb == null) {
				this.reqBb = ((HttpProxy) server).getBufferCache().getNIOBuffer(HttpProxy.REQ_BUFFER_ID);
			}
		} else if (this.status == STATUS_REQHEAD) {
			// 继续使用reqBb读取请求头
		} else if (this.status == STATUS_REQSEND) {
			// Both branches end up with reqBb's buffer. The lock is taken only when the peer's
			// selector runs on another thread. In this status peer must be non-null; a fixed-status
			// peer has no selector.
			if (peer.getSelMgr() != null && Thread.currentThread() != peer.getSelMgr().getThread()) {
				synchronized (this) {
					bbTmp = reqBb.getByteBuffer();
				}
			}
		} else if (this.status == STATUS_RESPONSE || this.status == STATUS_WAITRESP) {
			bufferToCheckOverSign = ((HttpProxy) this.server).getBufferCache().getNIOBuffer(HttpProxy.REQ_BUFFER_ID);
			bbTmp = bufferToCheckOverSign.getByteBuffer();
			
		} else {
			throw new RuntimeException("unsuported status:"+status+" at here!");
		}

		if (bbTmp == null) {
			bbTmp = reqBb.getByteBuffer();
		}
		return new Object[]{bufferToCheckOverSign,bbTmp};
	}
	
	/**
	 * Returns true while an SSL handshake is unfinished, making the caller skip normal I/O. When
	 * the handshake completes it switches to read and calls readData at once to process data that
	 * may already be buffered; otherwise it adds the handshake's next op to read interest. Plain
	 * channels return false.
	 */
	protected boolean doSslHandShake(int op) throws IOException{
		if (selectableChnl instanceof SSLSocketChannel) {
			SSLSocketChannel sslSc = (SSLSocketChannel) selectableChnl;
			if (!sslSc.finished()) {
				AbstractLogger logger = this.server.getLogger();
				int nextOp = 0;
				int readyOp = selKey.readyOps();
				nextOp = sslSc.handshake(readyOp);
				if (sslSc.finished()) {
					if(logger != null){
						logger.info("ssl_handshake ok with client[lastOp:"+op+"]:"+this.getSocketString());
					}
					selKey.interestOps(SelectionKey.OP_READ);
					this.readData();
				}else{
					if(logger != null){
						logger.debug("ssl_handshake progress with client[currOp:"+op+";nextOp:"+nextOp+"]:"+this.getSocketString());
					}
					selKey.interestOps(SelectionKey.OP_READ | nextOp);
				}
				return true;
			}
		}
		return false;		
	}

	public void readData() throws IOException{
		if(this.doSslHandShake(SelectionKey.OP_READ)){
			return;
		}
		Object[] netInArr = getNetInByteBuffer();
		NIOBufferCache.NIOBuffer bufferToCheckOverSign = (NIOBufferCache.NIOBuffer)netInArr[0];
		ByteBuffer bbTmp = (ByteBuffer)netInArr[1];
		int readLen = 0;
		
		try {
			// e.g. an 8192-byte buffer caps reads at 8064 until the head is parsed.
			if (!this.reqHead.isParseHeadOk()) {//留128个字节的余量,以确保可以解析出完整的一行
				bbTmp.limit(bbTmp.capacity() - 128);
			}
			SocketChannel sc = this.getSktChnl();
			readLen = sc.read(bbTmp);
			// Only bytes read into reqBb count toward reqReadLen.
			if (bufferToCheckOverSign == null){
				this.reqReadLen += readLen;
			}
		} finally {
			if (bufferToCheckOverSign != null) {
				((HttpProxy) this.server).getBufferCache().backNIOBuffer(bufferToCheckOverSign, HttpProxy.REQ_BUFFER_ID);
			}
		}
		AbstractLogger logger = this.server.getLogger();
		if (readLen > 0) {
			if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
				logger.debug("read data:" + readLen + ";" + this.getSocketString() + ";status:" + this.status);
			}			
		}else if(readLen == 0){//因允许的写入数据的最大长度有限,这种情况应该不会存在
			if(logger != null){
				StringBuffer sbf = new StringBuffer(1024);
				sbf.append("read data:" + readLen + " to ByteBuffer:"+bbTmp+";");
				this.toString(sbf);
				logger.warn(sbf.toString());
			}
				
			// A zero-byte read into a full buffer throws.
			if(bbTmp.remaining() <= 0){
				throw new RuntimeException("read data from:"+getSocketString()+";status:"+status+";but buffer if full!");
			}
		}else if (readLen == -1) {
			if(this.status != STATUS_WAIT && logger != null){
				logger.warn("channel is closed by socket peer when do request,chanl:"+this.toString());
			}
			this.close("socket peer close");
			return;
		}

		if(readLen > 0){
			afterReadData(bbTmp, readLen);
		}
	}

	protected ByteBuffer getNetOutByteBuffer() {
		ByteBuffer bbTmp = null;
		synchronized (this) {
			bbTmp = this.respBb.getByteBuffer();
		}
		return bbTmp;
	}
	
	/**
	 * Drains respBb to the client. The first write moves WAITRESP to RESPONSE and starts the
	 * response timer in the access log. Once writing starts, reqBb is released unless it holds a
	 * pipelined request. When the peer has the whole response, the peer is reset before the last
	 * bytes go out. A fully drained, complete response ends the request with reset; otherwise more
	 * is requested from the peer.
	 */
	public void writeData() throws IOException{
		if(this.doSslHandShake(SelectionKey.OP_WRITE)){
			return;
		}
		ByteBuffer bbTmp = getNetOutByteBuffer();
		if(this.status == STATUS_WAITRESP){
			this.status = STATUS_RESPONSE;
		}
		if (this.status != STATUS_RESPONSE) {
			throw new RuntimeException("unsuported status:"+status+" at here!");
		}

		if(this.reqBb != null){
			if(!this.reqHead.isHasNextReq()){
				this.resetReqBuffer();
			}
		}
		
		HttpProxyedChannel hpdc = this.peer;		
		if(this.respDataOk && hpdc != null){
			hpdc.reset(keepPeer);
		}

		int len = 0;
		AbstractLogger logger = this.server.getLogger();
		if (bbTmp.hasRemaining()) {
			SocketChannel sc = getSktChnl();
			len = sc.write(bbTmp);
			if(this.respWriteLen == 0){
				this.respWriteLen += len;
				this.accessLog.startResponse(this);
			}else{
				this.respWriteLen += len;
				this.accessLog.IncResponseTransCnt(this);
			}			
			if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
				logger.debug("write data:" + len + ";channel:" + sc);
			}
		}else if(selectableChnl instanceof SSLSocketChannel){
			SSLSocketChannel sslSktChnl = (SSLSocketChannel)selectableChnl;
			if(sslSktChnl.encrypted() > 0){
				sslSktChnl.flush();
			}
		}

		if(bbTmp.remaining() == 0){//可能上一次没发完
			if (this.respDataOk) {
				if(selectableChnl instanceof SSLSocketChannel){
					SSLSocketChannel sslSktChnl = (SSLSocketChannel)selectableChnl;
					// Encrypted bytes still pending: finishing waits for a later write event.
					if(sslSktChnl.encrypted() > 0){
						return;
					}
				}
				String msg = null;
				if(hpdc instanceof FixedStatusHttpPrxyedChnl){
					FixedStatusHttpPrxyedChnl fshpc = (FixedStatusHttpPrxyedChnl)hpdc;
					if(fshpc.getResponseStatus() != 200){
						msg = fshpc.getResponseMsg();
						// Line breaks become spaces so the access log stays on one line, e.g.
						// "bad\r\nhost" becomes "bad  host".
						if(msg != null && (msg.indexOf('\r') != -1 || msg.indexOf('\n') != -1)){
							StringBuilder sb = new StringBuilder(msg);
							for(int i=0;i<sb.length();i++){
								char c = sb.charAt(i);
								if(c == '\r' || c == '\n'){
									sb.setCharAt(i, ' ');
								}
							}
							msg = sb.toString();
						}
					}
				}
				this.accessLog.endResponse(this, msg);
				// Captured before reset, which clears respInfo and resets reqHead; onResponse runs
				// after reset with these saved objects.
				HttpRespInfo respParamInfo = this.respInfo;
				HttpReqInfo reqParamInfo = this.reqHead.getReqInfo();
				if (respParamInfo != null) {
					respParamInfo.setResponseTime(this.accessLog.getRespEndTime());
				}
				if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
					logger.info("do request ok!httpChnl:"+getSocketString());
				}				
				this.reset();// 重置初始接收其请求的状态
				if (respParamInfo != null) {
					((HttpProxy) server).onResponse(reqParamInfo, respParamInfo);
				}
			} else{
				// Only non-chunked responses clear respBb before asking the peer for more; both
				// branches go back to read interest.
				if (!hpdc.respHead.isChunked()) {
					// 读取对端应答
					bbTmp.clear();
					selKey.interestOps(SelectionKey.OP_READ);
					this.readProxyedChnlNotify();
				}else{
					selKey.interestOps(SelectionKey.OP_READ);
					this.readProxyedChnlNotify();
				}
			}
		}
	}
	
	/**
	 * Resends the current request to a fresh backend. The old peer is dropped without closing.
	 * Only WAITRESP and REQSEND are valid; other states close. The post-increment check allows
	 * exactly the configured number of retries: with a limit of 2, the calls seeing 0 and 1 retry
	 * and the third closes.
	 */
	public void trySendRequestAgain(){
		AbstractLogger logger = this.server.getLogger();
		
		this.peer = null;//不关闭peer
		int maxRetryCnt = ((HttpProxy)this.server).getRetrySendRequestCnt();
    	if(this.retryThisReqCnt++ < maxRetryCnt){//如果是因网络或数据对端关闭连接，则可以重试几次
    		if((status != STATUS_WAITRESP && this.status != STATUS_REQSEND)){
				String msg = "when trySendRequestAgain,httpProxyChnl status:"+status+";respWriteLen:"+respWriteLen+" is invalidate";
				if(logger != null){
					logger.error(msg);
				}
				this.close(msg);
			}else{
				setLastUsed(System.currentTimeMillis());
				if(this.isClosed()){
					if(logger != null){
						logger.warn("when trySendRequestAgain,httpProxyChnl is closed!");
					}
					return;
				}
				ByteBuffer bbTmp = reqBb.getByteBuffer();
				// Rewinds to offset 0; limit is the whole request if fully received, else the size
				// held when sending began.
				bbTmp.position(0);
				if(this.reqHead.isReqDataOk()){
					bbTmp.limit(this.reqHead.getReqAllLen());
				}else{
					bbTmp.limit(this.reqHead.getReqSizeWhenSend());
				}
				
				if(respBb != null){
					// Discards partial response bytes from the previous backend.
					respBb.getByteBuffer().clear();//因内部链接状态有问题,清除这些数据
				}
				
				if(getProxyedChnl() != null){
					writeProxyedChnlNotify();
				}
			}
    	}else{//重试次数已用完
			String msg = "when trySendRequestAgain,reach the maxRetryCnt,close it!";
			if(logger != null){
				logger.error(msg);
			}
			
			this.close(msg);
		}
	}

	public void selKeyInterestOps() {
	}
	
	/**
	 * Statuses without a name, such as WAITREQFILTER, print as their number.
	 */
	private String getStatusDesc(){		
		if (this.status == STATUS_WAIT) {
			return "wait";
		} else if (this.status == STATUS_REQHEAD) {
			return "reqHead";
		} else if (this.status == STATUS_REQSEND) {
			return "reqSend";
		} else if (this.status == STATUS_WAITRESP) {
			return "waitresp";
		} else if (this.status == STATUS_RESPONSE) {
			return "response";
		} else{
			return String.valueOf(this.status);
		}
	}
	
	/**
	 * Appends this channel's request state, buffer state, parsed head and peer address after the
	 * base description.
	 */
	public void toString(StringBuffer sbf) {
		super.toString(sbf);
		sbf.append(";doReqCnt:").append(this.doReqCnt);
		sbf.append(";status:").append(this.getStatusDesc());		
		sbf.append(";reqDataOk:").append(this.reqDataOk);
		sbf.append(";fetchReqContentLen:").append(this.fetchReqContentLen);
		sbf.append(";respDataOk:").append(this.respDataOk);
		sbf.append(";respWriteLen:").append(this.respWriteLen);
		if (this.respBb != null) {
			ByteBuffer bbTmp = this.respBb.getByteBuffer();
			sbf.append(";respBuffer:");
			sbf.append(bbTmp);
		}else{
			sbf.append(";respBuffer:null");
		}
		sbf.append("\r\nReqHead:");
		this.reqHead.toString(sbf);
		
		sbf.append("\r\nPeer:");
		HttpProxyedChannel peerTmp = this.peer;
		if(peerTmp == null){
			sbf.append("null");
		}else{
			sbf.append(peerTmp.getSocketString());
		}
	}

	/**
	 * Narrows the generic peer type; a channel of another type fails the cast.
	 */
	public void setPeer(NIOTcpChannel peer) {
		this.setPeer((HttpProxyedChannel) peer);
	}

	/**
	 * Relinks both directions: the old peer loses its back-link and the new peer gets one.
	 */
	public void setPeer(HttpProxyedChannel peer) {
		HttpProxyedChannel oldPeer = this.peer;
		if (oldPeer != null) {
			oldPeer.peer = null;
		}
		this.peer = peer;
		if (peer != null) {
			peer.peer = this;
		}
	}

	public HttpProxyedChannel getPeer() {
		return peer;
	}

	public HttpRequestHead getReqHead() {
		return reqHead;
	}

	public int getRespWriteLen() {
		return respWriteLen;
	}

	public AccessLog getAccessLog() {
		return accessLog;
	}

	public int getReqReadLen() {
		return reqReadLen;
	}

	public int getRespStatus() {
		return respStatus;
	}

	public int getStatus() {
		return status;
	}

	public ClusterNode getNode() {
		return node;
	}

	public boolean isReqDataOk() {
		return reqDataOk;
	}

	public NIOBufferCache.NIOBuffer getReqBb() {
		return reqBb;
	}	
}
