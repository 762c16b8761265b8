/*
 * Pairs a render with a handler's return value so output can happen later; render passes the
 * stored object, with the given config, request and response, to that render's outputToResp.
 */
package com.syvalor.web.view;

import com.syvalor.web.urimap.UriMapConfig;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RenderAndRetObj {
	private Render render;
	private Object retObj;

	public RenderAndRetObj(Render render, Object retObj) {
		this.render = render;
		this.retObj = retObj;
	}

	public void render(UriMapConfig uriMapCfg, HttpServletRequest request,
			HttpServletResponse response)
			throws IOException {
		render.outputToResp(retObj, uriMapCfg, request, response);
	}
}
