/*
 * Listener callbacks that each receive the shared TransferContext; transferARow and
 * transferException return a boolean to the caller.
 */
package com.syvalor.dboperate.transfer;

public interface TransferNotify {
	public void transferStart(TransferContext transferContext);

	public boolean transferARow(TransferContext transferContext);

	public void transferEnd(TransferContext transferContext);

	public boolean transferException(TransferContext transferContext,
			Exception e);
}
