/*
 * Wraps each request for parameter decoding, first parsing multipart bodies that are within the
 * size limit; the wrapper takes its decoding rules from this processor's overridable methods. A
 * wrapping failure is logged, its message is stored as a request attribute, and null is returned.
 * doIt, run after wrapRequest on the same request, reads that attribute and either lets processing
 * go on or writes a 500 plain-text error and stops it.
 */
package com.syvalor.web.processor;

import com.syvalor.util.BizMessage;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.net.HttpUtil;
import com.syvalor.web.MultipartRequestUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * a impl of {@link HttpWrapperProcessor}
 * 
 * wrap the origin http request; if any request error occurred, store the
 * error message to an attr in the given http request
 * 
 */
public class AppEncodeReqProcessor implements HttpWrapperProcessor {

	protected AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();

	/**
	 * Request attribute holding the error text; its presence is what doIt uses to tell a failed
	 * wrap from a good one.
	 */
	protected static final String ATTR_KEY = "AppEncodeReqProcessorKey";

	protected int multipartMaxSize = MultipartRequestUtil.DEFAULT_MAXREQSIZE;

	/**
	 * When false, an oversized multipart request is not rejected; it is wrapped for decoding
	 * without its multipart body being parsed.
	 */
	protected boolean errorWhenOverMaxSize = false;

	@Override
	public HttpServletRequest wrapRequest(HttpServletRequest request) {
		try {
			if (MultipartRequestUtil.isMultipart(request)) {
				int size = request.getContentLength();
				// A length of -1 means the size is unknown, so it cannot be checked against the
				// limit and the request is refused.
				if (size == -1) {
					throw new IllegalArgumentException("未知请求的大小(unknown request body size)");
				}
				// With a 10 MB limit, a 4 MB upload is parsed, while a 12 MB one is rejected only
				// when errorWhenOverMaxSize is set.
				if (size <= getMultipartMaxSize()) {
					request = MultipartRequestUtil.wrapRequest(request,
							getMultipartMaxSize());
				} else if (isErrorWhenOverMaxSize()) {
					throw new IllegalArgumentException("请求体太大超过"
							+ MultipartRequestUtil
									.getFileSizeStr(getMultipartMaxSize()));
				}
			}
			return new InnerEncodeRequest(request);
		} catch (Exception e) {
			String startStr = "AppEncodeReqBodyProcessor wrapRequest request error;";
			HttpUtil.logRequestAndErrorInfo(logger, request, e, startStr, null);
			String msg;
			// Business exceptions carry a message meant for the user; any other error gets a
			// generic prefix plus its toString.
			if (e instanceof BizMessage) {
				msg = ((BizMessage) e).getBizMessage();
			} else {
				msg = "系统解析参数时发生异常，出错信息:" + e.toString();
			}
			request.setAttribute(ATTR_KEY, msg);
		}
		return null;
	}

	protected void printError2Response(HttpServletResponse response, String msg)
			throws IOException {
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		response.setContentType("text/plain; charset=utf-8");
		response.getWriter().println("系统出错:" + msg);
	}

	@Override
	public boolean doIt(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		String msg = (String) request.getAttribute(ATTR_KEY);
		if (msg == null) {
			return true;
		}
		printError2Response(response, msg);
		return false;
	}

	@Override
	public HttpServletResponse wrapResponse(HttpServletResponse response) {
		return null;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void initProcessor(Object obj) {

	}

	@Override
	public void destroyProcessor(Object obj) {

	}

	/**
	 * Unlike the wrapper's own rule, a POST without the salt parameter counts as encoded only when
	 * it is not multipart.
	 */
	protected boolean isEncodedRequst(HttpServletRequest request) {
		String appSaltNo = request.getParameter(AppEncodeRequestWrapper.APP_SALT_KEY);
		boolean encodeReq = (appSaltNo != null);
		if (!encodeReq && "POST".equals(request.getMethod())
				&& !MultipartRequestUtil.isMultipart(request)) {
			encodeReq = true;
		}
		return encodeReq;
	}

	public boolean isCheckReqSerNo() {
		return true;
	}

	/**
	 * With range 2 and a session serial of 10, the wrapper accepts serials 9 and 10 only within 5
	 * seconds of the session's last request time, rejects 8 or lower, and accepts and stores 11 or
	 * higher.
	 */
	public int getAllowReqSerNoRange() {
		return 2;
	}

	public int getMultipartMaxSize() {
		return multipartMaxSize;
	}

	/**
	 * set multipart request max size
	 * 
	 * @param multipartMaxSize
	 *            request max size
	 */
	public void setMultipartMaxSize(int multipartMaxSize) {
		this.multipartMaxSize = multipartMaxSize;
	}

	public boolean isErrorWhenOverMaxSize() {
		return errorWhenOverMaxSize;
	}

	public void setErrorWhenOverMaxSize(boolean errorWhenOverMaxSize) {
		this.errorWhenOverMaxSize = errorWhenOverMaxSize;
	}

	private class InnerEncodeRequest extends AppEncodeRequestWrapper {

		public InnerEncodeRequest(HttpServletRequest origHttpRequest) {
			super(origHttpRequest);
		}

		@Override
		protected boolean isEncodedRequst(HttpServletRequest request) {
			return AppEncodeReqProcessor.this.isEncodedRequst(request);
		}

		@Override
		protected boolean isCheckReqSerNo() {
			return AppEncodeReqProcessor.this.isCheckReqSerNo();
		}

		@Override
		protected int getAllowReqSerNoRange() {
			return AppEncodeReqProcessor.this.getAllowReqSerNoRange();
		}

	}

}
