/*
 * Inserts every source row into the target table, first emptying the table when replace mode is
 * configured. The insert statement is prepared once, and its parameters are refilled for each row
 * from the field maps.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.dboperate.dbtable.DBTableRow;
import com.syvalor.dboperate.transfer.TransferConfig;
import com.syvalor.dboperate.transfer.TransferContext;

import java.util.List;

public class DBInsertReplaceTransfer extends DBTransfer {

	protected PreParamStatement insertPpst;
	
	public DBInsertReplaceTransfer(TransferContext transferContext) {
		super(transferContext);
		insertPpst = newInsertPpst();
	}

	protected void doInsert(){
		DBTableRow tabRow = (DBTableRow) transferContext.getSourceData().currData();
		TransferConfig transferCfg = transferContext.getTransferCfg();
		DBOper dbOper = getDBOper();
		List<TransferConfig.FieldMap> fldMapList =  transferCfg.getFieldMapList();
		int paramIndex = 1;
		for (int i = 0; i < fldMapList.size(); i++) {
			TransferConfig.FieldMap fldMap = fldMapList.get(i);
			// Maps in MAP_DB_FN mode bind no parameter, so parameter numbers stay consecutive;
			// with maps a, f, b where f is such a map, a is 1 and b is 2.
			if(fldMap.getMapMode()==TransferConfig.FieldMap.MAP_DB_FN) continue;
			
			Object tgtValue = getTargetValue(tabRow, fldMap);
			insertPpst.setData(paramIndex++, tgtValue);
		}
		
		dbOper.executePreSQL(transferCfg.getTargetDbid(),insertPpst);
		transferContext.getTransferResult().IncInsertCnt();
	}

	@Override
	public void beforeTransfer() {
		TransferConfig transferCfg = transferContext.getTransferCfg();
		int currMode = transferCfg.getTransferMode();
		if(currMode ==TransferConfig.TRANSFER_DB_REPLACE){
			DBTableOper tabOper = getDBTableOper();
			// Truncation happens only in replace mode and is recorded on the result.
			tabOper.truncateTable(transferCfg.getTargetDbid(), transferCfg.getTargetTableName());
			transferContext.getTransferResult().setTruncateTab(true);
		}	
	}

	@Override
	public boolean transferARow() {
		doInsert();
		return this.onTransferARow();
	}

}
