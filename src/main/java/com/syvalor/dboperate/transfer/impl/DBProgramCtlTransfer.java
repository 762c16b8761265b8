/*
 * Lets a configured expression choose, row by row, whether the target gets an insert, an update, a
 * delete or a skip. It reuses the parent's key lookup, insert and update logic and adds a delete
 * statement, prepared once and bound with the row's primary key values in key-field order.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.dboperate.dbtable.DBTableRow;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.transfer.TransferConfig;
import com.syvalor.dboperate.transfer.TransferContext;
import com.syvalor.exp.Expression;

import java.util.List;

public class DBProgramCtlTransfer extends DBInsertOrUpdSkipTransfer {

	protected PreParamStatement delPpst;
	
	public DBProgramCtlTransfer(TransferContext transferContext) {
		super(transferContext);
		delPpst = newDeletePpst();
	}
	
	private void doDelete(){
		DBTableRow tabRow = (DBTableRow) transferContext.getSourceData().currData();
		TransferConfig transferCfg = transferContext.getTransferCfg();
		DBOper dbOper = getDBOper();
		DBTableOper tabOper = getDBTableOper();
		DBTableInfor tabInfo = tabOper.getTabInfor(transferCfg.getTargetDbid(), transferCfg.getTargetTableName());
		
		List<TransferConfig.FieldMap> fldMapList =  transferCfg.getFieldMapList();
		String[] keyFlds = tabInfo.getKeyFields();
		int paramIndex = 1;
		for (int i = 0; i < keyFlds.length; i++) {
			TransferConfig.FieldMap fldMap = null;
			for (int j = 0; j < fldMapList.size(); j++) {
				fldMap = fldMapList.get(j);
				if(fldMap.getTargetFieldName().equals(keyFlds[i])){
					break;
				}
				
				fldMap = null;
			}
			// Every target key field must be mapped, or the row fails with a RuntimeException
			// before any delete runs.
			if(fldMap==null){
				throw new RuntimeException("not found field["+keyFlds[i]+"] in field map list");
			}
			
			Object tgtValue = getTargetValue(tabRow, fldMap);
			delPpst.setData(paramIndex++, tgtValue);
		}
		
		dbOper.executePreSQL(transferCfg.getTargetDbid(),delPpst);
		transferContext.getTransferResult().IncDeleteCnt();
	}
	
	
	@Override
	public boolean transferARow() {
		Expression actionExp = transferContext.getTransferCfg().getTargetActionExp();
		// The current source row is exposed to the expression as the variable source before
		// evaluation.
		expContext.setVarValue("source", this.transferContext.getSourceData().currData());
		// 1:insert 2:update 3:delete 4:skip
		int dbAction = actionExp.getNumberResult(expContext).intValue();
		// The numeric result is cut to an int; a value matching no action constant, for example 7,
		// changes nothing on the target and counts nothing, but onTransferARow still runs.
		switch(dbAction){
		case TransferConfig.TARGET_ACTION_INSERT :
			doInsert();
			break;
		case TransferConfig.TARGET_ACTION_UPDATE :
			doUpdate();
			break;
		case TransferConfig.TARGET_ACTION_DELETE :
			doDelete();
			break;
		case TransferConfig.TARGET_ACTION_SKIP :
			transferContext.getTransferResult().IncSkipCnt();
			break;
		default :
			break;
		}
		
		return this.onTransferARow();
	}

}
