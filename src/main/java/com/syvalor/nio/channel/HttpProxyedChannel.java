/*
 * Forwards one HTTP exchange at a time between a client-side HttpProxyChannel (the peer) and a
 * backend server of a ClusterNode, and keeps the connection for later requests. The status field
 * drives the flow: writeData sends bytes from the peer's reqBb and moves WAIT to REQUEST, then to
 * WAITRESP once the peer's request is complete. readData moves WAITRESP to RESPHEAD and reads into
 * the peer's respBb, and afterReadData parses the head and tracks the body by Content-Length or by
 * chunk scanning. setKeyIntOpsAfterResp then runs the response filters and tells the peer to
 * write, returning to WAIT when the body is complete. The peer link and both buffers are shared
 * with the peer, and closeImpl either asks the peer to resend the request elsewhere or closes it
 * too.
 */
package com.syvalor.nio.channel;

import com.syvalor.nio.NIOBufferCache;
import com.syvalor.nio.NIOChannelPool;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.http.AccessLog;
import com.syvalor.nio.http.ChunkScan;
import com.syvalor.nio.http.ClusterNode;
import com.syvalor.nio.http.HttpProxy;
import com.syvalor.nio.http.HttpProxyFilter;
import com.syvalor.nio.http.HttpPxyFilterDoMode;
import com.syvalor.nio.http.HttpReqInfo;
import com.syvalor.nio.http.HttpRespInfo;
import com.syvalor.nio.http.HttpResponseHead;
import com.syvalor.nio.ssl.SSLSocketChannel;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Backend-facing half of a proxied exchange; the buffers it reads and writes belong to the peer,
 * so a peer must be attached before any request or response data moves.
 */
public class HttpProxyedChannel extends NIOTcpChannel implements PeeredChannel {
  /**
   * Created in afterConstruction; closeImpl passes the close to it only when a request id has been
   * assigned.
   */
  protected AccessLog accessLog;
  /**
   * Kept two-way by setPeer, so this.peer.peer is this channel while linked.
   */
  protected HttpProxyChannel peer;
  //保存响应头信息
  protected HttpResponseHead respHead;
  /**
   * Follows chunk boundaries across successive reads of a chunked response and reports when the
   * last chunk has arrived.
   */
  private ChunkScan chunkScan;
  /**
   * Current chunk state for ResponseBodyStream, kept outside the stream so it carries over from
   * one response buffer to the next.
   */
  private ResponseStreamChunk respStreamChunk;
  /**
   * Body bytes received so far for a non-chunked response; checkRespData compares it with the
   * Content-Length.
   */
  private int fetchRespContenLen;
  /**
   * Set only by checkRespData, for non-chunked bodies; chunked completion is tracked by chunkScan
   * instead.
   */
  protected boolean respDataOk;
  protected ClusterNode node;
  /**
   * Incremented in the finally block of every reset call.
   */
  protected AtomicInteger doReqCnt;//已经请求的次数
  //同一个reqBb可能多次写入，reqWriteLen用于记录已经写入的长度,用于重新请求
  private int reqWriteLen;
  //同一个respBb可能会多次重用，respReadLen用于记录respBb里的数据长度
  private int respReadLen;

  //记录channel所属于（连接池）的状态
  protected int poolStatus;
  /**
   * Assigned by setPool; closeImpl clears it and removes this channel from that pool.
   */
  protected NIOChannelPool pool;

  //正常连接代理服务器的状态
  protected int status;

  public static final int STATUS_REQUEST = 1;//waitchnl已分配需转发请求或者请求数据中
  public static final int STATUS_WAITRESP = 2;//已收到所有的请求信息，等待服务端返回
  public static final int STATUS_RESPHEAD = 3;//从服务端收到响应头，读取相应数据
  public static final int STATUS_RESPSEND = 4;//从服务端收到的响应信息向peer写响应数据；
  public static final int STATUS_WAIT = 10;//创建完httpChnl等待读取请求

  public static final int PS_POOL_NO = 0;
  public static final int PS_POOL_IDEL = 1;
  public static final int PS_POOL_USE = 2;

  //重新试连次数
  protected int retryInstCnt;



  //创建正常连接代理服务器的httpProxyedChannel
  public HttpProxyedChannel(SelectionKey selKey, ClusterNode node, NIOSelectorMgr selMgr) {
    // The node's HttpProxy becomes the server, and custArg {node, 0} gives afterConstruction the
    // node and a retry count of 0.
    super(selKey, node != null ? node.getHttpProxy() : null, selMgr, new Object[]{node, 0});
    this.node = node;
  }

  //创建waitChnl
  public HttpProxyedChannel(SocketChannel proxyedChnl, ClusterNode node, NIOSelectorMgr selMgr, int ops, Object custArg) {
    // custArg must be Object[]{ClusterNode, Integer}; afterConstruction reads the node from it,
    // since this constructor does not assign node itself.
    super(proxyedChnl, node != null ? node.getHttpProxy() : null, selMgr, ops, custArg);

  }

  /**
   * Every instance starts in STATUS_WAIT and PS_POOL_NO, with a fresh request counter.
   */
  protected void afterConstruction(Object custArg) {
    super.afterConstruction(custArg);
    doReqCnt = new AtomicInteger();
    poolStatus = PS_POOL_NO;
    status = STATUS_WAIT;

    if (custArg instanceof Object[]) {
      Object[] custArgs = (Object[]) custArg;
      node = (ClusterNode) custArgs[0];
      // A null second element fails on unboxing here.
      retryInstCnt = (Integer) custArgs[1];
      respHead = new HttpResponseHead(this);
      accessLog = new AccessLog();
      chunkScan = new ChunkScan();
      respStreamChunk = new ResponseStreamChunk();
    } else {
      // Any custArg that is not an Object[] is rejected, so every constructed channel has its
      // parser, scanner and access log.
      throw new IllegalArgumentException("custArg must be Object[]{ClusterNode,Integer}");
    }
  }

