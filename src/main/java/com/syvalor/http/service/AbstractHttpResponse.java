package com.syvalor.http.service;

import com.syvalor.util.CommonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 抽象的http响应:保存响应状态和响应头,响应体由子类的BodyOutputStream输出.
 * <br>响应头在第一次向客户端输出数据时生成:未超出缓存时带Content-Length,否则采用chunked编码.
 */
public abstract class AbstractHttpResponse implements HttpResponseIntf {
	/**
	 * chunked编码块的结束符
	 */
	protected static final byte[] ENDCHUNK = { '\r', '\n' };

	protected AbstractHttpServer server;
	/**
	 * 响应头:名称到值
	 */
	protected Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
	/**
	 * addHeader加入的同名重复响应头,如Set-Cookie
	 */
	protected ArrayList<String[]> addedHeaders;
	protected BodyOutputStream bodyStream;
	protected PrintWriter bodyWriter;
	protected String charEncode = "UTF-8";
	/**
	 * 附加到访问日志的信息
	 */
	protected String respAccessMsg;
	protected int responseStatus = 200;
	/**
	 * 已写给客户端的字节数
	 */
	protected long respWriteLen;

	/**
	 * 响应体输出流:由子类实现缓存和向客户端的实际输出
	 */
	public abstract class BodyOutputStream extends OutputStream {
		/**
		 * 响应头是否已输出到客户端
		 */
		protected boolean alreadyToClient;

		/**
		 * 输出一段响应头信息
		 */
		protected abstract void putMsgToHeader(String headerMsg);

		/**
		 * 生成响应头
		 * @param bodySize 响应体长度,-1表示采用chunked编码
		 */
		public void generateResponseHeader(int bodySize) {
			StringBuilder sb = new StringBuilder(256);
			sb.append("HTTP/1.1 ").append(responseStatus).append(' ')
					.append(getStatusText(responseStatus)).append("\r\n");
			for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
				sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
			}
			if (addedHeaders != null) {
				for (String[] header : addedHeaders) {
					sb.append(header[0]).append(": ").append(header[1]).append("\r\n");
				}
			}
			if (bodySize >= 0) {
				sb.append("Content-Length: ").append(bodySize).append("\r\n");
			} else {
				sb.append("Transfer-Encoding: chunked\r\n");
			}
			sb.append("\r\n");
			putMsgToHeader(sb.toString());
			alreadyToClient = true;
		}

		/**
		 * 完成响应:输出剩余数据
		 */
		protected abstract void finish() throws IOException;

		/**
		 * 清空尚未输出的数据
		 */
		protected abstract void clearBuffer();
	}

	protected static String getStatusText(int status) {
		switch (status) {
		case 200:
			return "OK";
		case 302:
			return "Found";
		case 304:
			return "Not Modified";
		case 400:
			return "Bad Request";
		case 403:
			return "Forbidden";
		case 404:
			return "Not Found";
		case 500:
			return "Internal Server Error";
		default:
			return "Status";
		}
	}

	/**
	 * 生成响应体输出流,并赋给bodyStream
	 */
	protected abstract BodyOutputStream newResponseBody();

	/**
	 * 客户端连接是否已关闭
	 */
	protected abstract boolean isSocketClosed();

	public void putResponseHeader(String name, String value) {
		responseHeaders.put(name, value);
	}

	public void addHeader(String name, String value) {
		if (!responseHeaders.containsKey(name)) {
			responseHeaders.put(name, value);
		} else {
			if (addedHeaders == null)
				addedHeaders = new ArrayList<String[]>();
			addedHeaders.add(new String[] { name, value });
		}
	}

	public void setHeader(String name, String value) {
		putResponseHeader(name, value);
	}

	public void setIntHeader(String name, int value) {
		putResponseHeader(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	public void setDateHeader(String name, long date) {
		putResponseHeader(name, CommonUtil.getDateTimeString(date, false));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, CommonUtil.getDateTimeString(date, false));
	}

	public boolean containsHeader(String name) {
		return responseHeaders.containsKey(name);
	}

	public void setResponseStatus(int status) {
		this.responseStatus = status;
	}

	public void setStatus(int status) {
		setResponseStatus(status);
	}

	public void setStatus(int status, String msg) {
		setResponseStatus(status);
	}

	public void sendError(int status) throws IOException {
		sendError(status, null);
	}

	public void sendError(int status, String msg) throws IOException {
		resetBuffer();
		setResponseStatus(status);
		if (msg != null)
			getWriter().print(msg);
	}

	public void sendRedirect(String location) throws IOException {
		resetBuffer();
		setResponseStatus(302);
		putResponseHeader("Location", location);
	}

	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	public String encodeUrl(String url) {
		return url;
	}

	public String encodeRedirectUrl(String url) {
		return url;
	}

	public void setContentType(String contentType) {
		putResponseHeader("Content-Type", contentType);
	}

	public void setContentLength(int len) {
		// 长度在响应头生成时由实际输出决定
	}

	public String getCharacterEncoding() {
		return charEncode;
	}

	public void setBufferSize(int size) {
	}

	public int getBufferSize() {
		return 0;
	}

	public void setLocale(Locale locale) {
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public boolean isCommitted() {
		return bodyStream != null && bodyStream.alreadyToClient;
	}

	public void flushBuffer() throws IOException {
		if (bodyWriter != null)
			bodyWriter.flush();
		getBodyOutputStream().flush();
	}

	/**
	 * 清空尚未输出的响应体
	 */
	public void resetBuffer() {
		bodyWriter = null;
		if (bodyStream != null)
			bodyStream.clearBuffer();
	}

	public void reset() {
		resetBuffer();
		responseStatus = 200;
		String conn = responseHeaders.get("Connection");
		responseHeaders.clear();
		addedHeaders = null;
		if (conn != null)
			responseHeaders.put("Connection", conn);
	}

	public OutputStream getBodyOutputStream() {
		if (bodyStream == null)
			newResponseBody();
		return bodyStream;
	}

	public PrintWriter getWriter() {
		if (bodyWriter == null) {
			try {
				bodyWriter = new PrintWriter(new OutputStreamWriter(getBodyOutputStream(), charEncode));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return bodyWriter;
	}

	/**
	 * 完成响应:刷新字符输出,输出剩余的响应体
	 */
	public void finishResponse() throws IOException {
		if (bodyWriter != null)
			bodyWriter.flush();
		getBodyOutputStream();
		bodyStream.finish();
	}

	/**
	 * 处理出错时的响应:尚未输出时返回500及错误信息,已输出时关闭连接
	 */
	public void finishError(Exception e) throws IOException {
		if (isSocketClosed())
			return;
		if (bodyStream != null && bodyStream.alreadyToClient) {
			close();
			return;
		}
		reset();
		setResponseStatus(500);
		setContentType("text/plain; charset=" + charEncode);
		respAccessMsg = String.valueOf(CommonUtil.getOrignalThrowable(e));
		getWriter().print(CommonUtil.getExceptionStackTrace(e));
		finishResponse();
	}

	public void close() {
	}
}
