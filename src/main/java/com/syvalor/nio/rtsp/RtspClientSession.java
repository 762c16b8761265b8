/*
 * Drives the RTSP handshake for one connection as a state machine keyed on the last request sent.
 * Each doRtspResponse call takes the latest response, or null to begin, and returns the next
 * request: OPTIONS, DESCRIBE, SETUP for video then audio, then PLAY. It parses the SDP from the
 * DESCRIBE answer and records Session and ssrc from SETUP answers. For UDP transport it creates
 * and starts an RtpSession per track. close stops those RTP sessions and drops the SDP state.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.ClientCodecChannel;

public class RtspClientSession {

	private RtspSdp rtspSdp;
	private RtspSdp.RtspSdpMedia videoSdp;
	RtpSession videoRtp;
	private RtspSdp.RtspSdpMedia audioSdp;
	RtpSession audioRtp;
	
	private RtspSdp.RtspSdpMedia setupMedia;
	private RtspMethod lastSendMethod = null;
	private String sessionId;
	/**
	 * CSeq starts at 1 and increases by one for every request built in getRtspCmd.
	 */
	private int seq = 1;
	
	private int rtpPort = 0;
	/**
	 * Next interleaved channel pair to request; it advances by 2 per SETUP over TCP.
	 */
	private int interleaved = 0;
	
	private RtspClientContext context;
	public RtspClientSession(RtspClientContext context) {
		this.context = context;
	}

	public RtspReqHead doRtspResponse(RtspRespHead respHead, RtspRespBody rtspRespBody,
			ClientCodecChannel channel){
		RtspMethod method = RtspMethod.OPTIONS;
		Object param = null;
	    if(respHead != null){
	        int responseStatus = respHead.getRespStatus();
	        switch(responseStatus){
	        case 200:break;
	        case 301:
	        case 302:
	        	// Redirects return null so RtspEvent can reconnect to the Location URL.
	        	return null;
	        default:throw new RuntimeException("unsupported response code:" + responseStatus);
	        }
	    	
			// The reply is matched to the request recorded last, which decides the next step.
			switch(lastSendMethod){
	    	case OPTIONS:method = RtspMethod.DESCRIBE;break;
	    	case DESCRIBE:{
	    		method = RtspMethod.SETUP;
	    		param = rtspRespBody;
	    		
	    		//get sdp
	    		this.rtspSdp = new RtspSdp(rtspRespBody.getContent());
	    		this.videoSdp = this.rtspSdp.getMediaByType("video");
	    		this.audioSdp = this.rtspSdp.getMediaByType("audio");
	    		if(this.videoSdp == null && this.audioSdp == null){
	    			throw new RuntimeException("not found video & audio media!");
	    		}
	    		// Video is set up first when present; audio follows in the SETUP branch.
	    		this.setupMedia = videoSdp != null ? this.videoSdp : this.audioSdp;
	    		break;
	    	}
	    	case SETUP:{
	    		this.sessionId = respHead.getHeadMap().get("Session");
	    		
	    		String transport = respHead.getHeadMap().get("Transport");
	    		// Extracts the ssrc value up to the next semicolon or the end:
	    		// "RTP/AVP;ssrc=1234;mode=play" gives "1234", and a missing ssrc gives an empty
	    		// string.
	    		int idx = transport.indexOf("ssrc=");
	    		String ssrc = "";
	    		if(idx != -1){
	    			int idx2 = transport.indexOf(";", idx+5);
	    			if(idx2 == -1){
	    				ssrc = transport.substring(idx+5);
	    			}else{
	    				ssrc = transport.substring(idx+5, idx2);
	    			}
	    		}
	    		this.setupMedia.setSsrc(ssrc);
	    		
	    		// After the video SETUP, when an audio track exists, a second SETUP is sent for
	    		// audio before PLAY.
	    		if(this.setupMedia == videoSdp && this.audioSdp != null){
	    			this.setupMedia = this.audioSdp;
	    			method = RtspMethod.SETUP;
	    			break;
	    		}
	    		method = RtspMethod.PLAY;
	    		break;
	    	}
	    	case PLAY:return null;
	    	default:throw new RuntimeException("unsupported last method:" + lastSendMethod);
	    	}
	    }else{
	    	method = RtspMethod.OPTIONS;
	    }

		RtspReqHead result = this.getRtspCmd(method, param);
		// Recorded after building, so the next response is interpreted against this request.
		this.lastSendMethod = method;
		return result;
	}
	
	private RtspReqHead getRtspCmd(RtspMethod method, Object param) {
		RtspReqHead rtspHead = new RtspReqHead();
		rtspHead.setRtspUrl(this.context.rtspUrl);
		rtspHead.setCSeq(this.seq++);
		// The Session header appears only after the first SETUP reply supplies an id, so later
		// SETUP and PLAY requests carry it.
		if(this.sessionId != null){
			rtspHead.setHeadValue("Session", this.sessionId);
		}
		switch(method){
		case OPTIONS:rtspHead.setMethod(RtspMethod.OPTIONS.name());break;
		case DESCRIBE:
			rtspHead.setMethod(RtspMethod.DESCRIBE.name());
			rtspHead.setHeadValue("Accept", "application/sdp");
			break;
		case SETUP:{
			String trackId = this.setupMedia.getControl();
			rtspHead.setMethod(RtspMethod.SETUP.name());
			// The track URL is the stream URL plus the SDP control attribute of the media being
			// set up.
			rtspHead.setRtspUrl(this.context.rtspUrl + "/" + trackId);
			
			if(!this.context.rtpOverTcp){
				RtpSession rtpSess = new RtpSession(context);
				boolean isv = false;
				if(this.setupMedia == this.videoSdp){
					isv = true;
					this.videoRtp = rtpSess;
				}else{
					this.audioRtp = rtpSess;
				}
				// Video binds rtpPort and audio rtpPort+2; each RTCP socket takes the port after
				// its RTP port.
				// A port of zero leaves both to ephemeral ports.
				rtpSess.setBindPort(isv || this.rtpPort == 0 ? this.rtpPort : this.rtpPort+2);
				
				rtpSess.start();
				
				// The port reported after start, together with the one above it, forms the
				// client_port range sent to the server.
				int rtpPort = rtpSess.getBindPort();
				String transport = this.setupMedia.getTransport() + ";unicast;client_port=" + rtpPort + "-" + (rtpPort+1);
				rtspHead.setHeadValue("Transport", transport);
			}else{
				// Video asks for interleaved=0-1 and audio for 2-3, which RtspEvent later splits
				// into RTP and RTCP by even or odd channel.
				String transport = this.setupMedia.getTransport() + "/TCP;unicast;interleaved=" + this.interleaved + "-" + (this.interleaved+1);
				rtspHead.setHeadValue("Transport", transport);
				this.interleaved += 2;
			}

			break;
		}
		case PLAY:{
			rtspHead.setMethod(RtspMethod.PLAY.name());
			rtspHead.setRtspUrl(this.context.rtspUrl + "/");
			
			rtspHead.setHeadValue("Range", "npt=0.000-");
			break;
		}
		case PAUSE:
			rtspHead.setMethod(RtspMethod.PAUSE.name());
			rtspHead.setRtspUrl(this.context.rtspUrl + "/");
			
			break;
		case TEARDOWN:
			rtspHead.setMethod(RtspMethod.TEARDOWN.name());
			rtspHead.setRtspUrl(this.context.rtspUrl + "/");
			
			break;
		default:throw new RuntimeException("unsupported rtsp method:" + method);
		}
		
		return rtspHead;
	}

	public String getRtspUrl() {
		return this.context.rtspUrl;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public void setRtpPort(int rtpPort) {
		this.rtpPort = rtpPort;
	}

	public void close() {
		if(this.audioRtp != null){
			this.audioRtp.stop();
			this.audioRtp = null;
		}
		if(this.videoRtp != null){
			this.videoRtp.stop();
			this.videoRtp = null;
		}
		this.audioSdp = null;
		this.videoSdp = null;
		this.rtspSdp = null;
		this.setupMedia = null;
	}

	public RtspSdp.RtspSdpMedia getVideoSdp() {
		return this.videoSdp;
	}

	public RtspSdp.RtspSdpMedia getAudioSdp() {
		return this.audioSdp;
	}
	
}
