/*
 * Holds the settings and statistics for one RTSP stream: server address, URL, transport choice,
 * H.264 output file and debug flag. It also references the RtspClientService it runs under, which
 * launchRtsp sets, and owns an RtspDataStat created in the constructor.
 */
package com.syvalor.nio.rtsp;

public class RtspClientContext {

	String name;

	String rtspUrl;
	String ip;
	int port;
	/**
	 * False means RTP arrives over UDP through RtpSession pairs; true requests interleaved
	 * channels inside the RTSP TCP connection.
	 */
	boolean rtpOverTcp = false;
	/**
	 * File that the H.264 stream received as RTP over TCP is written to (main: -h264File).
	 */
	String h264File = "rtp.h264";

	RtspClientService rtspService;
	RtspDataStat rtspDataStat;
	
	boolean debug = false;

	public RtspClientContext(String name) {
		super();
		this.name = name;
		this.rtspDataStat = new RtspDataStat();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean over = this.rtspDataStat.isOver();
		sb.append("name:").append(this.name).append("[").append(over ? "Over" : "Live").append("]")
			.append(";rtpOverTcp:").append(this.rtpOverTcp)
			.append(";rtspUrl:").append(this.rtspUrl)
			.append("\r\n\t");
		sb.append("dataStat:").append(this.rtspDataStat);
		return sb.toString();
	}
	
	/**
	 * Copies only configuration fields; the copy gets its own fresh RtspDataStat, and rtspService
	 * stays null until launchRtsp assigns it.
	 */
	public RtspClientContext newInstance(String name) {
		RtspClientContext rtspClientContext = new RtspClientContext(name);
		rtspClientContext.rtspUrl = this.rtspUrl;
		rtspClientContext.ip = this.ip;
		rtspClientContext.port = this.port;
		rtspClientContext.rtpOverTcp = this.rtpOverTcp;
		rtspClientContext.h264File = this.h264File;
		rtspClientContext.debug = this.debug;
		
		return rtspClientContext;
	}
}
