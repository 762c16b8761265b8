/*
 * Streams an HTTP response body through two pooled byte buffers: one holds the header or
 * chunk-size line, the other holds body bytes. The selector thread writes them to the client
 * without blocking. The request-handling thread fills the buffers through NIOOutputStream.
 * notifyDataToRaw then flags the key for writing and, for intermediate flushes, blocks on the
 * bodyStream monitor until writeDataToNIO on the selector side has drained both buffers and
 * notified it. A body that still fits in one buffer at finish is sent with a known length;
 * otherwise it goes out chunked, one chunk per flush. After a final write that nobody waits on,
 * closeChkKeepAlive either rearms the connection or closes it.
 */
package com.syvalor.http.service;

import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class NIOHttpResponse extends AbstractHttpResponse {
	/**
	 * Body bytes for the current chunk or the whole body, borrowed from the server's buffer cache;
	 * the write methods keep room at its end for chunk trailer bytes.
	 */
	private ByteBuffer respBb;
	/**
	 * Header and chunk-size bytes, borrowed lazily on the first header write and sent ahead of
	 * respBb in one gathering write.
	 */
	private ByteBuffer headerBb;
	NIOEndPoint endPoint;
	private SocketChannel client;
	/**
	 * Checked by the waiting writer after it wakes; true turns a completed wait into an
	 * IOException.
	 */
	boolean asynchronizedWriteError = false;

	/**
	 * Uses the same monitor that writeDataToNIO and the waiting writer hold, so a state change
	 * cannot slip between the check and the wait in notifyDataToRaw.
	 */
	private void setWaitState(int x) {
		synchronized (bodyStream) {
		this.waitState = x;
		}
	}

	protected NIOHttpResponse(NIOEndPoint endPoint) {
		super();
		this.endPoint = endPoint;
		client = (SocketChannel) endPoint.key.channel();
		this.server = endPoint.selectMgr.server;

	}

	/**
	 * The writer sets NONE or NEED before requesting a write; the selector side moves NEED to
	 * NOTIFY once the buffers drain.
	 */
	public static final int WAIT_NONE = 0;
	public static final int WAIT_NEED = 1;
	public static final int WAIT_NOTIFY = 2;
	protected int waitState = WAIT_NONE;

	public class NIOOutputStream extends BodyOutputStream {
		/**
		 * Runs on the selector side when the key is writable; one write may send only part of the
		 * data, in which case the buffer positions are kept and the next writable event continues
		 * from there.
		 */
		public void writeDataToNIO() throws IOException {
			// 发送数据给客户端
			if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
				server.logger.debug("actually start to write response to client(" + client + ")");
			boolean sendBufferOk = false;
			if (headerBb != null) {
				respWriteLen += client.write(new ByteBuffer[] { headerBb, respBb });
				// Buffers are cleared only once both are fully sent, so the writer can refill them
				// from position zero.
				if (headerBb.remaining() + respBb.remaining() <= 0) {
					// data send to client over
					headerBb.clear();
					respBb.clear();
					sendBufferOk = true;
				}
			} else {
				respWriteLen += client.write(respBb);
				if (respBb.remaining() <= 0) {
					respBb.clear();
					sendBufferOk = true;
				}
			}

			if (sendBufferOk) {
				// 关闭本次写操作标志
				boolean dataOver = false;
				synchronized (bodyStream) {
					// Zero interest ops stop further writable events until the writer requests the
					// next write.
					endPoint.key.interestOps(0);
					// NEED means a writer is blocked in notifyDataToRaw and is released; NONE
					// means the last flush did not wait, so the response is complete.
					if (waitState == WAIT_NEED) {
						waitState = WAIT_NOTIFY;
						bodyStream.notify();
					} else if (waitState == WAIT_NONE) {
						dataOver = true;
					}
				}

				if (dataOver) {
					if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
						server.logger.debug("actually write all response to client over & close NIOHttpResponse;client:(" + client + ")");
					closeChkKeepAlive();
				} else {
					if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
						server.logger.debug("actually write buffer response to client ok & need to write next time;client(" + client + ")");
				}
			}
		}

		/**
		 * With wait true it blocks up to syncIoWaitTimeout ms for the buffers to drain; otherwise
		 * it returns at once and writeDataToNIO finishes the response.
		 */
		private void notifyDataToRaw(boolean wait) throws IOException {
			if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
				server.logger.debug("notify to write data " + (wait ? "synchronized" : "asynchronized") + ";client(" + client + ")");
			HttpWorkContext workContext = (HttpWorkContext) endPoint.key.attachment();
			workContext.setState(HttpWorkContext.IOSTATE_WRITE);
			// The state is set before the write is requested, so the selector side cannot finish
			// first and find a stale state.
			if (wait)
				setWaitState(WAIT_NEED);
			else
				setWaitState(WAIT_NONE);
			// 打开写标志
			endPoint.requestWriteData();

			if (wait) {
				// 同步等待状态
				synchronized (bodyStream) {
					try {
						// If the selector already drained the buffers before this thread took the
						// monitor, the state is NOTIFY and the wait is skipped, so the
						// notification is not missed.
						if (waitState == WAIT_NEED) {
							// 等待状态没有被通知；需要主动等待
							bodyStream.wait(((NIOHttpServer) server).syncIoWaitTimeout);
						} else if (waitState == WAIT_NOTIFY) {
							// 等待状态已经被通知；需要处理异常情况
							if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
								server.logger.debug("need to wait,but already wait_notify!");
						} else
							// 非法状态
							if (server.logger != null)
								server.logger.warn("unexpected waitState:" + waitState + ";may be error!");
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				// A wait that ends with the state still NEED was never notified, so it counts as a
				// timeout.
				synchronized (bodyStream) {
					if (waitState == WAIT_NEED)// 表示是超时返回
						throw new IOException("write data to client timeout!");
				}
				// 退出等待后，检查数据是否全部写完
				if (asynchronizedWriteError)
					throw new IOException("asynchronized write data to client error");
				if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
					server.logger.debug("synchronized write data to client completely;client(" + client + ")");
			}
		}

		/**
		 * Sends the buffered body as one chunk: the size line goes into headerBb after any unsent
		 * response headers, and the chunk end is appended to respBb. For example, 4096 buffered
		 * bytes give the size line "1000" plus a line end. With overflag the terminator is added
		 * and the call does not wait; otherwise it blocks until the chunk is sent.
		 */
		protected void flushCache(boolean overflag) throws IOException {
			if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
				server.logger.debug("flush cache to client(" + client + ")");
			if (!alreadyToClient) {
				// 发送HTTP响应头到客户端。
				generateResponseHeader(-1);
			} else {
				// Headers already went out, so headerBb is reused empty for just the size line.
				headerBb.clear();
			}
			int size = respBb.position();
			// 填充chunked编码长度
			byte[] chunkHeader = (Integer.toHexString(size) + "\r\n").getBytes("US-ASCII");
			headerBb.put(chunkHeader);
			headerBb.flip();
			// 填充chunked结束符
			respBb.put(ENDCHUNK);

			// With size 0 the size line already declares an empty chunk, so the terminator is
			// added only after a non-empty last chunk.
			if (overflag && size > 0) {
				// 设置HTTP的chunked编码块结束。
				byte[] byteArr = { 0x30, 0x0d, 0x0a, 0x0d, 0x0a };
				respBb.put(byteArr);
			}
			respBb.flip();
			// 从respBb向client写数据
			notifyDataToRaw(!overflag);
			if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
				server.logger.debug("flush cache to client completely;client(" + client + ")");
		}

		/**
		 * Sends the buffered bytes plus b[off, off+len) as one chunk whose size covers both, even
		 * when they exceed the buffer, by refilling respBb and waiting for each bufferful to be
		 * sent.
		 */
		protected void flushCacheWithAppend(byte[] b, int off, int len) throws IOException {
			if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
				server.logger.debug("flush chacheWithAppend to client(" + client + ")");
			if (!alreadyToClient) {
				// 发送HTTP响应头到客户端。
				generateResponseHeader(-1);
			} else {
				headerBb.clear();
			}
			int size = len + respBb.position();
			// 填充chunked编码长度
			byte[] chunkHeader = (Integer.toHexString(size) + "\r\n").getBytes("US-ASCII");
			headerBb.put(chunkHeader);

			boolean dataOver = false;
			// Each pass copies as much of b as fits, adds the chunk end once two bytes are free,
			// and blocks until the buffers are sent and cleared; after the first pass headerBb
			// flips to empty, so only body bytes follow.
			while (!dataOver) {
				// 从B填充
				if (len > 0) {
					int sizeTmp = respBb.remaining();
					sizeTmp = sizeTmp >= len ? len : sizeTmp;
					respBb.put(b, off, sizeTmp);
					len -= sizeTmp;
					off += sizeTmp;
				}
				// 填充chunked结束符
				if (respBb.remaining() >= 2) {
					respBb.put(ENDCHUNK);
					dataOver = true;
				}
				headerBb.flip();
				respBb.flip();
				notifyDataToRaw(true);
			}
			if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
				server.logger.debug("flush chacheWithAppend to client completely;client(" + client + ")");

		}

		/**
		 * Keeping more than seven bytes free lets a later flushCache append the chunk end and the
		 * five-byte terminator without overflowing.
		 */
		@Override
		public void write(int b) throws IOException {
			// 检查缓存空间是否剩余超过7字节，否则从缓存写入数据到CLIENT,并重置ByteBuffer.
			if (respBb.remaining() <= 7) {
				flushCache(false);
			}
			respBb.put((byte) b);

		}

		public void write(byte b[], int off, int len) throws IOException {
			// Data that would cut into the seven-byte reserve goes out at once as a chunk together
			// with the buffered bytes.
			if (respBb.remaining() - 7 < len) {
				flushCacheWithAppend(b, off, len);
			} else {
				respBb.put(b, off, len);
			}
		}

		/**
		 * Buffered body may be dropped only before anything was sent.
		 */
		@Override
		public void clearBuffer() {
			if (alreadyToClient)
				throw new RuntimeException("message already to client!");
			respBb.clear();
		}

		@Override
		protected void putMsgToHeader(String msg) {
			// Borrowed under the same pool index 2 that closeByteBuffer returns it to.
			if (headerBb == null)
				headerBb = ((NIOHttpServer) server).bufferCache.getByteBuffer(2);
			try {
				headerBb.put(msg.getBytes("ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void flush() throws IOException {
			if (respBb.position() > 0)
				flushCache(false);
		}

		/**
		 * If chunks were already sent, the rest goes out as the last chunk; otherwise the whole
		 * body is still in respBb, so the header carries its length and both buffers go out in one
		 * non-waiting write.
		 */
		@Override
		public void finish() throws IOException {
			if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
				server.logger.debug("response message to client finish;client(" + client + ")");
			if (alreadyToClient) {
				flushCache(true);
			} else {
				generateResponseHeader(respBb.position());
				headerBb.flip();
				respBb.flip();
				notifyDataToRaw(false);
			}

		}

	}

	@Override
	protected BodyOutputStream newResponseBody() {
		// Borrowed under pool index 1, the index closeByteBuffer returns it to.
		respBb = ((NIOHttpServer) server).bufferCache.getByteBuffer(1);
		bodyStream = this.new NIOOutputStream();
		return bodyStream;
	}

	@Override
	protected boolean isSocketClosed() {
		return (client == null || !client.isOpen());
	}

	/**
	 * 重置ByteBuffer
	 */
	private void closeByteBuffer() {
		if (this.respBb != null) {
			((NIOHttpServer) server).bufferCache.backByteBuffer(respBb, 1);
			respBb = null;
		}
		if (this.headerBb != null) {
			((NIOHttpServer) server).bufferCache.backByteBuffer(headerBb, 2);
			headerBb = null;
		}
	}

	/**
	 * Runs after the last bytes reach the client. With keep-alive and a valid key it returns the
	 * buffers, installs a fresh request, clears the response, resets lastIoTime so idle checks
	 * count from now, and switches the key back to reads; otherwise the work context is closed.
	 */
	public synchronized void closeChkKeepAlive() {
		HttpWorkContext workContext = (HttpWorkContext) endPoint.key.attachment();
		// HTTP流程结束
		server.printAccessInfo(workContext.request, this);
		if (workContext.stopThread != null)
			workContext.stopThread.start();
		if (workContext.request.keepAlive) {
			if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
				server.logger.debug("close NIOHttpResponse resource,but keep socket!");
			closeByteBuffer();
			if (endPoint.key.isValid()) {
				// 设置保持期
				// 更新最后访问时间
				workContext.setState(HttpWorkContext.IOSTATE_KEEPALIVE_READ);
				if (!(workContext.request instanceof NIOHttpRequest)) {
					throw new RuntimeException("expected class NIOHttpRequest,but it's " + workContext.request.getClass().getName());
				}
				// 清空workContext
				workContext.request = ((NIOHttpServer) server).newHttpRequest(endPoint);
				workContext.response = null;
				workContext.lastIoTime = System.currentTimeMillis();
				endPoint.key.interestOps(SelectionKey.OP_READ);

			} else {
				if (server.logger != null)
					server.logger.warn("keepAlive mode but channel is invalid!");
				workContext.close();
			}
		} else {
			if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
				server.logger.debug("close NIOHttpResponse resource!");
			workContext.close();
		}
	}

	/**
	 * Returns the buffers to the cache before the endpoint is closed.
	 */
	public synchronized void close() {
		if (server.logger != null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
			server.logger.debug("close NIOHttpResponse resource!");
		closeByteBuffer();
		endPoint.close(true);
	}

}
