package com.syvalor.nio.http;

import java.io.InputStream;

/**
 * HttpProxy监听接口
 */
public interface HttpProxyFilter {
	/** 请求/响应信息包体开始 */
	public static final int BODY_POS_HEAD = 1;
	/** 请求/响应信息包体中间(可能不完整) */
	public static final int BODY_POS_MID = 2;
	/** 请求/响应信息包体结束 */
	public static final int BODY_POS_TAIL = 3;
	/** 请求/响应信息即包头又包体 */
	public static final int BODY_POS_ALL = 4;

	/**
	 * 判断请求信息是否属于监听范围
	 * @param proxy
	 * @param reqInfo
	 * @return
	 */
	public boolean needFilter(HttpProxy proxy, HttpReqInfo reqInfo);

	/**
	 * 获取HttpFilter的名称
	 * @return
	 */
	public String getFilterName();

	/**
	 * 获取FilterInvoke方式
	 * @return
	 */
	public HttpPxyFilterInvokeMode invokeMode();

	/**
	 * 获取执行onReq/onResp方式
	 * @return
	 */
	public HttpPxyFilterDoMode doHeadMode();

	/**
	 * 获取执行onReqBody/onRespBody方式
	 * @return
	 */
	public HttpPxyFilterDoMode doBodyMode();

	/**
	 * 请求处理前动作
	 * @param proxy
	 * @param reqInfo
	 * @return
	 */
	public ReqFilterResult onRequest(HttpProxy proxy, HttpReqInfo reqInfo);

	/**
	 * 响应处理后动作
	 * @param proxy
	 * @param reqInfo
	 * @param respInfo
	 */
	public void onResponse(HttpProxy proxy, HttpReqInfo reqInfo, HttpRespInfo respInfo);

	/**
	 * 接收req请求包body部分
	 * bodyPos 为{@link #BODY_POS_HEAD 等}
	 */
	public void onRequestBody(HttpProxy proxy, HttpReqInfo reqInfo, InputStream bodyIs, int bodyPos);

	/**
	 * 接收resp响应包body部分
	 * bodyPos 为{@link #BODY_POS_HEAD 等}
	 */
	public void onResponseBody(HttpProxy proxy, HttpReqInfo reqInfo, HttpRespInfo respInfo, InputStream bodyIs, int bodyPos);

	/**
	 * 请求过滤被中断
	 * @param proxy
	 * @param reqInfo
	 * @param reason
	 */
	public void onAbort(HttpProxy proxy, HttpReqInfo reqInfo, String reason);
}
