package com.syvalor.web.urimap;

import com.syvalor.web.processor.UriDispatcher;

import javax.servlet.http.HttpServletRequest;

/**
 * URI匹配器
 *
 */
public interface UriMatch {

	/**
	 * 是否匹配
	 * 
	 * @param reqDispatcher 服务分发器
	 * @param request Request对象
	 * @return
	 */
	boolean matches(UriDispatcher reqDispatcher, HttpServletRequest request);

	/**
	 * 取URI文本
	 * 
	 * 用于比较的URI文本，“请求URI”、“分发URI”或他们的正则表达式
	 * @return URI文本
	 */
	String getUriText();
	
}
