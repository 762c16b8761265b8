/*
 * Routes selector events for JDBC client channels. Reads frame incoming requests, a completed
 * batch goes to the server's thread pool, and writes drain the pending reply.
 */
package com.syvalor.dboperate.jdbc.server;

import com.syvalor.dboperate.jdbc.transfer.NetWorkRecvData;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOServer;
import com.syvalor.nio.NIOServerHandler;
import com.syvalor.nio.NIOTcpChannel;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class NIOJdbcHandler extends NIOServerHandler {

	public NIOJdbcHandler(NIOServer server) {
		super(server);
	}

	@Override
	protected NIOTcpChannel registerClientImpl(SocketChannel clientChnl,
			NIOSelectorMgr selMgr) {
		return new NIOJdbcChannel(clientChnl, server, selMgr,
				SelectionKey.OP_READ);
	}

	@Override
	public void doRead(SelectionKey selKey) {
		try {
			Object att = selKey.attachment();
			if (att instanceof NIOJdbcChannel) {
				NIOJdbcChannel jdbcChnl = (NIOJdbcChannel) att;
				jdbcChnl.readData();
				// Set before the worker starts, so that its setSendData (OP_WRITE) is not overwritten
				jdbcChnl.selKeyInterestOps();
				// Before the worker starts, each queued request gets the channel's remote object
				// map through doWithServiceObjArg.
				if (jdbcChnl.needDo) {
					for (NetWorkRecvData recvReqData : jdbcChnl.recvReqDataList) {
						recvReqData.getJdbcReqObj().doWithServiceObjArg(
								jdbcChnl.remoteObjMap);
					}
					JdbcReqWorker jdbcWorker = new JdbcReqWorker(jdbcChnl);
					((NIOJdbcServer) this.server).getThreadPool().run(
							jdbcWorker);
				}
			} else {
				throw new IllegalArgumentException(new StringBuilder(
						"unsupported class:").append(att.getClass()).toString());
			}
		} catch (Exception e) {
			// Any failure, including an unexpected attachment, is passed to handleDoSelKeyError.
			handleDoSelKeyError(selKey, e);
		}
	}

	@Override
	public void doWrite(SelectionKey selKey) {
		try {
			Object att = selKey.attachment();
			if (att instanceof NIOJdbcChannel) {
				NIOJdbcChannel jdbcChnl = (NIOJdbcChannel) att;
				jdbcChnl.writeData();
				// Refreshing interest after each write drops OP_WRITE once the reply is fully sent
				// and sendData is cleared.
				jdbcChnl.selKeyInterestOps();
			} else {
				throw new IllegalArgumentException(new StringBuilder(
						"unsupported class:").append(att.getClass()).toString());
			}
		} catch (Exception e) {
			handleDoSelKeyError(selKey, e);
		}
	}

	@Override
	public void doConnect(SelectionKey selKey) {
		// Client channels are accepted and never connected, so this event is not expected.
		throw new RuntimeException("impossible path!");
	}
}
