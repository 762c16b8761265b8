/*
 * Serializable holder that pairs a row set with its paging info so both can be returned together;
 * it only stores and returns the two references.
 */
package com.syvalor.dboperate;

import java.io.Serializable;

import javax.sql.RowSet;

/**
 * 数据集以及分页信息
 * 
 */
public final class RowSetAndPageInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private RowSet rowSet;
	private RecPageInfor rpi;
	
	public RowSet getRowSet() {
		return rowSet;
	}
	public RecPageInfor getRpi() {
		return rpi;
	}
	public void setRowSet(RowSet set) {
		rowSet = set;
	}
	public void setRpi(RecPageInfor infor) {
		rpi = infor;
	}
}
