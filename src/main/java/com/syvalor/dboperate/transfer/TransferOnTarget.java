/*
 * Target-side steps: a setup call, a row call that returns a boolean, and an end call.
 */
package com.syvalor.dboperate.transfer;

public interface TransferOnTarget {

	public void beforeTransfer();

	public boolean transferARow();

	public void endTransfer();

}
