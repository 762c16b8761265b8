/*
 * Forwards the request to the JSP whose path is the string form of the returned object, and does
 * nothing for null or the skip sentinel.
 */
package com.syvalor.web.view;

import com.syvalor.web.urimap.UriMapConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * jsp渲染器 <br>
 * 通过返回的字符串参数获取jsp路径并且跳转到此jsp <br>
 */
public class JspRender extends Render {

	@Override
	public void outputToResp(Object retObj, UriMapConfig uriMapCfg,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		if (retObj == null || OUTTORESP_SKIP == retObj) {
			return;
		}

		String jsp = String.valueOf(retObj);
		try {
			request.getRequestDispatcher(jsp).forward(request, response);
		} catch (ServletException e) {
			// ServletException is wrapped so the method keeps its IOException-only signature.
			throw new RuntimeException(e);
		}
	}
}
