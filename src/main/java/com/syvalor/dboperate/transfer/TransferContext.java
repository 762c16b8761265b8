/*
 * Per-run state shared with TransferNotify callbacks: the config, the source cursor, the result
 * and the listener. The constructor creates a fresh TransferResult, while sourceData and
 * transferNotify stay null until their setters run.
 */
package com.syvalor.dboperate.transfer;

public class TransferContext {

	protected TransferConfig transferCfg;

	protected SourceData sourceData;

	protected TransferResult transferResult;

	protected TransferNotify transferNotify;

	public TransferContext(TransferConfig transferCfg) {
		this.transferCfg = transferCfg;
		this.transferResult = new TransferResult();
	}

	public TransferConfig getTransferCfg() {
		return transferCfg;
	}

	public void setTransferCfg(TransferConfig transferCfg) {
		this.transferCfg = transferCfg;
	}

	public SourceData getSourceData() {
		return sourceData;
	}

	public void setSourceData(SourceData sourceData) {
		this.sourceData = sourceData;
	}

	public TransferResult getTransferResult() {
		return transferResult;
	}

	/**
	 * Replaces the result that the constructor created.
	 */
	public void setTransferResult(TransferResult transferResult) {
		this.transferResult = transferResult;
	}

	public TransferNotify getTransferNotify() {
		return transferNotify;
	}

	public void setTransferNotify(TransferNotify transferNotify) {
		this.transferNotify = transferNotify;
	}
}
