/*
 * Base filter supplying do-nothing defaults for HttpProxyFilter: it never asks to filter, runs
 * asynchronously, handles only request heads and no bodies, and every callback is empty.
 * Subclasses override only the hooks they need.
 */
package com.syvalor.nio.http;

import java.io.InputStream;

public abstract class AbstractHttpProxyFilter implements HttpProxyFilter {
	//默认不需要过滤
	public boolean needFilter(HttpProxy _server,HttpReqInfo _ri){
		return false;
	}
	//默认为异步
	public boolean isSync(){
		return false;
	}
	/**
	 * Derived from isSync, so a subclass that overrides only isSync also changes the invoke mode.
	 */
	public HttpPxyFilterInvokeMode invokeMode(){
		return isSync() ? HttpPxyFilterInvokeMode.MODE_SYNC : HttpPxyFilterInvokeMode.MODE_ASYNC;
	}
	//默认只处理Head数据
	public HttpPxyFilterDoMode doHeadMode() {
		return HttpPxyFilterDoMode.MODE_HEAD_REQ;
	}
	//默认不处理Body数据
	public HttpPxyFilterDoMode doBodyMode() {
		return HttpPxyFilterDoMode.MODE_BODY_NONE;
	}
	
	public ReqFilterResult onRequest(HttpProxy _server,HttpReqInfo _ri){
		return null;
	}
	public void onResponse(HttpProxy _server,HttpReqInfo _ri,HttpRespInfo _respInfo){
		
	}
	public void onRequestBody(HttpProxy _server,HttpReqInfo _ri,InputStream _is,int _bodyPos){
		
	}
	public void onResponseBody(HttpProxy _server,HttpReqInfo _ri,HttpRespInfo _respInfo,InputStream _is,int _bodyPos){
		
	}
	public void onAbort(HttpProxy _server,HttpReqInfo _ri,String _abortMsg){
		
	}
}
