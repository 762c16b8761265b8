/*
 * Finishes a client connection attempt on the selector side. On success it hands the channel to
 * the WaitConnResult from connectServer and clears it. On failure the wait result is left
 * untouched. In both cases the channel's session event learns the outcome, and any exception it
 * throws is logged. Channels of any other type are rejected.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.NIOSelectHandler;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.util.log.AbstractLogger;

public class CodecClientHandler extends NIOSelectHandler {

	public CodecClientHandler(NIOSelectorsServer server) {
		super(server);
	}

	protected void afterConnect(boolean connected, NIOTcpChannel chnl) {
		if (chnl instanceof ClientCodecChannel) {
			ClientCodecChannel cltChnl = (ClientCodecChannel) chnl;
			if(connected){
				cltChnl.getWaitConn().done(cltChnl, null);
				cltChnl.setWaitConn(null);
			}
			if (cltChnl.sessionEvent != null) {
				try {
					cltChnl.sessionEvent.onConnect(connected, cltChnl);
				} catch (Exception e) {
					AbstractLogger logger = this.server.getLogger();
					if(logger!=null){
						logger.error(new StringBuilder("ClientSessionEvent.onConnect[")
							.append(chnl.getSocketString()).append("] error:").toString(), e);
					}
				}
			}
		} else {
			throw new IllegalArgumentException(new StringBuilder(
					"unsupported class:").append(chnl.getClass()).toString());
		}
	}

}