  protected void onAsyncCreateFailed(Exception e) {
    // The node's count of proxied channels is lowered before closing, because this connection
    // never came up.
    node.DecReqProxyedChnlCnt();
    close(e.toString());
    AbstractLogger logger = getServer().getLogger();
    if (logger != null) {
      logger.error(new StringBuilder("registerChannel[").append(this).append("] error:").toString(), e);
    }
  }

  //override NIOTcpChannel
  public boolean isClientReq() {
    // Always false for this backend-side channel.
    return false;
  }

  /**
   * Returns the milliseconds left before this channel times out in its current status, measured
   * from getLastUsed, and closes it and returns 0 once that time has passed. Example: keepAlive
   * 30000 and idle 12000 returns 18000; idle 30000 closes with "keepAlive timeout".
   */
  public int getSelectTimeout(long now, NIOSelectorMgr selMgr) {
    if (status == STATUS_WAIT) {
      Class serverCls = server.getClass();
      // The idle keep-alive limit is applied only when the server's class name matches exactly;
      // any other server falls back to the base timeout.
      if (serverCls.getName().equals("com.syvalor.tunnel.http.ReverseHttpProxy")) {
        long idelTime = now - getLastUsed();
        int keepAlive = ((HttpProxy) server).getProxyedKeepAlive();
        if (idelTime >= keepAlive) {
          close("keepAlive timeout");
          return 0;
        } else {
          return (int) (keepAlive - idelTime);
        }
      } else {
        return super.getSelectTimeout(now, selMgr);
      }
    } else if (status == STATUS_REQUEST || status == STATUS_RESPSEND || status == STATUS_RESPHEAD) {
      // Request sending, head reading and body reading all share the data I/O timeout.
      long idelTime = now - getLastUsed();
      int httpDataTO = ((HttpProxy) server).getHttpDataIOTimeout();
      if (idelTime >= httpDataTO) {
        close(new StringBuilder("http data io timeout:").append(httpDataTO).toString());
        return 0;
      } else {
        return (int) (httpDataTO - idelTime);
      }
    } else if (status == STATUS_WAITRESP) {
      long idelTime = now - getLastUsed();
      // Waiting for the first response byte uses its own, separate timeout.
      int waitRespTO = ((HttpProxy) server).getHttpWaitRespTimeout();
      if (idelTime >= waitRespTO) {
        close(new StringBuilder("http wait response timeout:").append(waitRespTO).toString());
        return 0;
      } else {
        return (int) (waitRespTO - idelTime);
      }
    }
    // Any status outside the five constants is rejected.
    throw new RuntimeException(new StringBuilder("unsupported status:").append(status).toString());
  }

