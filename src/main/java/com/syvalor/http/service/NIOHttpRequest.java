/*
 * Reads an HTTP request from a non-blocking socket channel into a pooled ByteBuffer and hands it
 * to a worker thread. Each readDataFromNIO(boolean) call reads into bb and parses the headers
 * once. When header and body bytes reach allLen, the body is wrapped in a
 * ByteArrayServletInStream. If the buffer fills first, the worker instead gets a NIOInputStream
 * that pulls more body bytes on demand. That stream and readDataFromNIO() coordinate through
 * waitState under the bodyInputStream monitor. compactLen counts bytes already dropped from the
 * front of bb, so absolute offsets are compared against bb.position() + compactLen.
 */
package com.syvalor.http.service;

import com.syvalor.util.log.AbstractLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class NIOHttpRequest extends AbstractHttpRequest {
	/**
	 * Pooled buffer taken from bufferCache; null until the first read and again after
	 * closeByteBuffer().
	 */
	private ByteBuffer bb;
	
	protected NIOEndPoint endPoint;
	protected SocketChannel client;

	/**
	 * 解析消息体时,当multi-read时用以交流通讯已完成的字节数。
	 * 由于multi-read时是NIO复用线程循环不断的读,所以要有此变量标人读取的总数量
	 */
	private int compactLen = 0;

	// 0:无等待, 1:需要等待数据, 2:已通知
	protected int waitState = 0;

	/**
	 * Locks bodyInputStream, so that stream must already exist; the lock orders this write with
	 * the state checks in fetchMoreData() and readDataFromNIO().
	 */
	private void setWaitState(int waitState) {
		synchronized (bodyInputStream) {
			this.waitState = waitState;
		}
	}

	/**
	 * Clears the NIO-only counters before the base class resets its own state.
	 */
	void reset() {
		compactLen = 0;
		waitState = 0;

		super.reset();
	}

	protected Socket getRemoteSocket() {
		return client.socket();
	}

	public class NIOInputStream extends InputStream {
		private int pos = 0;

		/**
		 * Blocks the calling thread until more body bytes land in bb, or until the timeout passes.
		 */
		private void fetchMoreData() throws IOException {
			if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
				server.logger
						.info(new StringBuilder("need to synchronized read more data from client(").append(client)
								.append(")").toString());
			}

			// The state is set before the read is requested, so a read that finishes before the
			// wait turns it into 2 and the wait is skipped instead of missing the notify.
			setWaitState(1);//WAIT_NEED
			endPoint.requestReadData();

			synchronized (bodyInputStream) {
				try {
					if (waitState == 1) {//WAIT_NEED
						if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
							server.logger.debug(new StringBuilder(
									"bodyInputStream is waiting......!bb.position:").append(bb.position()).toString());
						}

						// Bounded by syncIoWaitTimeout; a timeout returns normally and is caught
						// by the position check below.
						bodyInputStream.wait(((NIOHttpServer) server).syncIoWaitTimeout);

						if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
							server.logger.debug(new StringBuilder(
									"bodyInputStream.wait return......!bb.position:").append(bb.position()).toString());
						}
					} else if (waitState == 2) {//WAIT_SIGNALED
						if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
							server.logger.debug("need to wait,but already wait_notify!");
						}
					} else {
						if (server.logger != null) {
							server.logger.warn(new StringBuilder("unexpected waitState:").append(waitState)
									.append(";may be error!").toString());
						}
					}
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				}
			}

			// checkBuffer() cleared bb before calling here, so position 0 means nothing arrived
			// (timeout or peer close).
			if (bb.position() == 0) {
				throw new IOException("can''t fetchMoreData!");
			}
		}

		public void readDataFromNIO() throws IOException {
			// Called while a worker may be waiting in fetchMoreData(); appends to bb after the
			// bytes already buffered.
			int len = client.read(bb);

			if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
				server.logger.info(new StringBuilder("readDataFromNIO:").append(len).append(" bytes!").toString());

			}

			if (len > 0) {
				synchronized (bodyInputStream) {
					// Drops read interest so no more read events fire until another
					// requestReadData().
					endPoint.key.interestOps ( 0 );
					if (waitState == 1) {//WAIT_NEED
						waitState = 2;
						bodyInputStream.notify();

						if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
							server.logger.debug("notify bodyInputStream.wait......!");
						}
					} else {
						if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
							server.logger
									.debug(new StringBuilder(
											"to notify bodyInputStream.wait,but state is not WAIT_NEED;it's ")
											.append(waitState).toString());
						}
					}
				}
			} else if (len == 0) {
				if (server.logger != null) {
					server.logger.warn("readDataFromNIO:0 byte!");
				}
			} else {

				synchronized (bodyInputStream) {
					endPoint.key.interestOps ( 0 );
					if (waitState == 1) {//WAIT_NEED
						waitState = 2;
						bodyInputStream.notify();
					}
				}

				// The waiting worker is woken before the throw, so it fails at once on the empty
				// buffer instead of sleeping for the whole timeout.
				throw new EOFException();
			}
		}

		/**
		 * 检测ByteBuffer读缓存中是否有数据可读
		 * @return 返回是否读到数据
		 * @throws IOException
		 */
		private boolean checkBuffer() throws IOException {
			// Once every buffered byte is consumed, the buffer is folded into compactLen and
			// cleared. Example: allLen 10000, compactLen 0, 4096 bytes read; compactLen becomes
			// 4096 < 10000, so more data is fetched. When compactLen reaches allLen, the stream
			// reports end (-1).
			if (pos >= bb.position()) {
				compactLen += bb.position();
				bb.clear();
				pos = 0;

				if (compactLen < allLen) {
					fetchMoreData();
				} else {
					return false;
				}
			}

			return true;
		}

		/**
		 * 从输入流中读取下一个字节
		 */
		public int read() throws IOException {
			if (!checkBuffer())
				return -1;

			// Masking maps the signed byte to 0–255 so it is never confused with -1.
			return 0xff & bb.array()[pos++];
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (!checkBuffer())
				return -1;

			// Returns at most the bytes currently buffered, which may be fewer than len.
			int canReadLen = bb.position() - pos;
			byte[] bytes = bb.array();

			int actualLen = (canReadLen >= len) ? len : canReadLen;
			for (int i = 0; i < actualLen; i++) {
				b[off + i] = bytes[pos + i];
			}

			pos += actualLen;

			return actualLen;
		}
	}

	public class ByteArrayServletInStream extends InputStream {
		private byte[] buf;
		protected int pos, count;

		ByteArrayServletInStream(byte[] buf, int offset, int length) {
			this.buf = buf;
			pos = offset;
			// count is clipped to buf.length so a length past the array end cannot read beyond it.
			count = (offset + length) < buf.length ? (offset + length) : buf.length;
		}

		public int read() throws IOException {
			return (pos < count) ? (buf[pos++] & 0xff) : -1;
		}

		public int read(byte b[], int off, int len) {
			if (b == null) {
				throw new NullPointerException();
			} else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length)
					|| ((off + len) < 0)) {
				throw new IndexOutOfBoundsException();
			} else if (pos >= count) {
				return -1;
			}
			// A short tail returns only the remaining bytes; len 0 returns 0 rather than -1.
			if (pos + len > count) {
				len = count - pos;
			}
			if (len <= 0) {
				return 0;
			}

			System.arraycopy(buf, pos, b, off, len);

			pos += len;

			return len;
		}

		public long skip(long n) {
			// Clamps to the bytes left; a negative n leaves pos unchanged and returns 0.
			if (pos + n > count) {
				n = count - pos;
			}
			if (n < 0) {
				return 0;
			}

			pos += (int) n;

			return n;
		}

		public int available() {
			return count - pos;
		}
	}

	private NIOHttpRequest() {
	}

	protected NIOHttpRequest(NIOEndPoint endPoint) {
		this.endPoint = endPoint;
		this.client = (SocketChannel) endPoint.key.channel();
		this.server = endPoint.selectMgr.server;

		this.reqStartTime = System.currentTimeMillis();
	}

	/**
	 * The copy shares endPoint, client and server but gets no buffer, counters or start time.
	 */
	public NIOHttpRequest cloneSelf() {
		NIOHttpRequest nioReq = new NIOHttpRequest();
		nioReq.endPoint = endPoint;
		nioReq.client = client;
		nioReq.server = server;
		return nioReq;
	}

	/**
	 * Scans from headLen for CRLF, stopping one byte short of position so bytes[i + 1] stays in
	 * range. Example: for "GET / HTTP/1.1\r\n", the CRLF is found at index 14 and headLen becomes
	 * 16.
	 */
	protected String readLine() {
		byte[] bytes = bb.array();

		int index = -1;
		int preParsePos = headLen;

		for (int i = preParsePos; i < (bb.position() - 1); i++) {
			if ((bytes[i] == '\r') && (bytes[i + 1] == '\n')) {
				index = i;
				headLen = (i + 2);
				break;
			}
		}
		if (index != -1) {
			String line = new String(bytes, preParsePos, index - preParsePos);

			// The empty line ends the headers: header bytes are compacted away and added to
			// compactLen, and headLen restarts at 0.
			if (line.length() == 0) {// read over
				bb.limit(bb.position());
				bb.position(headLen);
				bb.compact();
				bb.limit(bb.capacity());
				compactLen += headLen;

				headLen = 0;
			}

			return line;
		}

		// No full line yet: the consumed lines are dropped and the partial line is moved to the
		// front, so the next read appends to it; null tells the caller to wait for more data.
		bb.limit(bb.position());
		bb.position(headLen);
		bb.compact();
		bb.limit(bb.capacity());
		compactLen += headLen;

		headLen = 0;

		return null;
	}

	/**
	 * Runs the request on the thread pool, using the work context attached to the selection key; a
	 * stopped server closes the connection instead.
	 */
	private void handleRequest() {
		if (!server.stop) {
			if (server instanceof NIOHttpServer) {
				NIOHttpServer nioServer = (NIOHttpServer) server;
				AbstractHttpResponse response = nioServer.newHttpResponse(endPoint);

				HttpWorkContext workContext = (HttpWorkContext) endPoint.key.attachment();

				workContext.setResponse(response);
				workContext.setDoing(true);
				workContext.setState(HttpWorkContext.IOSTATE_DOREQ_READ);

				HttpWorker worker = server.newHttpWorker(workContext);
				server.threadPool.run(worker);
			}
		} else {
			if (server.logger != null) {
				server.logger.warn(new StringBuilder(String.valueOf(server.serverName)).append(" is stop!close request!client:")
						.append(client).toString());
			}

			close();
		}
	}

	private void messageComplete() {
		if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
			String msg = new StringBuilder("read client request data complete;client(").append(client).append(")")
					.toString();
			server.logger.info(msg);
		}

		byte[] bytes = bb.array();

		if (method.equals("POST")) {
			// headLen and compactLen are absolute, so their difference is the body's start index
			// inside bb.
			bodyInputStream = new ByteArrayServletInStream(bytes, headLen - compactLen, contentLen);
		} else {
			// A POST body is read from bb by the worker, so bb goes back to the pool only in
			// finish().
			closeByteBuffer();
		}

		handleRequest();
	}

	/**
	 * The buffer filled before the message was complete, so the worker reads the rest through
	 * NIOInputStream.
	 */
	private void cacheFull() throws IOException {
		if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
			String msg = new StringBuilder("read client request data,but cache is full!client(").append(client)
					.append(")").toString();
			server.logger.info(msg);
		}

		bodyInputStream = new NIOInputStream();
		handleRequest();
	}

	/**
	 * Turns headLen and allLen into absolute stream offsets by adding the bytes already compacted
	 * away.
	 */
	public void parseHttpHeader() throws IOException {
		super.parseHttpHeader();

		if (parseHeaderOk) {
			headLen += compactLen;
			allLen += compactLen;
		}
	}

	/**
	 * 记录从NIO读任务,连续读到数据为0字节的次数,当次数为3及以上时,抛出异常.
	 */
	private int allTimesZeroCnt = 0;

	/**
	 * 
	 * @param keepAliveRead
	 *            true:keep-alive连接时再次读数据需要:1,重置开始接收请求时间,
	 *            2,返回false表示对端关闭.
	 * @return false表示对端已关闭
	 * @throws IOException
	 */
	public boolean readDataFromNIO(boolean keepAliveRead) throws IOException {
		if (keepAliveRead) {
			reqStartTime = System.currentTimeMillis();
		}

		if (bb == null) {
			// The buffer is borrowed lazily, on the first read of this request.
			bb = ((NIOHttpServer) server).bufferCache.getByteBuffer(0);
		}

		int len = client.read(bb);
			if (len > 0) {
				allTimesZeroCnt = 0;
				
			if (!parseHeaderOk) {
				parseHttpHeader();// after this,often have some data in the
									// buffer

				if ((bb.position() + compactLen) == allLen) {// message is already
																// complete!
					messageComplete();
					// Read interest is dropped once the request is handed off, so the selector
					// stops delivering reads for this key.
					endPoint.key.interestOps(0);
				}
			} else {
				if ((bb.position() + compactLen) == allLen) {// message is already
																// complete!
					messageComplete();
					endPoint.key.interestOps(0);
				} else if (bb.remaining() == 0) {
					// Checked only after the headers are parsed; a full buffer during header
					// parsing just waits for the next read.
					cacheFull();
					endPoint.key.interestOps(0);
				}
			}
		} else if (len == 0) {
			// Counts consecutive zero-byte reads; any positive read resets it, and the third in a
			// row aborts.
			allTimesZeroCnt++;

			if (server.logger != null) {
				server.logger.warn(new StringBuilder("cliect read data 0 byte!;client(")
									.append(endPoint.key.channel())
									.append(")")
									.toString());
			}

			if (allTimesZeroCnt >= 3) {
				if (server.logger != null) {
					server.logger.error(new StringBuilder("cliect read data 0 byte all times!!;client(")
										.append(endPoint.key.channel())
										.append(")")
										.toString());
				}
	
				throw new RuntimeException(
						"read data 0 byte from nio all times,it's a jdk bug?");
			}
	} else {
			// On a keep-alive connection, end-of-stream while waiting for a new request is a
			// normal close (false); mid-request it is an error.
			if (keepAliveRead) {// 对端已关闭连接
				if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
					server.logger.info(new StringBuilder("cliect channel is closed by peer;client(")
										.append(endPoint.key.channel())
										.append(")")
										.toString());
				}

				return false;
			} else {
				throw new EOFException();
			}
		}

		return true;
	}

	/**
	 * Nulling the field after returning the buffer keeps close() and finish() from returning it
	 * twice.
	 */
	private void closeByteBuffer() {
		if (bb != null) {
			((NIOHttpServer) server).bufferCache.backByteBuffer(bb, 0);
			bb = null;
		}
	}

	/**
	 * Returns the buffer to the pool before closing the end point.
	 */
	public void close() {
		closeByteBuffer();

		endPoint.close(true);
	}

	public void finish() {
		closeByteBuffer();
	}

	protected String getClientString() {
		return String.valueOf(client);
	}
}
