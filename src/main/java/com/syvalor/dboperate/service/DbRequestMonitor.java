/*
 * Lets each thread's request record also carry the database request parameter object being
 * executed, and prints that object after the base request description. newARequestInfo returns
 * DbRequestInfo, the record type that the casts in putDbRequest and removeDbRequest expect.
 * putDbRequest and removeDbRequest both act on the calling thread's record, so a caller sets and
 * clears the object on the thread that runs the database call.
 */
package com.syvalor.dboperate.service;

import com.syvalor.web.RequestMonitor;

import java.io.IOException;
import java.io.Writer;

public class DbRequestMonitor extends RequestMonitor {

	public static class DbRequestInfo extends RequestInfo {
		/**
		 * 当前线程正在执行的数据库请求参数对象
		 */
		Object dbReqObject;

		@Override
		public void toString(long currTime, Writer sbf) throws IOException {
			super.toString(currTime, sbf);
			// The object is null before putDbRequest and after removeDbRequest, and then only the
			// base description is written.
			if (dbReqObject != null) {
				sbf.append("\n");
				TransformUtil.getReqObjectDesc(dbReqObject, sbf);
			}
		}
	}

	/**
	 * One shared monitor, created when the class loads.
	 */
	private static DbRequestMonitor instance = new DbRequestMonitor();

	public static RequestMonitor getInstance() {
		return instance;
	}

	@Override
	protected RequestInfo newARequestInfo() {
		return new DbRequestInfo();
	}

	/**
	 * 将数据库请求参数记录到当前线程的请求信息上
	 */
	public void putDbRequest(Object dbRequestObject) {
		Thread thread = Thread.currentThread();
		DbRequestInfo reqInfo = (DbRequestInfo) GetRequestInfo(thread);

		// Storing needs both a record and a bound request; clearing below only needs the record.
		if (reqInfo != null && reqInfo.getRequest() != null) {
			reqInfo.dbReqObject = dbRequestObject;
		} else if (logger != null) {
			logger.error("not found requestinfo when putDbRequest");
		}
	}

	/**
	 * 清除当前线程请求信息上记录的数据库请求参数
	 */
	public void removeDbRequest() {
		Thread thread = Thread.currentThread();
		DbRequestInfo reqInfo = (DbRequestInfo) GetRequestInfo(thread);
		if (reqInfo != null) {
			reqInfo.dbReqObject = null;
		} else if (logger != null) {
			logger.error("not found requestinfo when removeDbRequest");
		}
	}
}
