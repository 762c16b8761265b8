/*
 * Moves each source row by executing the current source's prepared DML statement on the target
 * database, then returns the result of the shared onTransferARow hook.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.transfer.TransferContext;

public class DBDmlTransfer extends GeneralTransferOnTarget {

	public DBDmlTransfer(TransferContext transferContext) {
		super(transferContext);
	}

	@Override
	public boolean transferARow() {
		doDml();
		return onTransferARow();
	}

	private void doDml(){
		PreParamStatement ppst = ((DBDmlSourceData)transferContext.getSourceData()).currData();
		DBOper oper = getDBOper();
		oper.executePreSQL(transferContext.getTransferCfg().getTargetDbid(),ppst);
	}
	
}
