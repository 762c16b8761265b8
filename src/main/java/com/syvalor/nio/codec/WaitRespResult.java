/*
 * Tracks one request awaiting its response. done stores the response or an error and wakes a
 * thread blocked in waitDone. checkTimeout lets a caller judge staleness from the creation time.
 */
package com.syvalor.nio.codec;

import com.syvalor.util.CommonUtil;

public class WaitRespResult implements WaitResult {
	private final CodecObject requestObj;
	private volatile CodecObject responseObj;
	private volatile String errorMsg;
	/**
	 * Set when the object is constructed; checkTimeout measures from it and toString prints it.
	 */
	private long createTime = System.currentTimeMillis();

	public WaitRespResult(CodecObject requestObj) {
		this.requestObj = requestObj;
	}

	public boolean checkTimeout(long timeout) {
		long now = System.currentTimeMillis();
		// Zero or negative means the 120000 ms default. For example, created at 0 and checked at
		// 120000 with timeout 0, this returns true.
		if (timeout <= 0)
			timeout = 2 * 60L * 1000L;
		if (now - createTime >= timeout) {
			return true;
		} else {
			return false;
		}
	}

	public CodecObject getRequestObj() {
		return requestObj;
	}

	@Override
	public boolean waitDone(long timeout) {
		synchronized (this) {
			if (isDone())
				return true;
			try {
				this.wait(timeout);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return isDone();
		}
	}

	@Override
	public boolean isDone() {
		return (responseObj != null || errorMsg != null);
	}

	public CodecObject getResponseObj() {
		// Reads through the synchronized getResult rather than the field directly.
		return (CodecObject) getResult();
	}

	@Override
	public String getErrorMsg() {
		return errorMsg;
	}

	public void done(CodecObject responseObj, String errorMsg) {
		// Exactly one of response and error must be given; otherwise IllegalArgumentException is
		// thrown before any state changes.
		if (responseObj != null && errorMsg != null)
			throw new IllegalArgumentException(
					"responseObj and errorMsg both is not null");
		if (responseObj == null && errorMsg == null)
			throw new IllegalArgumentException(
					"responseObj and errorMsg both is null");
		synchronized (this) {
			this.responseObj = responseObj;
			this.errorMsg = errorMsg;
			this.notify();
		}
	}

	@Override
	public Object getResult() {
		synchronized (this) {
			return this.responseObj;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("createTime:")
				.append(CommonUtil.getDateTimeString(createTime, true))
				.append(";isDone:").append(isDone()).append(";requestObj:")
				.append(requestObj).append(";responseObj:").append(responseObj)
				.toString();
	}

}
