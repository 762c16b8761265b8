/*
 * Keeps per-client state in the HTTP session under SESSION_KEY: the client IP, a hex key and IV
 * for request encoding with the DesEncode built from them, and a request serial number with the
 * time it last advanced. setReqSerNo only moves the serial number forward.
 */
package com.syvalor.web;

import com.syvalor.util.encode.DesEncode;
import com.syvalor.web.processor.AppEncodeRequestWrapper;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

abstract public class AbstractClientSession implements Serializable {

	private static final long serialVersionUID = 1L;
	protected String clientIp;
	protected String reqEncodeKey;
	protected String reqEncodeIv;
	/** synchronize int 防重复提交 **/
	protected volatile int reqSerNo;
	/** 最后业务处理时间 **/
	protected volatile long reqDoTime;	
	
	protected DesEncode reqDesEn;
	
	public static final String SESSION_KEY = "CLIENT_SESSION";
	
	
	public static AbstractClientSession getClientSession(
			HttpServletRequest request){
		// getSession(false) never creates a session, so a request without one yields null; a
		// stored attribute of another type makes the cast throw ClassCastException.
		HttpSession hs = request.getSession(false);
		return hs!=null?(AbstractClientSession)hs
				.getAttribute(SESSION_KEY):null;
	}
	
	/**
	 * 新请求加密数据
	 */
	protected void newRequestEncode(){
		// Key and IV are generated separately and both kept as hex strings, but only the key is
		// loaded into reqDesEn.
		reqDesEn = new AppEncodeRequestWrapper.ReqDesEncode();
		byte[] keyArr = reqDesEn.generateKey();
		reqEncodeKey = reqDesEn.byteArrToHexStr(keyArr);
		keyArr = reqDesEn.generateKey();
		reqEncodeIv = reqDesEn.byteArrToHexStr(keyArr);
		reqDesEn.setKeyByHexStr(reqEncodeKey);
	}
	
	public String getClientIp() {
		return clientIp;
	}
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}
	public String getReqEncodeKey() {
		return reqEncodeKey;
	}
	public void setReqEncodeKey(String reqEncodeKey) {
		this.reqEncodeKey = reqEncodeKey;
	}

	public String getReqEncodeIv() {
		return reqEncodeIv;
	}

	public void setReqEncodeIv(String reqEncodeIv) {
		this.reqEncodeIv = reqEncodeIv;
	}

	public int getReqSerNo() {
		return reqSerNo;
	}

	/**
	 * 需要注意最大值翻无的情况
	 * @param reqSerNo
	 */
	public synchronized void setReqSerNo(int reqSerNo) {
		if(this.reqSerNo < reqSerNo){
			this.reqSerNo = reqSerNo;
			reqDoTime = System.currentTimeMillis();
		}
	}

	public DesEncode getReqDesEn() {
		return reqDesEn;
	}

	public long getReqDoTime() {
		return reqDoTime;
	}

}
