/*
 * Supplies prepared DML statements as transfer source rows, with an unknown size and a position
 * that counts successfully fetched statements.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.transfer.SourceData;
import com.syvalor.dboperate.transfer.TransferConfig;

public class DBDmlSourceData implements SourceData{

	protected TransferConfig transferCfg;
	/**
	 * Starts at -1 so the first successful next() leaves currPos() at 0.
	 */
	private int posIndex=-1;
	protected PreParamStatement ppst;
	
	public DBDmlSourceData(TransferConfig transferCfg) {
		super();
		this.transferCfg = transferCfg;
		fetchDmls();
	}


	protected void fetchDmls(){
		
	}

	/* (non-Javadoc)
	 * @see com.syvalor.dboperate.transfer.SourceData#maybeSize()
	 */
	public int maybeSize() {
		return -1;
	}
	/* (non-Javadoc)
	 * @see com.syvalor.dboperate.transfer.SourceData#currPos()
	 */
	public int currPos() {
		return posIndex;
	}

	/**
	 * The position grows only when getNextDml reports a statement; a false result leaves currPos()
	 * unchanged.
	 */
	public boolean next() {
		boolean b = getNextDml();
		if(b){
			posIndex++;
			return true;
		}else{
			return false;
		}
	}
	
	protected boolean getNextDml(){
		return false;
	}

	/* (non-Javadoc)
	 * @see com.syvalor.dboperate.transfer.SourceData#currData()
	 */
	public PreParamStatement currData() {
		return this.ppst;
	}
	
}
