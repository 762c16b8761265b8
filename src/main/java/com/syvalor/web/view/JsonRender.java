/*
 * Writes a handler's return value to the response as JSON through JsonUtil, with an
 * application/json content type in the configured encoding. Plain messages use JsonUtil's failure
 * or normal form depending on succ. Request content is returned as extra info for error logging.
 */
package com.syvalor.web.view;

import com.syvalor.json.JsonUtil;
import com.syvalor.web.urimap.UriMapConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * json渲染器 <br>
 * 输出json给客户端; <br>
 */
public class JsonRender extends Render {
	protected boolean filterResposeStream = false;

	@Override
	public void setContentType(HttpServletResponse response) {
		response.setContentType(new StringBuilder("application/json; charset=")
				.append(encoding).toString());
	}

	/**
	 * Identity hook that a subclass can override to wrap the raw output stream; it is used only
	 * when filterResposeStream is true.
	 */
	protected OutputStream filterRespOutputStream(OutputStream respOutputStream) {
		return respOutputStream;
	}

	protected Writer getResponseWriter(HttpServletResponse response) throws IOException {
		if (!filterResposeStream) {
			return response.getWriter();
		} else {
			OutputStream respOut = filterRespOutputStream(response.getOutputStream());
			// An OutputStreamWriter buffers its output, so this path relies on the flush done in
			// outputToResp.
			return new OutputStreamWriter(respOut, encoding);
		}
	}

	@Override
	public void outputToResp(Object retObj, UriMapConfig uriMapCfg, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Only the skip sentinel suppresses output; null is still handed to JsonUtil, unlike in
		// the template renders.
		if (retObj != OUTTORESP_SKIP) {
			setContentType(response);
			Writer writer = getResponseWriter(response);
			JsonUtil.toResponseJson(writer, retObj);
			if (filterResposeStream) {
				writer.flush();
			}
		}
	}

	@Override
	public void outputToResp(String msg, HttpServletResponse response, boolean succ)
			throws IOException {
		setContentType(response);
		if (!succ) {
			JsonUtil.toFailedResponseJson(getResponseWriter(response), msg);
		} else {
			JsonUtil.toResponseJson(getResponseWriter(response), msg);
		}
	}

	@Override
	public String getRequestExtraInfo(HttpServletRequest request) {
		return uriDispatcher.getContentAsStrFromRequest(request);
	}
}
