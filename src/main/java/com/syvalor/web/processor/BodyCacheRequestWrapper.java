/*
 * Wraps a request so its body can be read more than once: caching copies the original input stream
 * into an in-memory buffer, and later getInputStream and getReader calls replay that buffer
 * instead of the original stream. Caching runs on the first body-getter call for a POST that is
 * not form-encoded; until then both stream calls pass straight through to the original request.
 * Form-encoded POST bodies are rebuilt from the parsed parameters, and non-POST requests have no
 * body here.
 */
package com.syvalor.web.processor;

import com.syvalor.util.net.HttpUtil;
import com.syvalor.util.stream.ByteArrAccessOutStream;
import com.syvalor.util.stream.StreamUtil;
import com.syvalor.web.CacheHttpRequest;
import com.syvalor.web.OrigHttpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * a {@link HttpServletRequestWrapper} impl
 * 
 * support for caching the request body byte[]
 * 
 */
public class BodyCacheRequestWrapper extends HttpServletRequestWrapper
		implements OrigHttpRequest, CacheHttpRequest {

	/**
	 * Null until cacheRequestBody runs; once set, it is the only body source for getInputStream
	 * and getReader.
	 */
	private ByteArrAccessOutStream baos;

	private HttpServletRequest origHttpRequest;

	/**
	 * constructor of param
	 * @param request {@link HttpServletRequest} to wrap
	 */
	public BodyCacheRequestWrapper(HttpServletRequest request) {
		super(request);
		origHttpRequest = request;
	}

	@Override
	public String getRequestHeadAsStr() {
		// Builds a header dump such as GET /a?x=1 followed by lines like Accept: a; b, with
		// repeated values of one header joined by a semicolon.
		Enumeration<?> headEnum = origHttpRequest.getHeaderNames();
		if (headEnum == null) {
			return "getHeaderNames return null!!";
		}
		StringBuilder sb = new StringBuilder(256);
		sb.append(origHttpRequest.getMethod()).append(" ")
				.append(origHttpRequest.getRequestURI());
		String qryStr = origHttpRequest.getQueryString();
		if (qryStr != null) {
			sb.append("?").append(qryStr);
		}
		while (headEnum.hasMoreElements()) {
			sb.append("\r\n");
			String headName = String.valueOf(headEnum.nextElement());
			sb.append(headName).append(": ");
			Enumeration<?> valueEnum = origHttpRequest.getHeaders(headName);
			int valueCnt = 0;
			while (valueEnum.hasMoreElements()) {
				String value = String.valueOf(valueEnum.nextElement());
				if (valueCnt > 0) {
					sb.append("; ");
				}
				valueCnt ++;
				sb.append(value);
			}
		}
		return sb.toString();
	}

	/**
	 * cache request body
	 * 
	 * @throws IOException
	 */
	protected void cacheRequestBody() throws IOException {
		if (baos == null) {
			InputStream inputStream = origHttpRequest.getInputStream();
			int len = getContentLength();
			// An unknown length (-1) or zero only sets a 1024-byte starting size; the whole stream
			// is still copied.
			if (len <= 0) {
				len = 1024;
			}
			baos = new ByteArrAccessOutStream(len);
			StreamUtil.inputStreamMoveOutputStream(inputStream, baos);
		}
	}

	@Override
	public byte[] getRequestBodyByteArr() throws IOException {
		// Non-POST requests yield null here but an empty string from getRequestBodyAsStr.
		if("POST".equalsIgnoreCase(origHttpRequest.getMethod())) {
			String charset = origHttpRequest.getCharacterEncoding();
			if (charset == null || "".equals(charset)) {
				charset = getDefaultCharset();
			}
			String contentType = origHttpRequest.getContentType();
			// In the servlet API, reading the parameters of a form POST consumes the body, so the
			// body is re-encoded from the parameter map in the request's charset.
			if (contentType != null
					&& contentType.contains("application/x-www-form-urlencoded")) {
				String formStr = HttpUtil.getFormUrlEncodeStr(origHttpRequest.getParameterMap(), charset);
				return formStr.getBytes(charset);
			}
			cacheRequestBody();
			return baos.toByteArray();
		}
		return null;
	}

	@Override
	public String getRequestBodyAsStr(String charset) throws IOException {
		if ("POST".equalsIgnoreCase(origHttpRequest.getMethod())) {
			// Charset order: the argument, then the request's encoding, then getDefaultCharset.
			if (charset == null || "".equals(charset)) {
				charset = origHttpRequest.getCharacterEncoding();
			    if (charset == null || "".equals(charset)) {
			        charset = getDefaultCharset();
			    }
			}
			String contentType = origHttpRequest.getContentType();
			if (contentType != null
					&& contentType.contains("application/x-www-form-urlencoded")) {
				return HttpUtil.getFormUrlEncodeStr(origHttpRequest.getParameterMap(), charset);
			}
			cacheRequestBody();
			byte[] bytes = baos.getByteArray();
			int len = baos.size();
			// Reached only if an override of getDefaultCharset returns null or empty; the platform
			// default charset then decodes the bytes.
			if (charset == null || "".equals(charset)) {
				return new String(bytes, 0, len);
			}
			return new String(bytes, 0, len, charset);
		}
		return "";
	}

	private class CacheServletInputStream extends ServletInputStream {

		private int index = 0;

		@Override
		public int read() throws IOException {
			if (index < baos.size()) {
				// Masking with 0xFF makes a byte such as 0xFF read as 255 rather than -1, which
				// read reserves for end of stream.
				return baos.read(index ++) & 0xFF;
			}
			return -1;
		}

	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Caching must happen before this call for the body to be replayable; otherwise the
		// original stream is returned, and reading it leaves nothing to cache later.
		if (baos != null) {
			return new CacheServletInputStream();
		}
		return origHttpRequest.getInputStream();
	}

	/**
	 * override for the default charset if not specified
	 * 
	 * @return charset
	 */
	protected String getDefaultCharset() {
		return "UTF-8";
	}

	@Override
	public BufferedReader getReader() throws IOException {
		if (baos != null) {
			String charset = origHttpRequest.getCharacterEncoding();
			if (charset == null || "".equals(charset)) {
				charset = getDefaultCharset();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(
					getInputStream(), charset));
			return br;
		}
		return origHttpRequest.getReader();
	}

	@Override
	public HttpServletRequest getOrigHttpRequest() {
		return origHttpRequest;
	}

}
