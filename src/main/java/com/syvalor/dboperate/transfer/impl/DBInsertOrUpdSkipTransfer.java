/*
 * Writes each source row into the target table by first counting target rows with the same primary
 * key, then inserting when none match and otherwise updating or skipping depending on the
 * configured transfer mode. The check and update statements are prepared once in the constructor
 * and refilled for each row. Key values are found by matching each target key field to a field map
 * by target name, and every parameter value comes from getTargetValue on the current source row.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.dboperate.dbtable.DBTableRow;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.transfer.TransferConfig;
import com.syvalor.dboperate.transfer.TransferContext;
import com.syvalor.util.DBOperUtil;

import java.util.List;

public class DBInsertOrUpdSkipTransfer extends DBInsertReplaceTransfer{

	protected PreParamStatement chkPpst;
	protected PreParamStatement updPpst;
	
	public DBInsertOrUpdSkipTransfer(TransferContext transferContext) {
		super(transferContext);
		chkPpst = newCheckPpst();
		updPpst = newUpdatePpst();
	}

	protected boolean checkTargetExists(){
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
			// A key field with no mapping aborts the row with a RuntimeException, since the key
			// parameters would otherwise be incomplete.
			if(fldMap==null){
				throw new RuntimeException("not found field["+keyFlds[i]+"] in field map list");
			}
			
			Object tgtValue = getTargetValue(tabRow, fldMap);
			chkPpst.setData(paramIndex++, tgtValue);
		}
		
		String cnt = dbOper.getFirstValueFromPreQuery(transferCfg.getTargetDbid(), chkPpst, false, null);
		// A null or "0" count means no target row has this key; any other string, such as "1",
		// counts as existing.
		if(cnt==null||cnt.equals("0")){
			return false;
		}else{
			return true;
		}
	}

	protected void doUpdate(){
		DBTableRow tabRow = (DBTableRow) transferContext.getSourceData().currData();
		TransferConfig transferCfg = transferContext.getTransferCfg();
		DBOper dbOper = getDBOper();
		DBTableOper tabOper = getDBTableOper();
		DBTableInfor tabInfo = tabOper.getTabInfor(transferCfg.getTargetDbid(), transferCfg.getTargetTableName());
		
		List<TransferConfig.FieldMap> fldMapList =  transferCfg.getFieldMapList();
		String[] keyFlds = tabInfo.getKeyFields();
		int paramIndex = 1;
		// Parameters are bound set columns first and key columns after, in field-map order,
		// skipping MAP_DB_FN maps; for example, with maps a, k, b and key k, a is 1, b is 2 and k
		// is 3.
		for (int i = 0; i < fldMapList.size(); i++) {
			TransferConfig.FieldMap fldMap = fldMapList.get(i);
			// 主键字段和常量映射不参与更新的 set 部分
			if(DBOperUtil.indexOf(fldMap.getTargetFieldName(), keyFlds)!=-1
					||
					fldMap.getMapMode()==TransferConfig.FieldMap.MAP_DB_FN)
				continue;
			Object tgtValue = getTargetValue(tabRow, fldMap);
			updPpst.setData(paramIndex++, tgtValue);
		}
		
		for (int i = 0; i < keyFlds.length; i++) {
			TransferConfig.FieldMap fldMap = null;
			for (int j = 0; j < fldMapList.size(); j++) {
				fldMap = fldMapList.get(j);
				if(fldMap.getTargetFieldName().equals(keyFlds[i])){
					break;
				}
				
				fldMap = null;
			}
			if(fldMap==null){
				throw new RuntimeException("not found field["+keyFlds[i]+"] in field map list");
			}
			
			Object tgtValue = getTargetValue(tabRow, fldMap);
			updPpst.setData(paramIndex++, tgtValue);
		}
		
		dbOper.executePreSQL(transferCfg.getTargetDbid(),updPpst);
		transferContext.getTransferResult().IncUpdateCnt();
	}
	
	@Override
	public boolean transferARow() {
		boolean b = checkTargetExists();
		if(b){
			int currMode = transferContext.getTransferCfg().getTransferMode();
			if(currMode ==TransferConfig.TRANSFER_DB_INSERTORUPDATE){
				doUpdate();
			}else{
				// Any mode other than insert-or-update leaves the existing target row unchanged
				// and only counts a skip.
				transferContext.getTransferResult().IncSkipCnt();
			}
		}else{
			doInsert();
		}
		return this.onTransferARow();
	}

}
