/*
 * Receives RTP packets over UDP for one media track of an RTSP client and adds their count and
 * byte length to the RtspDataStat of the shared RtspClientContext. Each instance owns an
 * RtcpSession whose bind port is set to this session's port plus one through setBindPort. start
 * installs a codec factory that recognises RtpMsgObj, an RtpEvent handler and the selector manager
 * array obtained from the service. It starts the RTCP session after this one, and stop shuts it
 * down before this one.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.NIOSelectorMgrArray;
import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.SignatureCodecFactory;
import com.syvalor.nio.udp.NIODatagram;
import com.syvalor.nio.udp.NIOUdpChannel;
import com.syvalor.nio.udp.UdpEvent;

public class RtpSession extends NIODatagram {

	private class RtpEvent implements UdpEvent {

		@Override
		public void onRecvCodecObj(NIOUdpChannel.UdpEndPoint udpEndPoint, CodecObject codecObj) {
			// Counting happens before the debug check, so the statistics fill even when debug
			// output is off.
			context.rtspDataStat.incRtp(1, codecObj.getDataLength());
			if (context.debug) {
				int localPort = udpEndPoint.getUdpChannel().getSocket().getLocalPort();
				// Prints only on every 500th packet, for example at counts 500 and 1000.
				if (context.rtspDataStat.rtpPkgCnt.get() % 500 == 0) {
					System.out.println("recv:[local:" + localPort
							+ ";RTP:" + udpEndPoint.getSocketAddress() 
							+ "],head:\r\n" + codecObj);

					long len = context.rtspDataStat.rtpBytes.get();
					int cnt = context.rtspDataStat.rtpPkgCnt.get();
					// Bytes divided by elapsed milliseconds gives bytes per millisecond, which is
					// about KB per second; 5,000,000 bytes over 10,000 ms prints 500.
					long v = len / (System.currentTimeMillis() - context.rtspDataStat.rtpStartTime);
					System.out.println("recv:[local:" + localPort
							+ ";RTP:" + udpEndPoint.getSocketAddress()
							+ "],pkg cnt:" + cnt + ";data len:" + len
							+ ";v=" + v + "Kbyte/s");
				}
			}
		}
	}
	
	private RtspClientContext context;
	private RtcpSession rtcpSession;
	
	public RtpSession(RtspClientContext context) {
		this.context = context;
		this.setSyncDoWithRecvObj(true);
		
		this.rtcpSession = new RtcpSession(context);
	}
	
	public int getPort() {
		return this.getBindPort();
	}

	@Override
	public void setBindPort(int bindPort) {
		super.setBindPort(bindPort);
		// The RTCP socket takes the port above the RTP port, matching the client_port N-(N+1)
		// range that RtspClientSession advertises in SETUP.
		this.rtcpSession.setBindPort(bindPort + 1);
	}

	/**
	 * Built once in the static initializer and shared by every RtpSession instance.
	 */
	static SignatureCodecFactory codecFactory;
	static {
		codecFactory = new SignatureCodecFactory();
		codecFactory.addCodecObject(new RtpMsgObj());
	}
	
	@Override
	public void start() {
		this.setCodecFactory(codecFactory);
		this.setAdminConsoleOpen(false);
		this.setUdpEvent(new RtpEvent());
		// The same array is handed to both the RTP and RTCP sessions, so the pair runs on one set
		// of selectors.
		NIOSelectorMgrArray selMgrArr = context.rtspService.getSelMgrArray().cloneIt();
		this.setSelMgrArray(selMgrArr);
		super.start();
		
		this.rtcpSession.setSelMgrArray(selMgrArr);
		this.rtcpSession.start();
	}

	@Override
	public void stop() {
		// Reverse of the start order: RTCP stops first, then this datagram endpoint.
		this.rtcpSession.stop();
		super.stop();
	}
	
}
