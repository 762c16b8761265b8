/*
 * Base renderer: it prints the returned object's toString and plain messages to the response
 * writer, and subclasses override outputToResp for JSON, JSP or template output. On a handler
 * error, doWithException logs the request with the subclass's extra info. It then sends
 * ex.toString() through the string outputToResp marked as failed, so each subclass formats errors
 * its own way. Returning OUTTORESP_SKIP, compared by identity, suppresses output.
 */
package com.syvalor.web.view;

import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.net.HttpUtil;
import com.syvalor.web.processor.UriDispatcher;
import com.syvalor.web.urimap.UriMapConfig;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 对处理结果进行渲染成json、html等等; <br>
 * 
 */
public class Render {
	protected static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	/**
	 * 编码 <br>
	 */
	protected transient String encoding = "UTF-8";

	/**
	 * UriDispatcher<br>
	 */
	protected UriDispatcher uriDispatcher;

	/**
	 * JsonRender and FreeMarkerRender read the dispatcher stored here, so this has to be called
	 * before they render.
	 */
	public void init(UriDispatcher uriDispatcher) {
		this.uriDispatcher = uriDispatcher;
	}

	public void setContentType(HttpServletResponse response) {
		response.setContentType(new StringBuilder("text/html; charset=").append(encoding)
				.toString());
	}

	/**
	 * 处理渲染返回给客户端的字符串 <br>
	 * 
	 * @param msg
	 * @param response
	 */
	public void outputToResp(String msg, HttpServletResponse response, boolean succ)
			throws IOException {
		if (msg != null) {
			response.getWriter().print(msg);
		}
	}

	protected void outputExceptionToResp(Throwable ex, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String msg = ex.toString();
		outputToResp(msg, response, false);
	}

	/**
	 * 获取请求额外信息<br>
	 * 
	 * @param request
	 * @return
	 */
	public String getRequestExtraInfo(HttpServletRequest request) {
		return null;
	}

	/**
	 * 将返回结果输出到客户端 <br>
	 * 
	 * @param retObj
	 * @param uriMapCfg
	 * @param request
	 * @param response
	 */
	public void outputToResp(Object retObj, UriMapConfig uriMapCfg, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		if (retObj != null && OUTTORESP_SKIP != retObj) {
			response.getWriter().print(retObj);
		}
	}

	/**
	 * 当在处理此Mapping过程中发生异常 <br>
	 * 
	 * @param ex
	 */
	public void doWithException(Throwable ex, HttpServletRequest request,
			HttpServletResponse response) {
		String startStr = new StringBuilder("do request in UriDispatcher[")
				.append(this.getClass().getSimpleName())
				.append("] error;")
				.toString();
		HttpUtil.logRequestAndErrorInfo(logger, request, ex, startStr, getRequestExtraInfo(request));

		try {
			outputExceptionToResp(ex, request, response);
		} catch (IOException e) {
			logger.error("outputExceptionToResp error", e);
		}
	}

	/**
	 * 返回此对象时不向客户端输出内容 <br>
	 */
	public static final Object OUTTORESP_SKIP = new Object();

	public UriDispatcher getUriDispatcher() {
		return uriDispatcher;
	};
}
