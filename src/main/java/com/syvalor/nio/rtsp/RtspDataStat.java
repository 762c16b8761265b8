/*
 * Counts RTP and RTCP packets and bytes for one stream in atomic fields that concurrent callers
 * can add to. It also stamps when RTP data started and when the stream ended, and prints a summary
 * with payload size, duration and rate.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.util.CommonUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RtspDataStat {
	AtomicInteger rtcpPkgCnt = new AtomicInteger();
	AtomicInteger rtcpBytes = new AtomicInteger();
	AtomicInteger rtpPkgCnt = new AtomicInteger();
	AtomicLong rtpBytes = new AtomicLong();

	volatile long rtpStartTime;
	volatile long endTime;

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean isOver() {
		if (endTime != 0)
			return true;
		return false;
	}

	public void incRtcp(int rtcpPkgCnt, int rtcpBytes) {
		this.rtcpPkgCnt.addAndGet(rtcpPkgCnt);
		this.rtcpBytes.addAndGet(rtcpBytes);
	}

	public void incRtp(int rtpPkgCnt, int rtpBytes) {
		// getAndAdd returns the count from before this call, so the start time is stamped only
		// when that count was zero.
		int oldVlu = this.rtpPkgCnt.getAndAdd(rtpPkgCnt);
		if (oldVlu == 0) {
			rtpStartTime = System.currentTimeMillis();
		}
		this.rtpBytes.addAndGet(rtpBytes);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Drops the 12-byte fixed RTP header of each packet; for example, 100 packets totalling
		// 141,200 bytes give 140,000.
		long rtpPayLoadBytes = rtpBytes.get() - (12 * rtpPkgCnt.get());
		sb.append("rtcpPkgCnt:").append(rtcpPkgCnt.get()).append(";rtcpBytes:").append(rtcpBytes.get())
				.append(";rtpPkgCnt:").append(rtpPkgCnt.get()).append(";rtpBytes:").append(rtpBytes.get())
				.append(";rtpPayLoadBytes:").append(rtpPayLoadBytes);
		long end = endTime != 0 ? endTime : System.currentTimeMillis();
		long l = end - rtpStartTime;
		sb.append("\r\n\tstart:").append(CommonUtil.getDateTimeString(rtpStartTime, true)).append(";end:")
				.append(CommonUtil.getDateTimeString(end, true)).append(";cost:").append(l)
				.append(endTime != 0 ? ";End" : ";Alive");
		// Bytes per millisecond, roughly KB per second: 140,000 bytes over 2,000 ms prints 70. A
		// zero duration prints 0 instead of dividing.
		sb.append(";v=").append(l != 0 ? rtpPayLoadBytes / l : 0).append("KByte/s");
		return sb.toString();

	}
}
