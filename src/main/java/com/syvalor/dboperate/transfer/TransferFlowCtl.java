/*
 * Three entry points that run a transfer or ask it to stop.
 */
package com.syvalor.dboperate.transfer;

public interface TransferFlowCtl {

	public void doIt();

	public void forceDoIt();

	public void requestToStop();
}
