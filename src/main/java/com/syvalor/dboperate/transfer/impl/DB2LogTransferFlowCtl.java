/*
 * Runs a DB2 log transfer as an event-driven flow instead of a single pass. The constructor builds
 * the log source and installs it on the context. doItImpl reports the start, prepares the target
 * and then only starts log monitoring, so rows move later when the source calls
 * superTransferAllData for each batch. overTransfer ends the result and notifies the listener;
 * here it runs on a start-up failure and is also reachable through the source's endMonitor.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.transfer.SourceDataCfg;
import com.syvalor.dboperate.transfer.TransferContext;
import com.syvalor.dboperate.transfer.TransferNotify;
import com.syvalor.dboperate.transfer.TransferResult;
import com.syvalor.util.log.AbstractLogger;

public class DB2LogTransferFlowCtl extends GeneralTransferFlowCtl {

	
	public DB2LogTransferFlowCtl(TransferContext transferContext) {
		super(transferContext);
		SourceDataCfg.DB2LogSourceDataCfg transferCfg = (SourceDataCfg.DB2LogSourceDataCfg) this.transferContext.getTransferCfg().getSourceDataCfg();
		DB2LogResultSetSourceData db2LogSource = new DB2LogResultSetSourceData(transferCfg);
		//this.logger 不一定有了
		AbstractLogger logger = this.transferContext.getTransferCfg().getTransferLogger();
		db2LogSource.db2LogRecv.setLogger(logger);
		// Installing the source here lets the other methods reach it by casting getSourceData().
		this.transferContext.setSourceData(db2LogSource);
	}

	@Override
	protected void doItImpl() {	
		TransferResult transferResult = transferContext.getTransferResult();
		TransferNotify transferNotify = transferContext.getTransferNotify();
		try{
			transferResult.startTransfer();
			if(transferNotify!=null){
				try{
					transferNotify.transferStart(transferContext);
				}catch(Exception e){
					AbstractLogger logger = transferContext.getTransferCfg().getTransferLogger();
					if(logger!=null){
						logger.error("["+this.getTransferName()+"] transferNotify.transferStart error",e);
					}else{
						e.printStackTrace();
					}
				}
			}

			//清空数据等
			transferOnTarget.beforeTransfer();
			// Returns once monitoring has started; overTransfer is not called on this success
			// path, so the result stays open while log batches arrive.
			this.transferAllData();

		}catch(Exception e){
			logTransferException(e,false);
			overTransfer();
		}
	
	}

	public void overTransfer() {
		TransferResult transferResult = transferContext.getTransferResult();
		TransferNotify transferNotify = transferContext.getTransferNotify();
		transferResult.endTransfer();
		if(transferNotify!=null){
			try{
				transferNotify.transferEnd(transferContext);
			}catch(Exception ex){
				AbstractLogger logger = transferContext.getTransferCfg().getTransferLogger();
				if(logger!=null){
					logger.error("["+this.getTransferName()+"] transferNotify.transferEnd error",ex);
				}else{
					ex.printStackTrace();
				}
			}
		}
		
	}

	@Override
	protected boolean transferAllData() {
		DB2LogResultSetSourceData db2LogSource = (DB2LogResultSetSourceData) this.transferContext.getSourceData();
		db2LogSource.startMonitor(this);
		return true;
	}

	/**
	 * The overridden transferAllData only starts monitoring, so the source calls this to reach the
	 * inherited row-by-row loop.
	 */
	public boolean superTransferAllData(){
		return super.transferAllData();
	}

	@Override
	public void requestToStop(){
		DB2LogResultSetSourceData db2LogSource = (DB2LogResultSetSourceData) this.transferContext.getSourceData();
		db2LogSource.db2LogRecv.requestStopLogMonitor();
	}
}
