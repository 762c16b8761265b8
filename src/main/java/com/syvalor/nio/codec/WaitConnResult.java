/*
 * One-shot rendezvous for a client connection attempt. A connector calls done with either the
 * connected channel or an error message, exactly one non-null. That call notifies a thread blocked
 * in waitDone.
 */
package com.syvalor.nio.codec;

public class WaitConnResult implements WaitResult {
	private volatile ClientCodecChannel cltChannel;
	private volatile String errorMsg;

	@Override
	public boolean waitDone(long timeout) {
		synchronized (this) {
			// Checking and waiting share the monitor with done, so a result set beforehand returns
			// immediately and none is lost.
			if(isDone()) return true;
			try {
				this.wait(timeout);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// False means the wait ended with neither channel nor error set.
			return isDone();
		}
	}

	@Override
	public boolean isDone() {
		return (cltChannel != null || errorMsg != null);
	}
	
	public ClientCodecChannel getCltChannel(){
		return cltChannel;
	}

	@Override
	public String getErrorMsg() {
		return errorMsg;
	}

	void done(ClientCodecChannel cltChannel, String errorMsg){
		if(cltChannel != null && errorMsg != null)
			throw new IllegalArgumentException("cltChannel and errorMsg both is not null");
		if(cltChannel == null && errorMsg == null)
			throw new IllegalArgumentException("cltChannel and errorMsg both is null");
		synchronized (this) {
			this.cltChannel = cltChannel;
			this.errorMsg = errorMsg;
			this.notify();
		}
	}

	@Override
	public Object getResult() {
		synchronized (this) {
			return this.cltChannel;
		}
	}

}
