/*
 * Holds one client connection's protocol state. It frames incoming bytes into request packets and
 * queues them until one asks for a return value. It then waits while a worker runs the batch and
 * sends back the single response. needDo, recvReqDataList and sendData are shared with the handler
 * and the worker thread, and writeData resets them once the response is fully written. Remote
 * objects returned to the client are registered in remoteObjMap by service id and are closed
 * together when the channel closes.
 */
package com.syvalor.dboperate.jdbc.server;

import com.syvalor.dboperate.jdbc.transfer.JdbcReqObj;
import com.syvalor.dboperate.jdbc.transfer.JdbcRespObj;
import com.syvalor.dboperate.jdbc.transfer.NetWorkRecvData;
import com.syvalor.dboperate.jdbc.transfer.NetWorkSendData;
import com.syvalor.dboperate.jdbc.transfer.RemoteObject;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.NIOServer;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NIOJdbcChannel extends NIOTcpChannel {

	protected ByteBuffer reqBuffer;

	protected ByteBuffer respBuffer;

	/**
	 * Complete requests of the current batch in arrival order; the worker reads them and the list
	 * is cleared after the response is sent.
	 */
	List<NetWorkRecvData> recvReqDataList = new ArrayList<NetWorkRecvData>();

	private NetWorkRecvData recvReqData;

	/**
	 * True from the moment a value-returning request completes a batch until its response is
	 * written.
	 */
	boolean needDo = false;

	/**
	 * Written on the worker thread through setSendData and read on the selector thread.
	 */
	volatile NetWorkSendData sendData;

	Map<String, RemoteObject> remoteObjMap = new ConcurrentHashMap<String, RemoteObject>();

	public NIOJdbcChannel(SelectionKey selKey, NIOServer server,
			NIOSelectorMgr selMgr) {
		super(selKey, server, selMgr, null);
	}

	public NIOJdbcChannel(SelectableChannel selectableChnl,
			NIOSelectorsServer server, NIOSelectorMgr selMgr, int ops) {
		super(selectableChnl, server, selMgr, ops, null);
	}

	@Override
	protected void afterConstruction(Object custArg) {
		super.afterConstruction(custArg);
		int bufferSize = ((NIOJdbcServer) this.server).bufferSize;
		this.reqBuffer = ByteBuffer.allocate(bufferSize);
		this.respBuffer = ByteBuffer.allocate(bufferSize * 2);
	}

	/**
	 * True while a response is pending and either part of it is still unserialized or the buffer
	 * still holds unsent bytes.
	 */
	public boolean needWrite() {
		if (sendData != null) {
			if (!sendData.needWriteData() && respBuffer.remaining() <= 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Each packet is a 4-byte big-endian length followed by that many payload bytes, possibly
	 * spread over several reads. For example, with 10 readable bytes and a header of 20, the
	 * header is consumed, 6 payload bytes are copied, and the packet waits for 14 more. A partial
	 * header of fewer than 4 bytes is compacted back and kept for the next read.
	 */
	private void buildJdbcReqObj() {
		reqBuffer.flip();
		for (int bufferRemainLen = reqBuffer.remaining(); bufferRemainLen > 0; bufferRemainLen = reqBuffer
				.remaining()) {
			if (recvReqData == null) {
				recvReqData = new NetWorkRecvData();
			}
			if (recvReqData.getPacketSize() == 0) {
				if (bufferRemainLen < 4) {//reqSize
					reqBuffer.compact();
					return;
				}
				int reqSize = reqBuffer.getInt();
				bufferRemainLen -= 4;
				recvReqData.setPacketSize(reqSize);
			}
			int rest = recvReqData.getRestSize();
			rest = rest <= bufferRemainLen ? rest : bufferRemainLen;
			int offset = recvReqData.getCurrSize();
			reqBuffer.get(recvReqData.getPacketByteArr(), offset, rest);
			recvReqData.setCurrSize(offset + rest);
			JdbcReqObj reqObj = recvReqData.getJdbcReqObj();
			if (reqObj != null) {
				AbstractLogger logger = this.server.getLogger();
				this.recvReqDataList.add(recvReqData);
				int reqLen = recvReqData.getPacketSize();
				recvReqData = null;
				// A value-returning request ends the batch, so the client must send nothing after
				// it until the reply arrives.
				if (reqObj.isRetValue()) {
					if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
						logger.debug(new StringBuilder("recv jdbc request(size:")
								.append(reqLen).append(")[")
								.append(reqObj.toString())
								.append("] and to execute it!").toString());
					}
					needDo = true;
					if (reqBuffer.hasRemaining()) {
						throw new RuntimeException("has much data!");
					}
					reqBuffer.clear();
					return;
				} else {
					if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
						logger.debug(new StringBuilder("recv jdbc request(size:")
								.append(reqLen).append(")[")
								.append(reqObj.toString())
								.append("] and put it to queue!").toString());
					}
				}
			}
		}
		reqBuffer.clear();
	}

	@Override
	public void readData() throws IOException {
		SocketChannel sc = (SocketChannel) this.selKey.channel();
		int len = sc.read(reqBuffer);
		AbstractLogger logger = this.server.getLogger();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
			logger.debug(new StringBuilder("read data:").append(len)
					.append(";channel:").append(sc).toString());
		}
		if (len > 0) {
			// Data arriving while a batch is pending breaks the one-reply-per-batch exchange.
			if (needDo) {
				throw new RuntimeException("have data,but it is not need!");
			}
			this.buildJdbcReqObj();
		} else if (len == -1) {
			this.close("socket peer close");
		}
	}

	@Override
	public void writeData() throws IOException {
		AbstractLogger logger = this.server.getLogger();
		// A sendSize of 0 marks the first write of this response, which is when it gets
		// serialized.
		if (this.sendData.getSendSize() == 0) {
			JdbcRespObj respObj = this.sendData.getJdbcRespObj();
			String serviceId = respObj.getServiceId();
			// A response with a service id wraps a RemoteObject. The object is registered so later
			// requests can address it, and only its inner return value is sent.
			if (serviceId != null && !"".equals(serviceId)) {
				RemoteObject ro = (RemoteObject) respObj.getRetObj();
				remoteObjMap.put(respObj.getServiceId(), ro);
				respObj.setRetObj(ro.getRetObj());
			}
			respBuffer.clear();
			this.sendData.putDataToByteBuffer(respBuffer);
			if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
				logger.debug(new StringBuilder("need to send response(size:")
						.append(this.sendData.getPacketSize()).append(")[")
						.append(respObj.toString()).append("] to client")
						.toString());
			}
		}
		SocketChannel sc = (SocketChannel) this.selKey.channel();
		int len = sc.write(this.respBuffer);
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
			logger.debug(new StringBuilder("write data:").append(len)
					.append(";channel:").append(sc).toString());
		}
		if (len > 0) {
			// Moves unsent bytes to the front, then refills the buffer from the rest of the
			// serialized data.
			if (sendData.getRestSize() > 0) {
				this.respBuffer.compact();
				this.sendData.putDataToByteBuffer(respBuffer);
			} else {
				// Batch state is reset only once everything is written, which opens the channel to
				// the next batch.
				if (respBuffer.remaining() == 0) {
					needDo = false;
					recvReqDataList.clear();
					this.sendData = null;
					respBuffer.clear();
					if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
						logger.debug("send jdbc response to client ok!");
					}
				}
			}

		}
	}

	@Override
	protected void closeImpl(String cause) {
		// Each remote object is closed on its own and a failure is only logged; the superclass
		// close runs even if this block throws.
		try {
			for (RemoteObject ro : this.remoteObjMap.values()) {
				try {
					if (ro instanceof RemoteObject) {
						ro.close();
					}
				} catch (Exception e) {
					AbstractLogger logger = this.server.getLogger();
					if (logger != null) {
						logger.error(new StringBuilder("close remote object[")
								.append(ro).append("] error").toString(), e);
					}
				}
			}
			remoteObjMap.clear();
		} finally {
			super.closeImpl(cause);
		}
	}

	/**
	 * Called from the worker thread. It switches to write-only interest and wakes the selector so
	 * the pending select sees the change.
	 */
	public void setSendData(NetWorkSendData sendData) {
		this.sendData = sendData;
		selKey.interestOps(SelectionKey.OP_WRITE);
		this.selMgr.wakeup();
	}

	@Override
	public void selKeyInterestOps() {
		// Read interest is always kept, and write interest is added while a response is pending.
		if (this.getSelKey().isValid()) {
			int op = SelectionKey.OP_READ;
			if (this.needWrite()) {
				op |= SelectionKey.OP_WRITE;
			}
			this.getSelKey().interestOps(op);
		}
	}
}
