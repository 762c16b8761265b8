/*
 * A transaction with no effect: begin, commit and rollback do nothing, and callers share the
 * static instance.
 */
package com.syvalor.dboperate.transaction;

public class NoneTransaction extends DBOperTransaction {
	public static final NoneTransaction instance = new NoneTransaction();

	@Override
	public void begin() {
	}

	@Override
	public void commit() {
	}

	@Override
	public void rollback(Throwable cause) {
	}

}
