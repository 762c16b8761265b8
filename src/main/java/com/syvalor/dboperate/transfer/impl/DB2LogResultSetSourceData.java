/*
 * Feeds rows captured from a DB2 log stream into the transfer flow, acting both as the row source
 * the flow reads and as the listener the shared log receiver calls. The constructor configures the
 * singleton receiver from the source config, and startMonitor makes this object its sole listener.
 * Each commitTableList call picks the batch matching the configured source table, rewinds it and
 * drives the flow's row loop, where next() yields only rows whose data is Boolean TRUE.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableRow;
import com.syvalor.dboperate.transfer.SourceData;
import com.syvalor.dboperate.transfer.SourceDataCfg;
import com.syvalor.dboperate.transfer.dblog.DB2LogReceiver;
import com.syvalor.dboperate.transfer.dblog.DB2LogRecvListener;

import java.util.List;

public class DB2LogResultSetSourceData implements SourceData, DB2LogRecvListener{

	protected SourceDataCfg.DB2LogSourceDataCfg srcCfg;
	
	/**
	 * Counts rows accepted by next() across all batches and is never reset, so the first accepted
	 * row makes it 1.
	 */
	int pos=0;
	DB2LogReceiver db2LogRecv;
	DB2LogTransferFlowCtl flowCtl;
	DBTableObject currTabObj;
	public DB2LogResultSetSourceData(SourceDataCfg.DB2LogSourceDataCfg srcCfg){
		this.srcCfg = srcCfg;
		this.db2LogRecv = DB2LogReceiver.getInstance();
		this.db2LogRecv.setSourceDBId(srcCfg.getSourceDbid());
		this.db2LogRecv.setDbAlias(srcCfg.getDbAlias());
		this.db2LogRecv.setUser(srcCfg.getUser());
		this.db2LogRecv.setPwd(srcCfg.getPwd());
	}
	
	/**
	 * 实时数据，大小未知
	 */
	public int maybeSize() {
		return -1;
	}

	public int currPos() {
		return pos;
	}

	public boolean next() {
		boolean b = currTabObj.next();
		while(b){
			DBTableRow tabRow = currTabObj.getCurrRow();
			Boolean bObj = (Boolean) tabRow.getData();
			if(Boolean.TRUE.equals(bObj)){
				pos++;
				return b;
			}
			b = currTabObj.next();
		}
		return b;
	}
	
	/**
	 * 和获取结果集一样，读取一行
	 */
	public Object currData() {
		return currTabObj.getCurrRow();
	}

	public void startMonitor(DB2LogTransferFlowCtl flowCtl){
		this.flowCtl = flowCtl;
		
		this.db2LogRecv.removeAllListener();
		this.db2LogRecv.addListener(this);
		if(!this.db2LogRecv.isMonitorRun()){
			this.db2LogRecv.startLogMonitor();
		}
	}
	
	public void commitTableList(List<DBTableObject> tabList){
		if(tabList == null) return;
		boolean needExit = false;
		for (int i = 0; i < tabList.size(); i++) {
			DBTableObject tabObject = tabList.get(i);
			if(tabObject.getTableName().equalsIgnoreCase(this.srcCfg.getSourceTabName())){
				currTabObj = tabObject;
				
				currTabObj.reset();
				boolean b = flowCtl.superTransferAllData();
				if(!b){
					needExit = true;
				}
			}
			
		}
		
		// The monitor stops only after every matching table in the list was processed, and only if
		// any of their transfers returned false.
		if(needExit){
			this.db2LogRecv.requestStopLogMonitor();
		}
	}

	public void endMonitor(){
		this.flowCtl.overTransfer();
	}
}
