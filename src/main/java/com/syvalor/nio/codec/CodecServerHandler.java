/*
 * Selector handler that wraps accepted sockets as CodecChannel with read interest and reports
 * finished outgoing connects to ClientCodecChannel. On connect it completes the waiting result and
 * then notifies the session event; any other channel type is rejected.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOServerHandler;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.util.log.AbstractLogger;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class CodecServerHandler extends NIOServerHandler{

	public CodecServerHandler(CodecServer server){
		super(server);
	}

	public CodecServer getCodecServer(){
		return (CodecServer)server;
	}

	protected NIOTcpChannel registerClientImpl(SocketChannel clientChnl, NIOSelectorMgr selMgr){
		return new CodecChannel(clientChnl, getCodecServer(), selMgr, SelectionKey.OP_READ);
	}

	protected void afterConnect(boolean connected, NIOTcpChannel chl){
		// 异步处理连接的结果
		if(chl instanceof ClientCodecChannel){
			ClientCodecChannel cltChnl = (ClientCodecChannel)chl;
			// Only a successful connect completes the wait result, which is then cleared; the
			// session event hears either outcome, and its exceptions are logged rather than
			// propagated.
			if(connected){
				cltChnl.getWaitConn().done(cltChnl, null);
				cltChnl.setWaitConn(null);
			}
			if(cltChnl.sessionEvent != null){
				try{
					cltChnl.sessionEvent.onConnect(connected, cltChnl);
				}catch(Exception e){
					AbstractLogger logger = server.getLogger();
					if(logger != null){
						logger.error((new StringBuilder())
						        .append("ClientSessionEvent.onConnect[").append(chl.getSocketString()).append("] error:")
						        .toString(), e);
					}
				}
			}
		}else{
			throw new IllegalArgumentException((new StringBuilder()).append("unsupported class:").append(chl.getClass())
			        .toString());
		}
	}
}
