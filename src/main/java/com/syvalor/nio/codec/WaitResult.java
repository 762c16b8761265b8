package com.syvalor.nio.codec;

/**
 * Result of an asynchronous operation, done once either a value or an error message is set.
 */
public interface WaitResult {
	
	/**
	 * wait for result done or timeout
	 * @param timeout  millis seconds
	 */
	public boolean waitDone(long timeout);
	
	public boolean isDone();
	
	public String getErrorMsg();
	
	public Object getResult();

}
