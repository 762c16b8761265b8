package com.syvalor.nio.http;

/**
 * 执行方式,是指执行onReq/onResp...等方法的处理方式<br/>
 */
public enum HttpPxyFilterDoMode {
	/** 不执行onReqBody */
	MODE_BODY_NONE,
	/** 执行onReqBody */
	MODE_BODY_REQ,
	/** 执行onReqBody,onRespBody */
	MODE_BODY_REQ_RESP,
	/** 执行onRespBody */
	MODE_BODY_RESP,
	/** 不执行onReq */
	MODE_HEAD_NONE,
	/** 执行onReq */
	MODE_HEAD_REQ,
	/** 执行onReq, onResp */
	MODE_HEAD_REQ_RESP,
	/** 执行onResp */
	MODE_HEAD_RESP
}