  /**
   * Clears per-response state and decides what the connection does next. Without keep-alive (and
   * not under the reverse proxy server) the peer is dropped and a shut-down SSL channel is closed.
   * Otherwise, with keepPeer the peer stays bound, and without it the channel either goes back to
   * the node's pool or picks up a client channel that is waiting.
   */
  protected void reset(boolean keepPeer) {
    try{
      // Read before respHead.reset, which clears the parsed head that this flag comes from.
      boolean keepAlive = respHead.isKeepAlive();
      respHead.reset();
      chunkScan.reset();
      respStreamChunk.reset();
      respDataOk = false;
      fetchRespContenLen = 0;
      reqWriteLen = 0;
      respReadLen = 0;
      status = STATUS_WAIT;
      if (!keepPeer) {
        setPeer((HttpProxyChannel) null);
      }

      if (!keepAlive && !((server.getClass().getName()).equals("com.syvalor.tunnel.http.ReverseHttpProxy"))) {
        AbstractLogger logger = server.getLogger();
        if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
          logger.info(
              new StringBuilder("HttpRespHead Connection is close,httpChnl:").append(getSocketString()).toString());
        }
        if (keepPeer) {
          setPeer((HttpProxyChannel) null);
        }

        // Only an SSL channel that is already shut down is closed here; a plain socket stays open
        // even without keep-alive.
        if (selectableChnl instanceof SSLSocketChannel) {
          SSLSocketChannel sslSktChnl = (SSLSocketChannel) selectableChnl;
          if (sslSktChnl.isShutdown()) {
            close("HttpHead Connection is close");
          }
        }
      } else {
        if (keepPeer) {
          // The current peer stays bound, so the channel neither returns to the pool nor takes a
          // waiting channel.
          return;
        }
        HttpProxyChannel hpc = node.getWaitChannel();
        if (hpc == null) {
          node.getProxyedChnlPool().requeue(this);
        } else {
          AbstractLogger logger = server.getLogger();
          if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
            logger.info(new StringBuilder("get&do a waitHttpChnl when HttpProxyedChannel.reset,httpChnl:")
                            .append(hpc.getSocketString())
                            .append(";proxyed:")
                            .append(this.getSocketString())
                            .toString());
          }
          hpc.setPeer(this);
          // Read and write are both enabled so writeData can start sending the waiting channel's
          // request right away.
          selKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
          //wake up
          if (Thread.currentThread() != selMgr.getThread()) {
            selMgr.wakeup();
          }
        }
      }
    }finally{
      // Runs even if a step above throws, so doReqCnt counts every reset attempt.
      doReqCnt.incrementAndGet();
    }
  }

  /**
   * Before the socket closes, if no response bytes have reached the peer yet, the two channels are
   * unlinked and the peer resends its request through another backend. Otherwise, once the base
   * close is done, a peer that is still mid-exchange is closed as well.
   */
  protected void closeImpl(String cause) {
    // A snapshot, because peer is cleared below when a retry is chosen.
    HttpProxyChannel pxyChn = peer;
    try {
      AbstractLogger logger = server.getLogger();
      if (status != STATUS_WAIT) {
        if (logger != null) {
          logger.error(new StringBuilder(
              "close HttpProxyedChannel but status[").append(getStatusDesc()).append("] error,cause:[").append(cause).append("],chnl:")
                          .append(toString()).toString());
        }
      }
      if (pxyChn != null && !pxyChn.isClosed()) {
        int pxyStatus = pxyChn.getStatus();
        // In RESPSEND some response bytes have already gone to the client, so resending the
        // request is no longer possible.
        if (status != STATUS_RESPSEND) {
          if (!pxyChn.respDataOk && (pxyStatus == HttpProxyChannel.STATUS_REQSEND || pxyStatus == HttpProxyChannel.STATUS_WAITRESP)) {
            // A retry needs either the full request held by the peer or fewer bytes written than
            // the request size recorded at send time.
            if (pxyChn.reqHead.isReqDataOk() || (reqWriteLen < pxyChn.reqHead.getReqSizeWhenSend())) {
              if (logger != null) {
                logger.warn(
                  new StringBuilder("try send request from channel:").append(pxyChn.getSocketString()).append(" again;cause proxy peer[").append(
                      hashCode()).append("] close[").append(cause).append("]").toString());
              }
              // Unlinking both sides first lets the retry attach another channel, and makes the
              // second block below find no peer to close.
              peer = null;
              pxyChn.peer = null;
              // The retry runs directly on the peer's own selector thread, and is otherwise queued
              // as RetryHttpReqWork with a wakeup.
              if (Thread.currentThread() == pxyChn.getSelMgr().getThread()) {
                pxyChn.trySendRequestAgain();
              } else {
                pxyChn.getSelMgr().addWork(pxyChn.new RetryHttpReqWork());
                pxyChn.getSelMgr().wakeup();
              }
            }
          }
        }
      }
      // The field is cleared before remove, so later reads of pool see null.
      NIOChannelPool poolTmp = pool;
      if (poolTmp != null) {
        pool = null;
        poolTmp.remove(this);
      }
      if (accessLog.getRequestId() != 0) {
        accessLog.closeChnl(this, cause);
      }
    } finally {
      // The base close always runs, even if the retry or pool handling throws.
      super.closeImpl(cause);
    }
    // This is null here if the retry path unlinked the peer above.
    pxyChn = peer;
    if (pxyChn != null) {
      //当pxyChn关闭时，不处理了。不递归关闭本channel
      peer = null;
      if (!pxyChn.isClosed()) {
        //http已响应完成,peer状态为waitNextReq,不用关闭peer
        if (pxyChn.getStatus() != HttpProxyChannel.STATUS_WAIT && !pxyChn.respDataOk) {
            String peerCause = new StringBuilder("proxy peer close[").append(cause).append("]").toString();
            if (Thread.currentThread() == pxyChn.getSelMgr().getThread()) {
              pxyChn.peer = null;
              pxyChn.close(peerCause);
            } else {
              // Closing from another thread is handed to the peer's selector as queued work.
              ClosePeerChnlWork work = new ClosePeerChnlWork(pxyChn, peerCause);
              pxyChn.getSelMgr().addWork(work);
              pxyChn.getSelMgr().wakeup();
            }
        }
        else {
          //如果peer状态为waitNextReq，则peer不用关闭,但peer.peer必须设置为null
          pxyChn.peer = null;
        }
      }
    }
  }

  /**
   * Example: Content-Length 1000 with 400 bytes fetched leaves respDataOk false; after 600 more it
   * becomes true. A count past the declared length throws.
   */
  private void checkRespData() {
    if (fetchRespContenLen > respHead.getContentLen()) {
      throw new RuntimeException("fetchContenLen > respContenLen");
    } else if (fetchRespContenLen == respHead.getContentLen()) {
      respDataOk = true;
    }
  }

  /**
   * Runs when the backend is readable in WAIT or REQUEST, where no response is expected. It reads
   * once into a borrowed buffer: -1 closes as a peer close, any bytes close as unexpected data,
   * and 0 only logs.
   */
  protected void checkChannelClose() {
    int len = 0;
    AbstractLogger logger = server.getLogger();
    NIOBufferCache.NIOBuffer bfTmp = ((HttpProxy) server).getBufferCache().getNIOBuffer(HttpProxy.REQ_BUFFER_ID);
    String respStr = null;
    try {
      ByteBuffer bb = bfTmp.getByteBuffer();
      len = readDataFromChannel(bb);
      if (len > 0) {
        bb.flip();
        byte[] byteArr = new byte[len];
        bb.get(byteArr);
        // The text is built with the default charset and used only in the log message below.
        respStr = new String(byteArr);
      }
    }
    catch (IOException e) {
      if (logger != null) {
        logger.error(new StringBuilder("read data from channel[").append(this).append("] error").toString(), e);
      }
      close(new StringBuilder("recv data from proxyedChnl[").append(hashCode()).append("] error:").append(e.toString())
                .toString());
      // The finally block still returns the borrowed buffer after this return.
      return;
    } finally {
      ((HttpProxy) server).getBufferCache().backNIOBuffer(bfTmp, HttpProxy.REQ_BUFFER_ID);
    }
    // Reaching end of stream while idle in WAIT is closed without a warning.
    if (len == -1) {
      if (status != STATUS_WAIT && logger != null) {
        logger.warn(new StringBuilder("HttpProxyedChannel[").append(hashCode()).append("] is closed by peer;").append(
            getSocketString()).append(";status not wait:").append(status).toString());
      }
      close("socket peer close");
    }
    else if (len > 0) {
      if (logger != null) {
        logger.error(
            new StringBuilder("channel rev ").append(len).append(" data[").append(respStr).append("],but expect no data;channel:").append(
                this).toString());
      }
      close(new StringBuilder("channel rev ").append(len).append(" data,but expect no data").toString());
    }
    else {
      if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
        logger.debug(new StringBuilder("read data:").append(len).append(";channel:").append(selectableChnl).toString());
      }
    }
  }

  //数据流读取内容
  private class ResponseStreamChunk {
    int currChunkSize = -1;
    int currChunkPos = 0;

    void reset() {
      currChunkSize = -1;
      currChunkPos = 0;
    }
  }

  /**
   * Read-only InputStream over the body bytes in one response buffer, handed to body filters. It
   * reads by absolute index, so the buffer's own position and limit do not change.
   */
  private class ResponseBodyStream extends java.io.InputStream {
    private ByteBuffer bbTmp;
    private int startPos;
    private int bodyPos;
    private int resetChunkSize;
    private int resetChunkPos;

    /**
     * Saves the chunk state at creation so reuseIt can give each filter the same starting point.
     */
    private ResponseBodyStream(ByteBuffer bbTmp, int bodyPos) {
      this.bbTmp = bbTmp;
      if (respHead.isChunked()) {
        resetChunkSize = respStreamChunk.currChunkSize;
        resetChunkPos = respStreamChunk.currChunkPos;
      }
      this.bodyPos = bodyPos;
      reuseIt(bodyPos);
    }

    /**
     * Non-chunked example: limit 1500 with a 300-byte head in the buffer gives 1200 available
     * bytes; chunked bodies defer to chunkScan.
     */
    public int available() throws IOException {
      if (!respHead.isChunked()) {
        //bodyPos为1或4时，数据从响应头之后开始
        if (bodyPos != HttpProxyFilter.BODY_POS_HEAD && bodyPos != HttpProxyFilter.BODY_POS_ALL) {
          return bbTmp.remaining();
        } else {
          return (bbTmp.remaining() - respHead.getParseIndex());
        }
      } else {
        return chunkScan.getScanChunkMove();
      }
    }

    public int read() throws IOException {
      if (!respHead.isChunked()) {
        if (startPos < bbTmp.limit()) {
          // The mask turns the signed byte into 0..255, so -1 is left only for end of stream.
          return bbTmp.get(startPos++) & 0xFF;
        }
        else {
          return -1;
        }
      }
      else {
        // A chunked body ends either at the last chunk or at the end of the bytes in this buffer.
        if (respStreamChunk.currChunkSize == 0 || startPos >= bbTmp.limit()) {
          return -1;
        }
        boolean chunkStart = false;
        if (respStreamChunk.currChunkSize == -1) {
          chunkStart = true;
        }
        else {
          // When the current chunk is used up, its CRLF must come before the next size line.
          if (respStreamChunk.currChunkPos >= respStreamChunk.currChunkSize) {
            //read \r\n
            if (bbTmp.get(startPos) != 13 || bbTmp.get(startPos + 1) != 10) {
              throw new RuntimeException("not found \\r\\n after chunkdata!");
            }
            startPos += 2;
            chunkStart = true;
          }
        }
        if (chunkStart) {
          // readChunkSize returns {size, index after the size line}, and a size of -1 means the
          // line is not complete in this buffer.
          int[] sizePos = ChunkScan.readChunkSize(bbTmp, startPos, bbTmp.limit());
          respStreamChunk.currChunkSize = sizePos[0];
          if (respStreamChunk.currChunkSize == -1) {
            throw new RuntimeException("not found chunkSize!not enough data!");
          }
          respStreamChunk.currChunkPos = 0;
          startPos = sizePos[1];
        }
        if (respStreamChunk.currChunkSize == 0) {
          return -1;
        }
        // Chunked read example: after a size line of "a", the next 10 calls return data bytes,
        // then CRLF is checked and the next size is parsed.
        int retValue = bbTmp.get(startPos++) & 0xFF;
        respStreamChunk.currChunkPos++;
        return retValue;
      }
    }

    /**
     * Moves the shared chunk state to where chunkScan finished its scan, so the next buffer
     * continues from there rather than from wherever the last filter stopped reading.
     */
    void moveToLast() {
      if (respHead.isChunked()) {
        respStreamChunk.currChunkPos = chunkScan.getLastChunkMove();
        respStreamChunk.currChunkSize = chunkScan.getLastChunkSize();
      }
    }

    /**
     * Rewinds to the start of the body: just after the parsed head when the head is in this
     * buffer, otherwise the buffer's position.
     */
    void reuseIt(int bodyPos) {
      if (respHead.isChunked()) {
        respStreamChunk.currChunkSize = resetChunkSize;
        respStreamChunk.currChunkPos = resetChunkPos;
      }
      if (bodyPos == HttpProxyFilter.BODY_POS_HEAD || bodyPos == HttpProxyFilter.BODY_POS_ALL) {
        startPos = respHead.getParseIndex();
      } else {
        startPos = bbTmp.position();
      }
    }
  }

  /**
   * Optionally logs the raw response content, then passes the body to every filter that matches
   * the request and works in a body-response mode. The stream is built lazily and rewound between
   * filters, and a filter call that runs longer than getHttpSyncFilterWarn is logged. Filters run
   * only when setKeyIntOpsAfterResp has created the peer's respInfo.
   */
  private void logHttpRespContent(ByteBuffer bbTmp, int bodyPos) {
    //获取Http服务器配置
    HttpProxy hp = (HttpProxy) getServer();
    //以二进制记录Response数据体
    if (hp.isLogHttpContent()) {
      accessLog.logHttpRespContent(bbTmp, hp);
    }
    //获取Response基本信息：状态码和大小
    HttpRespInfo respInfo = peer.respInfo;
    //获取配置的过滤器。每次正式处理请求时，都获取最新的过滤器列表。这样就能做到过滤器的动态配置
    List<HttpProxyFilter> httpFilterList = hp.getHttpProxyFilterList();
    //有响应信息时才调用过滤器
    if (respInfo != null) {
      //获取从浏览器数据体取到的请求数据
      HttpReqInfo reqInfo = peer.reqHead.getReqInfo();
      // Created only when a filter actually wants the body; otherwise the chunk state is left
      // untouched.
      ResponseBodyStream respStream = null;
      try {
        //依次调用过滤器
        for (int i = 0; i < httpFilterList.size(); i++) {
          //逐条取出过滤器
          HttpProxyFilter httpFilter = httpFilterList.get(i);
          //过滤器内判断该请求是否需要过滤
          if (httpFilter.needFilter(hp, reqInfo)) {
            //确认处理过滤的模式:body-resp req-resp ...
            HttpPxyFilterDoMode bodyMode = httpFilter.doBodyMode();
            //在body-resp或是req-resp的模式下进行过滤
            if (bodyMode == HttpPxyFilterDoMode.MODE_BODY_RESP ||
                bodyMode == HttpPxyFilterDoMode.MODE_BODY_REQ_RESP) {
              if (respStream == null) {
                respStream = new ResponseBodyStream(bbTmp, bodyPos);
              }
              //启动计时器。计算响应过程中对数据操作的时间是否过长
              long startTime = System.currentTimeMillis();
              httpFilter.onResponseBody(hp, reqInfo, respInfo, respStream, bodyPos);
              long cost = System.currentTimeMillis() - startTime;
              if (cost > hp.getHttpSyncFilterWarn()) {
                AbstractLogger logger = hp.getLogger();
                if (logger != null) {
                  logger.warn(
                      new StringBuilder("httpFilter[").append(httpFilter.getFilterName()).append("].onResponseBody cost[").append(
                          cost).append("] is too long").toString());
                }
              }

              // Each following filter sees the same bytes from the same starting point.
              respStream.reuseIt(bodyPos);
            }
          }
        }
      }finally {
        // Chunk state is moved forward even if a filter throws.
        if (respStream != null) {
          respStream.moveToLast();
        }
      }
    }
  }

  /**
   * Called after each non-empty read into the peer's respBb, which is still in write mode. In
   * RESPHEAD it parses the head and decides whether to hand the buffer to the peer now; in
   * RESPSEND it hands over every further read. Body position is ALL or HEAD for the first handoff
   * and TAIL or MID after that.
   */
  private void afterReadData(ByteBuffer bb, int len) {
    // The first read of a response opens the access log's response entry; later reads only count
    // transfers.
    if (respReadLen == 0) {
      respReadLen += len;
      accessLog.startResponse(this);
    } else {
      respReadLen += len;
      accessLog.IncResponseTransCnt(this);
    }
    //响应头未接收完整，继续解析
    if (status == STATUS_RESPHEAD) {
      AbstractLogger logger = server.getLogger();
      respHead.parseHead(bb, logger);
      if (respHead.isParseHeadOk()) {
        if (respHead.isChunked()) {
          // position - 1 is the index of the last byte read, because the buffer has not been
          // flipped.
          int endIndex = bb.position() - 1;
          int startIndex = respHead.getParseIndex();
          // If the scan does not report success, nothing is handed off and reading continues.
          if (chunkScan.scanChunkData(bb, startIndex, endIndex)) {
            //scan over
            status = STATUS_RESPSEND;
            setKeyIntOpsAfterResp(bb,(chunkScan.isRespDataOk()?HttpProxyFilter.BODY_POS_ALL:HttpProxyFilter.BODY_POS_HEAD));
          }
        } else {
          // Example: position 1800 with a 300-byte head gives 1500 body bytes; a Content-Length of
          // 1500 then hands off with BODY_POS_ALL.
          fetchRespContenLen = bb.position() - respHead.getParseIndex();
          checkRespData();
          //缓存足够容纳全部响应，继续读取
          if (!respDataOk && respHead.isCanCacheAllResp()) {
            if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
              logger.debug(
                  new StringBuilder("all response size:").append(respHead.getRespAllLen()).append(";cache is enough,continue to get response!")
                                  .toString());
            }
            // The buffer stays in write mode and the status stays RESPHEAD, so the next read
            // appends and comes back to this branch.
            return;
          } else {
            bb.flip();
            status = STATUS_RESPSEND;
            setKeyIntOpsAfterResp(bb,(respDataOk?HttpProxyFilter.BODY_POS_ALL:HttpProxyFilter.BODY_POS_HEAD));
          }
        }
      }
    } else if (status == STATUS_RESPSEND) {
      if (respHead.isChunked()) {
        if (chunkScan.scanChunkData(bb, 0, bb.position() - 1)) {
          //scan over
          setKeyIntOpsAfterResp(bb,(chunkScan.isRespDataOk()?HttpProxyFilter.BODY_POS_TAIL:HttpProxyFilter.BODY_POS_MID));
        }
      } else {
        // Each later read is counted only by len, because the buffer was handed over and refilled
        // after the previous handoff.
        fetchRespContenLen += len;
        checkRespData();
        bb.flip();
        setKeyIntOpsAfterResp(bb,(respDataOk?HttpProxyFilter.BODY_POS_TAIL:HttpProxyFilter.BODY_POS_MID));
      }
    } else {
      throw new RuntimeException(new StringBuilder("unsupported status:").append(status).toString());
    }
  }

  /**
   * Returns bytes read, 0 or -1. An SSL channel that is shut down counts as end of stream, unless
   * decrypted bytes are still cached; those are returned first so the final data is not lost.
   */
  private int readDataFromChannel(ByteBuffer bb) throws IOException{
    int len = 0;
    if (!(selectableChnl instanceof SSLSocketChannel)) {
      len = getSktChnl().read(bb);
    }else{
      SSLSocketChannel sslSktChnl=(SSLSocketChannel)selectableChnl;
      if (!sslSktChnl.isShutdown()) {
        len = sslSktChnl.read(bb);
      }
      else{
        len = -1;
      }
      //关闭连接的情况下,把已解密的缓存数据读出来
      if (len == -1 && sslSktChnl.decrypted() > 0) {
        len = sslSktChnl.readFromCache(bb);
      }
    }
    return len;
  }

  /**
   * Selector read handler. It finishes the SSL handshake first, then reads response data into the
   * peer's respBb in RESPHEAD or RESPSEND. In WAIT or REQUEST it only checks for a close or stray
   * data, and any other status throws.
   */
  public void readData() {
    if (doSslHandShake(SelectionKey.OP_READ)) {
      return;
    }
    //bb读取响应数据,head or body
    ByteBuffer bb = null;
    int currStatus;
    synchronized (this) {
      currStatus = status;
    }
    // The first readable event after the request was sent moves the channel into head parsing.
    if (currStatus == STATUS_WAITRESP) {
      status = STATUS_RESPHEAD;
      currStatus = STATUS_RESPHEAD;
    }
    if (currStatus == STATUS_RESPSEND || currStatus == STATUS_RESPHEAD) {
      String msg = null;
      // A response cannot be read without the peer's buffer, so a missing or closed peer closes
      // this channel.
      if (peer == null) {
        msg = "peer is null";
      }else if (peer.isClosed()) {
        msg = "peer is closed";
      }
      else{
        bb = peer.respBb.getByteBuffer();
      }
      if (msg != null) {
        AbstractLogger logger = server.getLogger();
        if (logger != null) {
          logger.warn(new StringBuilder("HttpProxyedChannel.readData:").append(msg).toString());
        }
        close(msg);
        return;
      }
      if (currStatus == STATUS_RESPSEND && respHead.isChunked()) {
        chunkScan.afteMoveChunk(bb);
      }
    }else{
      if (currStatus == STATUS_WAIT || currStatus == STATUS_REQUEST ) {
        checkChannelClose();
        return;
      }else{
        throw new RuntimeException(new StringBuilder("unsuported status:").append(status).append(" at here!").toString());
      }
    }
    if (bb == null) {
      throw new NullPointerException("bb");
    }
    SocketChannel sc = getSktChnl();
    AbstractLogger logger = server.getLogger();
    int len = 0;
    try {
      //响应头未解析完时，在buffer尾部预留64字节
      if (!respHead.isParseHeadOk()) {
        bb.limit(bb.capacity() - 64);
      }
      len = readDataFromChannel(bb);
    }
    catch (IOException e) {
      if (logger != null) {
        logger.error(
            new StringBuilder("read data from HpptProxyedChnl[").append(hashCode()).append("] socket[").append(getSocketString()).append(
                "] error").toString(), e);
      }
      close(new StringBuilder("read data from HpptProxyedChnl[").append(hashCode()).append("] error:").append(e.toString()).
                toString());
      return;
    }
    if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
      logger.debug(new StringBuilder("read data:").append(len).append(";channel:").append(sc).toString());
    }
    // A read of 0 bytes changes nothing and leaves the read interest as it is.
    if (len > 0) {
      afterReadData(bb, len);
    }
    else if (len == -1) {
      if (logger != null) {
        logger.warn(new StringBuilder("recv over sign,HttpProxyedChannel:").append(this).toString());
      }
      close("socket peer close");
    }
  }

  //根据过滤器判断是否需要head-resp模式下的HttpRespInfo数据
  private boolean needHttpRespInfo() {
    //获取http服务器
    HttpProxy hp = (HttpProxy) getServer();
    //获取服务器上配置的过滤器列表
    List<HttpProxyFilter> httpFilterList = hp.getHttpProxyFilterList();
    //确认有配置过滤器
    if (httpFilterList.size() > 0) {
      //获取请求数据
      HttpReqInfo reqInfo = peer.reqHead.getReqInfo();
      //依次遍历过滤器
      for (int i = 0; i < httpFilterList.size(); i++) {
        //取出过滤器
        HttpProxyFilter httpFilter = httpFilterList.get(i);
        //过滤器内判断该请求是否需要被过滤
        if (httpFilter.needFilter(hp, reqInfo)) {
          //判断 body-resp 和 body-req-resp
          HttpPxyFilterDoMode bodyMode = httpFilter.doBodyMode();
          if (bodyMode == HttpPxyFilterDoMode.MODE_BODY_RESP || bodyMode == HttpPxyFilterDoMode.MODE_BODY_REQ_RESP) {
            return true;
          }
          //判断 head-resp 和 head-req-resp
          HttpPxyFilterDoMode headMode = httpFilter.doHeadMode();
          if ( headMode == HttpPxyFilterDoMode.MODE_HEAD_RESP ||  headMode == HttpPxyFilterDoMode.MODE_HEAD_REQ_RESP) {
            return true;
          }
        }
      }
      return false;
    }
    return false;
  }

  //读取服务端响应后，需要修改peer的读取状态
  private void setKeyIntOpsAfterResp(ByteBuffer bb, int bodyPos) {
    // Captured before reset(false) can drop the link, so the notify at the end still reaches this
    // client channel.
    HttpProxyChannel peerChnl = peer;
    if (bodyPos == HttpProxyFilter.BODY_POS_HEAD || bodyPos == HttpProxyFilter.BODY_POS_ALL) {
      //获取根据过滤器需要的header
      if (needHttpRespInfo()) {
        //取出HttpResponseHead中封装好的响应信息
        peerChnl.respInfo = respHead.newHttpRespInfo();
      }
    }
    logHttpRespContent(bb, bodyPos);
    if (respHead.isChunked()) {
      AbstractLogger logger = server.getLogger();
      if (logger != null) {
        logger.debug(new StringBuilder("ChunkInfo:").append(chunkScan).toString());
      }
    }
    peerChnl.respBb = peer.respBb;
    // Only one flag applies: respDataOk for Content-Length bodies and chunkScan for chunked ones.
    if (!respDataOk && !chunkScan.isRespDataOk()) {
      //当peer写完数据后再设为READ
      selKey.interestOps(0);
    } else {
      accessLog.endResponse(this);
      // Reading is enabled again while idle so that checkChannelClose can notice a backend close
      // or unexpected bytes.
      selKey.interestOps(SelectionKey.OP_READ);
      //给waitchnl读取数据
      peerChnl.respDataOk = true;
      peerChnl.respStatus = respHead.getStatus();
      status = STATUS_WAIT;
      // With keep-alive the channel stays bound to the peer here; releasing it is left to a later
      // reset.
      if (!respHead.isKeepAlive()) {
        reset(false);
      }
    }
    writeTunnelChnlNotify(peerChnl);
  }

  protected void writeTunnelChnlNotify(HttpProxyChannel peerChnl) {
    // Adds write interest on the client channel so it sends the response bytes now in respBb.
    peerChnl.interestOps(SelectionKey.OP_WRITE, true);
  }

  /**
   * Read interest is set on the peer only when readDecryptedData returns false, so the peer can
   * read more of the request into reqBb.
   */
  protected void readTunnelChnlNotify(){
    if (!peer.readDecryptedData()) {
      peer.interestOps(SelectionKey.OP_READ, true);
    }
  }

  //https功能，需要进行ssl握手
  protected boolean doSslHandShake(int op){
    if (selectableChnl instanceof SSLSocketChannel) {
      SSLSocketChannel sslSc = (SSLSocketChannel) selectableChnl;
      //ssl握手还没结束
      if (!sslSc.finished()) {
        AbstractLogger logger = server.getLogger();
        if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
          logger.info(
            new StringBuilder("ssl_handshake progress with client[currOp:").append(op).append("]:").append(getSocketString()).toString());
        }
        int nextOp = 0;
        try {
          int readyOp = selKey.readyOps();
          nextOp = sslSc.handshake(readyOp);
          if (sslSc.finished()) {
            if (logger != null) {
              logger.info(
                new StringBuilder("ssl_handshake ok with client[lastOp:").append(op).append("]:").append(getSocketString()).toString());
            }
            selKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
            // In this nested call the handshake is already finished, so writeData goes straight on
            // to sending the request.
            writeData();
          }
          else {
            if (logger != null) {
              logger.debug(
                new StringBuilder("ssl_handshake progress with client[currOp:").append(op).append(";nextOp:").append(nextOp).append("]:").
                                append(getSocketString()).toString());
            }
            selKey.interestOps(SelectionKey.OP_READ|nextOp);

          }
          return true;
        }
        catch (IOException e) {
          // An I/O failure during the handshake is wrapped in an unchecked exception for the
          // caller.
          throw new RuntimeException("doSslHandShake error", e);
        }
      }
    }
    return false;
  }

  /**
   * Writes the peer's reqBb to the backend; the first write moves WAIT to REQUEST and starts the
   * request log. When the buffer is drained it either, with the full request sent, waits for the
   * response in WAITRESP, or clears the buffer, stops its own interest and lets the peer read more
   * request data.
   */
  public void writeData() throws IOException {
    if (doSslHandShake(SelectionKey.OP_WRITE)) {
      return;
    }
    ByteBuffer reqBb = null;
    String msg = null;
    synchronized (this) {
      if (peer == null) {
        msg = "peer is null";
      }else if (peer.isClosed()) {
        msg = "peer is closed";
      }
      else{
        reqBb = peer.reqBb.getByteBuffer();
      }
    }
    AbstractLogger logger = server.getLogger();
    if (msg != null) {
      if (logger != null) {
        logger.warn(new StringBuilder("HttpProxyedChannel.writeData:").append(msg).toString());
      }
      close(msg);
      return;
    }
    if (status != STATUS_WAIT && status != STATUS_REQUEST) {
      throw new RuntimeException(new StringBuilder("unsuported status:").append(status).append(" at here!").toString());
    }
    if (reqBb == null) {
      throw new NullPointerException("reqBb");
    }
    if (reqBb.hasRemaining()) {
      int len = 0;
      SocketChannel sc = getSktChnl();
      try {
        len = sc.write(reqBb);
        // closeImpl compares this running total with the request size to decide whether a retry is
        // possible.
        reqWriteLen += len;
      }
      catch (IOException e) {
        if (logger != null) {
          logger.error("write data error", e);
        }
        close(new StringBuilder("write data error:").append(e.toString()).toString());
        return;
      }
      if (status == STATUS_WAIT) {
        status = STATUS_REQUEST;
        accessLog.startRequest(this);
      } else if (status == STATUS_REQUEST) {
        accessLog.IncRequestTransCnt(this);
      }
      if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
        logger.debug(new StringBuilder("write data:").append(len).append(";channel:").append(selectableChnl).toString());
      }
    } else if (selectableChnl instanceof SSLSocketChannel) {
      SSLSocketChannel sslSktChnl = (SSLSocketChannel) selectableChnl;
      if (sslSktChnl.encrypted() > 0) {
        sslSktChnl.flush();
      }
    }
    if (reqBb.remaining() == 0) {
      if (peer.reqDataOk) {
        //还有已加密但未写出的数据，等待下次OP_WRITE
        if (selectableChnl instanceof SSLSocketChannel) {
          SSLSocketChannel sslSktChnl = (SSLSocketChannel) selectableChnl;
          if (sslSktChnl.encrypted() > 0) {
            return;
          }
        }
        //指定keep session对应的Node
        if ("keepCookie".equals((node.getProxyedServer())
                                    .getKeepSessMode())) {
          if (peer.reqHead.getKeepSessCookie() == null) {
            //在首个请求返回的response的cookie中加入node信息
            respHead.setKeepSessCookieIdx(node.getIndexInServer());
          }
        }
        accessLog.endRequest(this);
        status = STATUS_WAITRESP;
        selKey.interestOps(SelectionKey.OP_READ);
      } else {
        // Cleared so the peer refills the buffer from the start, while interest 0 keeps this
        // channel quiet until then.
        reqBb.clear();
        selKey.interestOps(0);
        readTunnelChnlNotify();
      }
    }

  }

  private String getStatusDesc() {
    if (status == STATUS_WAIT) {
      return "wait";
    } else if (status == STATUS_REQUEST) {
      return "request";
    } else if (status == STATUS_WAITRESP) {
      return "waitResp";
    } else if (status == STATUS_RESPHEAD) {
      return "respHead";
    } else if (status == STATUS_RESPSEND) {
      return "respSend";
    }
    // Unknown values are shown as their number.
    return String.valueOf(status);
  }

  public void toString(StringBuffer sbf) {
    super.toString(sbf);
    sbf.append(";pool:").append(pool != null ? pool.hashCode() : "null");
    sbf.append(";doReqCnt:").append(doReqCnt.intValue()).append(";status:").append(getStatusDesc());
    sbf.append(";poolStatus:");
    if (poolStatus == PS_POOL_NO) {
      sbf.append("no");
    }else if (poolStatus==PS_POOL_IDEL) {
      sbf.append("idel");
    }
    else if (poolStatus == PS_POOL_USE) {
      sbf.append("use");
    }
    else {
      sbf.append(poolStatus);
    }
    sbf.append(";respDataOk:").append(respDataOk).append(";fetchRespContenLen:").append(fetchRespContenLen).append(
        ";reqWriteLen:").append(reqWriteLen).append(";respReadLen:").append(respReadLen);
    sbf.append("\r\nRespHead:");
    respHead.toString(sbf);
    sbf.append("\r\nChunkScan:");
    chunkScan.toString(sbf);
    sbf.append("\r\nPeer:");
    HttpProxyChannel peerTmp = peer;
    if (peerTmp == null) {
      sbf.append("null");
    }
    else {
      sbf.append(peerTmp.getSocketString());
    }
  }

  public void setPool(NIOChannelPool pool) {
    // Attaching to a pool always marks the channel as in use.
    poolStatus = PS_POOL_USE;
    this.pool = pool;
  }

  public int getPoolStatus() {
    return poolStatus;
  }

  public void setPoolStatus(int poolStatus) {
    this.poolStatus = poolStatus;
  }

  /**
   * No-op: this class sets interest ops directly on selKey in readData, writeData and the
   * handshake.
   */
  @Override
  public void selKeyInterestOps() {
  }

  public void setPeer(NIOTcpChannel peer) {
    // The cast means any peer that is not an HttpProxyChannel fails here.
    setPeer((HttpProxyChannel) peer);
  }

  /**
   * The old peer's back-link is cleared before the new two-way link is made; passing null only
   * detaches.
   */
  public void setPeer(HttpProxyChannel peer) {
    HttpProxyChannel oldPeer=this.peer;
    if (oldPeer != null) {
      oldPeer.peer=null;
    }
    this.peer = peer;
    if (peer != null) {
      peer.peer = this;
    }
  }

  public HttpProxyChannel getPeer() {
    return peer;
  }

  public HttpResponseHead getRespHead() {
    return respHead;
  }

  public int getRespReadLen() {
    return respReadLen;
  }

  public int getReqWriteLen() {
    return reqWriteLen;
  }

  public int getRetryInstCnt() {
    return retryInstCnt;
  }

  public void setRetryInstCnt(int retryInstCnt) {
    this.retryInstCnt = retryInstCnt;
  }

  public ClusterNode getNode() {
    return node;
  }
}
