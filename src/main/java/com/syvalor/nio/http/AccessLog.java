/*
 * Collects timing, size, status and transfer-count figures for one HTTP exchange on one side of
 * the proxy, and writes them as a single tab-separated line. Overloads taking HttpProxyChannel
 * record the client side. Overloads taking HttpProxyedChannel record the upstream side and reuse
 * the client-side request id. Start and increment calls update running figures, and the end calls
 * replace them with final values. endResponse and closeChnl print the line and then reset the
 * per-request state, so the same object serves the next request on the channel. When content
 * logging is on, raw request and response bytes are also copied to per-request files.
 */
package com.syvalor.nio.http;

import com.syvalor.nio.channel.HttpProxyChannel;
import com.syvalor.nio.channel.HttpProxyedChannel;
import com.syvalor.util.log.AbstractLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class AccessLog {

	/**
	 * Drawn from the server counter on the client side and copied from the peer log on the
	 * upstream side, so both lines and both content files of one exchange carry the same id.
	 */
	private long requestId;
	private String sktInfo;

	private long reqStartTime;
	private long reqEndTime;
	/**
	 * Counts the start call plus each increment call; reset sets it back to 0 after each printed
	 * line.
	 */
	private int reqTransferCnt;
	private String reqUri;
	private int reqSize;

	private long respStartTime;
	private long respEndTime;
	private int respTransferCnt;
	private int respStatus;
	private int respSize;

	private FileOutputStream fosReq;
	private FileOutputStream fosResp;

	/**
	 * Names of headers whose values are appended to the printed line. reset does not clear them,
	 * so they persist across requests, unlike the per-request fields.
	 */
	private String[] reqHeads;
	private String[] respHeads;

	/**
	 * Preformatted "name:value" pairs joined by the delimiter. They are built once per request and
	 * cleared by reset. logRespHeads of a client-side log is filled by the upstream log's
	 * endResponse.
	 */
	private String logReqHeads;
	private String logRespHeads;

	/**
	 * Separates every column of the printed line and also the header pairs.
	 */
	private static final String delm = "\t\t";

	/**
	 * Clears the per-request figures and closes any open content files so the object can be
	 * reused. The header name lists stay as configured.
	 */
	private void reset(HttpProxy hp) {
		requestId = 0;
		sktInfo = null;

		reqEndTime = 0;
		reqStartTime = 0;
		reqSize = 0;
		reqTransferCnt = 0;
		reqUri = null;

		respEndTime = 0;
		respStartTime = 0;
		respSize = 0;
		respStatus = 0;
		respTransferCnt = 0;

		logReqHeads = null;
		logRespHeads = null;

		this.resetReqRespOutputStream(hp);
	}

	/**
	 * Writes the bytes between position and limit, then restores the original position so the
	 * caller can still forward the same buffer contents. For a buffer with no array, the bulk get
	 * advances the position, and the finally block undoes that. Write errors are logged, not
	 * rethrown.
	 */
	private void logHttpContent(ByteBuffer bbTmp,HttpProxy hp,FileOutputStream fos){
		int pos = bbTmp.position();
		try {
			if (bbTmp.hasArray()) {
				byte bArr[] = bbTmp.array();
				fos.write(bArr, pos, bbTmp.remaining());
			} else {
				byte[] bArr = new byte[bbTmp.remaining()];
				bbTmp.get(bArr);
				fos.write(bArr);
			}
		} catch (Exception e) {
			if (hp.getLogger() != null) {
				hp.getLogger().error("logHttpReqContent error:", e);
			}
		}finally{
			bbTmp.position(pos);
		}		
	}
	/**
	 * Does nothing unless startRequest managed to open a request content file.
	 */
	public void logHttpReqContent(ByteBuffer bbTmp, HttpProxy hp) {
		if (fosReq == null)
			return;		
		this.logHttpContent(bbTmp, hp, this.fosReq);
	}

	/**
	 * Only the upstream-side startResponse opens this file, so response bytes are recorded only
	 * through that log.
	 */
	public void logHttpRespContent(ByteBuffer bbTmp, HttpProxy hp) {
		if (fosResp == null)
			return;		
		this.logHttpContent(bbTmp, hp, this.fosResp);
	}

	/**
	 * Close failures are logged, and the field is nulled either way, so a second call does
	 * nothing.
	 */
	private void resetReqRespOutputStream(HttpProxy hp) {
		if (fosReq != null) {
			try {
				fosReq.close();
			} catch (IOException e) {
				if (hp.getLogger() != null) {
					hp.getLogger().error("close httpReqContent log error", e);
				}
			}
			fosReq = null;
		}
		if (fosResp != null) {
			try {
				fosResp.close();
			} catch (IOException e) {
				if (hp.getLogger() != null) {
					hp.getLogger().error("close httpRespContent log error", e);
				}
			}
			fosResp = null;
		}

	}

	/**
	 * Client-side start: draws a new request id, records the socket as remote and local
	 * address:port, and takes the start time and the bytes read so far from the channel.
	 */
	public void startRequest(HttpProxyChannel hpc) {
		HttpProxy hp = (HttpProxy) hpc.getServer();
		this.requestId = hp.getNextHttpReqId();		
		Socket skt = hpc.getSocket();
		sktInfo = new StringBuilder("R:")
				.append(skt.getInetAddress().getHostAddress()).append(":")
				.append(skt.getPort()).append("/L:")
				.append(skt.getLocalAddress().getHostAddress()).append(":")
				.append(skt.getLocalPort()).toString();

		// Uses the channel's last-use time; endRequest uses the current clock instead.
		this.reqStartTime = hpc.getLastUsed();
		reqSize = hpc.getReqReadLen();

		reqTransferCnt++;

		if (hp.isLogHttpContent()) {
			// The log dir is concatenated with no separator. For example, "logs/" and id 42 give
			// "logs/httpContent/42req.log" where '/' is the separator. If opening fails, fosReq
			// stays null and this request's content is not logged.
			String reqLogFile = new StringBuilder(String.valueOf(hp.getLogDir()))
					.append("httpContent").append(File.separator)
					.append(requestId).append("req.log").toString();
			File fDir = new File(new StringBuilder(String.valueOf(hp.getLogDir())).append(
					"httpContent").toString());
			if (!fDir.exists()) {
				fDir.mkdirs();
			}

			try {
				fosReq = new FileOutputStream(reqLogFile);
			} catch (Exception e) {
				if (hp.getLogger() != null) {
					hp.getLogger().error("create httpReqContent log error", e);
				}
			}
		}

	}

	/**
	 * Running update while the request streams: end time and size track the latest transfer until
	 * endRequest overwrites them.
	 */
	public void IncRequestTransCnt(HttpProxyChannel hpc) {

		reqEndTime = hpc.getLastUsed();
		reqSize = hpc.getReqReadLen();

		this.reqTransferCnt++;

	}

	/**
	 * Size and URI come from the parsed request head and replace the running byte count; reqUri
	 * holds the head's whole first line.
	 */
	public void endRequest(HttpProxyChannel hpc) {
		this.reqEndTime = System.currentTimeMillis();
		HttpRequestHead hrh = hpc.getReqHead();
		this.reqSize = hrh.reqAllLen;
		this.reqUri = hrh.firstLine;

		// Looks up each configured name in the request head and joins the pairs. For example,
		// names {"Host","Accept"} give "Host:v1\t\tAccept:v2"; setLength cuts off the trailing
		// delimiter.
		if (reqHeads != null) {
			HttpRequestHead reqHead = hpc.getReqHead();
			StringBuilder sb = new StringBuilder(64 * reqHeads.length);
			for (String name : reqHeads) {
				sb.append(name).append(':').append(reqHead.getHead(name))
						.append(AccessLog.delm);
			}
			sb.setLength(sb.length() - AccessLog.delm.length());
			logReqHeads = sb.toString();
		}

	}

	/**
	 * On the client side the response size is the number of bytes written back to the client so
	 * far.
	 */
	public void startResponse(HttpProxyChannel hpc) {
		this.respStartTime = hpc.getLastUsed();
		respSize = hpc.getRespWriteLen();

		respTransferCnt++;

	}

	public void IncResponseTransCnt(HttpProxyChannel hpc) {

		respEndTime = hpc.getLastUsed();
		respSize = hpc.getRespWriteLen();

		respTransferCnt++;

	}

	/**
	 * Status and size are taken as final values from the channel. The line goes to the proxy
	 * access logger with the cause, and reset runs even if printing throws.
	 */
	public void endResponse(HttpProxyChannel hpc, String cause) {
		this.respEndTime = System.currentTimeMillis();
		this.respStatus = hpc.getRespStatus();
		this.respSize = hpc.getRespWriteLen();

		HttpProxy hp = (HttpProxy) hpc.getServer();
		try {
			printCurrInfo(hp.getPxyAccessLogger(), cause);
		} finally {
			reset(hp);
		}

	}

	/**
	 * Prints whatever was gathered when the channel closes mid-exchange, then resets.
	 */
	public void closeChnl(HttpProxyChannel hpc, String cause) {
		HttpProxy hp = (HttpProxy) hpc.getServer();
		try {
			printCurrInfo(hp.getPxyAccessLogger(), cause);
		} finally {
			reset(hp);
		}

	}

	/**
	 * Upstream-side start: the id comes from the peer client channel's log, and the size counts
	 * bytes written to the upstream server.
	 */
	public void startRequest(HttpProxyedChannel hpdc) {
		HttpProxyChannel hpc = hpdc.getPeer();
		this.requestId = hpc.getAccessLog().getRequestId();		
		Socket skt = hpdc.getSocket();
		sktInfo = new StringBuilder("R:")
				.append(skt.getInetAddress().getHostAddress()).append(":")
				.append(skt.getPort()).append("/L:")
				.append(skt.getLocalAddress().getHostAddress()).append(":")
				.append(skt.getLocalPort()).toString();

		this.reqStartTime = hpdc.getLastUsed();
		reqSize = hpdc.getReqWriteLen();

		reqTransferCnt++;
	}

	public void IncRequestTransCnt(HttpProxyedChannel hpdc) {

		reqEndTime = hpdc.getLastUsed();
		reqSize = hpdc.getReqWriteLen();

		reqTransferCnt++;

	}

	/**
	 * Unlike the client-side version, this method builds no request header values.
	 */
	public void endRequest(HttpProxyedChannel hpdc) {
		HttpProxyChannel hpc = hpdc.getPeer();
		this.reqEndTime = System.currentTimeMillis();
		HttpRequestHead hrh = hpc.getReqHead();
		this.reqSize = hrh.reqAllLen;
		this.reqUri = hrh.firstLine;
	}

	/**
	 * On this side the response size counts bytes read from the upstream server. It also opens the
	 * response content file "<id>resp.log" beside the request file.
	 */
	public void startResponse(HttpProxyedChannel hpdc) {
		this.respStartTime = hpdc.getLastUsed();
		respSize = hpdc.getRespReadLen();

		respTransferCnt++;

		HttpProxy hp = (HttpProxy) hpdc.getServer();
		if (hp.isLogHttpContent()) {
			String respLogFile = new StringBuilder(String.valueOf(hp.getLogDir()))
					.append("httpContent").append(File.separator)
					.append(requestId).append("resp.log").toString();
			File fDir = new File(new StringBuilder(String.valueOf(hp.getLogDir())).append(
					"httpContent").toString());
			if (!fDir.exists()) {
				fDir.mkdirs();
			}

			try {
				fosResp = new FileOutputStream(respLogFile);
			} catch (Exception e) {
				if (hp.getLogger() != null) {
					hp.getLogger().error("create httpRespContent log error", e);
				}
			}
		}
	}

	public void IncResponseTransCnt(HttpProxyedChannel hpdc) {

		respEndTime = hpdc.getLastUsed();
		respSize = hpdc.getRespReadLen();

		respTransferCnt++;

	}

	/**
	 * Prints the upstream line to the proxied access logger and resets. It then formats the
	 * client-side log's configured response headers from the upstream response head and stores
	 * them in that log, so they appear when the client side prints its own line.
	 */
	public void endResponse(HttpProxyedChannel hpdc) {
		this.respEndTime = System.currentTimeMillis();
		HttpResponseHead hrh = hpdc.getRespHead();
		this.respSize = hpdc.getRespReadLen();
		this.respStatus = hrh.status;

		HttpProxy hp = (HttpProxy) hpdc.getServer();
		try {
			printCurrInfo(hp.getPxyedAccessLogger(), null);
		} finally {
			reset(hp);
		}
		
		HttpProxyChannel peerChnl = hpdc.getPeer();
		String[] peerRespHeads = peerChnl.getAccessLog().respHeads;
		if (peerRespHeads != null) {
			HttpResponseHead respHead = hpdc.getRespHead();
			StringBuilder sb = new StringBuilder(64 * peerRespHeads.length);
			for (String name : peerRespHeads) {
				sb.append(name).append(':').append(respHead.getHead(name))
						.append(AccessLog.delm);
			}
			sb.setLength(sb.length() - AccessLog.delm.length());
			peerChnl.getAccessLog().logRespHeads = sb.toString();
		}
		
		
	}

	public void closeChnl(HttpProxyedChannel hpdc, String cause) {
		HttpProxy hp = (HttpProxy) hpdc.getServer();
		try {
			printCurrInfo(hp.getPxyedAccessLogger(), cause);
		} finally {
			reset(hp);
		}
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public long getReqStartTime() {
		return reqStartTime;
	}

	public void setReqStartTime(long reqStartTime) {
		this.reqStartTime = reqStartTime;
	}

	public long getReqEndTime() {
		return reqEndTime;
	}

	public void setReqEndTime(long reqEndTime) {
		this.reqEndTime = reqEndTime;
	}

	public int getReqTransferCnt() {
		return reqTransferCnt;
	}

	public void setReqTransferCnt(int reqTransferCnt) {
		this.reqTransferCnt = reqTransferCnt;
	}

	public String getReqUri() {
		return reqUri;
	}

	public void setReqUri(String reqUri) {
		this.reqUri = reqUri;
	}

	public int getReqSize() {
		return reqSize;
	}

	public void setReqSize(int reqSize) {
		this.reqSize = reqSize;
	}

	public long getRespStartTime() {
		return respStartTime;
	}

	public void setRespStartTime(long respStartTime) {
		this.respStartTime = respStartTime;
	}

	public long getRespEndTime() {
		return respEndTime;
	}

	public void setRespEndTime(long respEndTime) {
		this.respEndTime = respEndTime;
	}

	public int getRespTransferCnt() {
		return respTransferCnt;
	}

	public void setRespTransferCnt(int respTransferCnt) {
		this.respTransferCnt = respTransferCnt;
	}

	public int getRespStatus() {
		return respStatus;
	}

	public void setRespStatus(int respStatus) {
		this.respStatus = respStatus;
	}

	public int getRespSize() {
		return respSize;
	}

	public void setRespSize(int respSize) {
		this.respSize = respSize;
	}

	/**
	 * Writes the banner and column titles. Their order matches printCurrInfo; header values and
	 * the cause are appended there without titles.
	 */
	public static void printHead(AbstractLogger logger) {
		if (logger == null)
			return;
		String head = "\r\n------------------------------------------------------------------------\r\n\r\nAccessLog Start:\r\n\r\n"
				+ "------------------------------------------------------------------------\r\n"
				+ "RequestId\t\tsktInfo"
				+ delm
				+ "RequestStart\t\tRequestEnd(Cost:TransCnt)\t\tReqSize\t\tWaitTime\t\tRespStart\t\tRespEnd(Cost:TransCnt)\t\tRespSize\t\tRespStatus\t\tTotalCost\t\tReqUri";
		logger.forceLog(head);
	}

	/**
	 * Formats the time as HH:mm:ss.SSS in the default time zone with zero padding. For example,
	 * 9:05:07 and 42 ms gives "09:05:07.042". A time of 0, as left by reset for a phase that never
	 * ran, prints the placeholder.
	 */
	private StringBuilder fillTimeFromLong(long time, StringBuilder sb) {
		if (time > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			int h = cal.get(Calendar.HOUR_OF_DAY);
			if (h >= 10) {
				sb.append(h).append(':');
			} else {
				sb.append('0').append(h).append(':');
			}
			int m = cal.get(Calendar.MINUTE);
			if (m >= 10) {
				sb.append(m).append(':');
			} else {
				sb.append('0').append(m).append(':');
			}
			int s = cal.get(Calendar.SECOND);
			if (s >= 10) {
				sb.append(s).append('.');
			} else {
				sb.append('0').append(s).append('.');
			}
			int ms = cal.get(Calendar.MILLISECOND);
			if (ms >= 100) {
				sb.append(ms);
			} else if (ms >= 10) {
				sb.append('0').append(ms);
			} else {
				sb.append("00").append(ms);
			}
		} else {
			sb.append("--:--:--.---");
		}
		return sb;
	}

	/**
	 * Costs are differences of stored times. WaitTime is respStartTime minus reqEndTime, and
	 * TotalCost is respEndTime minus reqStartTime. For example, request start 990, request end
	 * 1000, response start 1030 and response end 1100 give a wait of 30 and a total of 110. A
	 * phase whose times remain 0 feeds those zeros into the differences.
	 */
	public void printCurrInfo(AbstractLogger logger, String msg) {
		if (logger == null)
			return;

		// 320 characters cover the fixed columns; the header strings are added so the builder
		// rarely has to grow.
		int initSize = 320 + (logReqHeads != null ? logReqHeads.length() : 0)
				+ (logRespHeads != null ? logRespHeads.length() : 0);

		StringBuilder sb = new StringBuilder(initSize);
		sb.append(requestId).append(AccessLog.delm).append(sktInfo)
				.append(AccessLog.delm);

		this.fillTimeFromLong(reqStartTime, sb).append(AccessLog.delm);
		this.fillTimeFromLong(reqEndTime, sb).append('(')
				.append(reqEndTime - reqStartTime).append(':')
				.append(reqTransferCnt).append(')').append(AccessLog.delm)
				.append(reqSize).append(AccessLog.delm)
				.append(respStartTime - reqEndTime).append(AccessLog.delm);

		this.fillTimeFromLong(respStartTime, sb).append(AccessLog.delm);
		this.fillTimeFromLong(respEndTime, sb).append('(')
				.append(respEndTime - respStartTime).append(':')
				.append(respTransferCnt).append(')').append(AccessLog.delm)
				.append(respSize).append(AccessLog.delm).append(respStatus)
				.append(AccessLog.delm)
				.append(respEndTime - reqStartTime).append(AccessLog.delm)
				.append(reqUri);
		if (logReqHeads != null) {
			sb.append(AccessLog.delm).append(logReqHeads);
		}
		if (logRespHeads != null) {
			sb.append(AccessLog.delm).append(logRespHeads);
		}
		// The cause column is added only for a non-empty message.
		if (msg != null && !"".equals(msg)) {
			sb.append(AccessLog.delm).append("cause:").append(msg);
		}
		logger.forceLog(sb.toString());
	}

	public String getSktInfo() {
		return sktInfo;
	}

	public void setSktInfo(String sktInfo) {
		this.sktInfo = sktInfo;
	}

	public String[] getReqHeads() {
		return reqHeads;
	}

	public void setReqHeads(String[] reqHeads) {
		this.reqHeads = reqHeads;
	}

	public String[] getRespHeads() {
		return respHeads;
	}

	public void setRespHeads(String[] respHeads) {
		this.respHeads = respHeads;
	}
}
