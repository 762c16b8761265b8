package com.syvalor.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FilterProcessor {
	
	public String getName();
	
	/**
	 * 初始化过滤器，各子类可实现
	 * @param object
	 */
	public void initProcessor(Object object);
	
	/**
	 * 销毁过滤器，各子类可实现
	 * @param object
	 */
	public void destroyProcessor(Object object);
	
	/**
	 * 业务处理，各子类可实现
	 * 返回true,正常继续处理后面的执行器
	 * @param httpReq
	 * @param httpResp
	 * @return
	 * @throws IOException
	 * @throws ServletException
	 */
	public boolean doIt(HttpServletRequest httpReq, HttpServletResponse httpResp
			) throws IOException,ServletException;
}
