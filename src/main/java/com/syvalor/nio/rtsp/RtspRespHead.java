/*
 * Response head that, after the parent parses a status line such as "RTSP/1.0 200 OK", keeps its
 * code, 200.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.convert.NetReadableHead;

public class RtspRespHead extends NetReadableHead {
	private int respStatus;

	public int getRespStatus() {
		return respStatus;
	}

	public void setContent(String rawData) {
		super.setContent(rawData);
		respStatus = Integer.parseInt(firstLineWordArr[1]);
	}
}
