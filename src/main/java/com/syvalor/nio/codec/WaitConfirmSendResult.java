/*
 * One-shot holder a thread waits on for the outcome of sending a request. done records either a
 * Boolean result or an error message, exactly one non-null, and wakes a waiter. waitDone blocks on
 * the object's monitor until then or until the timeout.
 */
package com.syvalor.nio.codec;

public class WaitConfirmSendResult implements WaitResult  {
	
	private final CodecObject requestObj;
	private volatile String errorMsg;
	private volatile Boolean result;
	
	public WaitConfirmSendResult(CodecObject requestObj) {
		this.requestObj = requestObj;
	}

	public CodecObject getRequestObj() {
		return requestObj;
	}
	
	@Override
	public boolean waitDone(long timeout) {
		synchronized (this) {
			// The check happens under the same lock done takes, so an outcome recorded before this
			// call returns at once instead of being missed.
			if(isDone()) return true;
			try {
				this.wait(timeout);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Returns false if the wait ended by timeout, or early, with nothing recorded.
			return isDone();
		}
	}
	
	@Override
	public boolean isDone() {
		return (result != null || errorMsg != null);
	}

	@Override
	public String getErrorMsg() {
		return errorMsg;
	}
	
	void done(Boolean result, String errorMsg) {
		if(result != null && errorMsg != null)
			throw new IllegalArgumentException("result and errorMsg all is not null");
		if(result == null && errorMsg == null)
			throw new IllegalArgumentException("result and errorMsg both are null");
		synchronized (this) {
			this.result = result;
			this.errorMsg = errorMsg;
			// notify wakes a single waiting thread.
			this.notify();
		}	
	}

	@Override
	public Object getResult() {
		synchronized (this) {
			return this.result;
		}
	}
	
	

}
