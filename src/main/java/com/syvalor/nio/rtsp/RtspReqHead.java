/*
 * Request head whose first line holds the method, URL and version words, with CSeq and User-Agent
 * headers set through helper methods.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.convert.NetReadableHead;

public class RtspReqHead extends NetReadableHead {

	private static final String VERSION = " RTSP/1.0";
	private static final String USER_AGENT = "Acme_RtspClient/1.0";

	public RtspReqHead() {
		firstLineWordArr = new String[3];
		setFirstLineWord(2, VERSION);
	}

	public String getMethod() {
		return firstLineWordArr[0];
	}

	public void setMethod(String method) {
		setFirstLineWord(0, method);
	}

	public String getRtspUrl() {
		return firstLineWordArr[1];
	}

	public void setRtspUrl(String rtspUrl) {
		setFirstLineWord(1, rtspUrl);
	}

	/**
	 * CSeq 请求序号，响应应答保持相同的cSeq
	 */
	public void setCSeq(int cseq) {
		setHeadValue("CSeq", String.valueOf(cseq));
	}

	public String toString() {
		// Adds a default User-Agent only when the caller set none; that header then stays in the
		// map after printing.
		if (!headMap.containsKey("User-Agent"))
			setHeadValue("User-Agent", USER_AGENT);
		return super.toString();
	}
}
