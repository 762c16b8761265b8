/*
 * Pairs one prepared SQL string with a list of parameter rows for batch execution.
 * toPreParamStatement replays the rows into a PreParamStatement: one insertNext per row, with
 * element j set at 1-based index j+1. Both it and toString need ppsList to be non-null; an empty
 * list gives a statement with the SQL and no rows.
 */
package com.syvalor.dboperate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 预编译语句和批记录参数列表结构
 */
public final class PreParamStat implements Serializable {

	private static final long serialVersionUID = 1L;
	private String preSql;
	private ArrayList<PreParam[]> ppsList;

	public PreParamStat() {}

	/**
	 * @param preSql
	 * @param ppsList
	 */
	public PreParamStat(String preSql, ArrayList<PreParam[]> ppsList) {
		this.preSql = preSql;
		this.ppsList = ppsList;
	}

	/**
	 * @return Returns the ppsList.
	 */
	public ArrayList<PreParam[]> getPpsList() {
		return ppsList;
	}
	/**
	 * @return Returns the preSql.
	 */
	public String getPreSql() {
		return preSql;
	}
	/**
	 * @param list The ppsList to set.
	 */
	public void setPpsList(ArrayList<PreParam[]> list) {
		ppsList = list;
	}
	/**
	 * @param sql The preSql to set.
	 */
	public void setPreSql(String sql) {
		preSql = sql;
	}

	/**
	 * 转化PreParamStatement
	 */
	public PreParamStatement toPreParamStatement() {
		PreParamStatement ppst = new PreParamStatement(preSql);
		PreParam[] pps;
		for (int i = 0; i < ppsList.size(); i++) {
			pps = ppsList.get(i);
			// insertNext is called once per row before that row's values are set.
			ppst.insertNext();
			for (int j = 0; j < pps.length; j++) {
				// Each element's type and value are copied as is; a null element in a row throws
				// NullPointerException here.
				ppst
						.setTypeAndData(j + 1, pps[j].getType(), pps[j]
								.getObj());
			}
		}
		return ppst;
	}
	public String toString(){
		StringBuffer sbf = new StringBuffer(100);
		PreParam[] pps;
		sbf.append("SQL:").append(preSql).append("\n");
		for (int i = 0; i < ppsList.size(); i++) {
			pps = ppsList.get(i);
			for (int j = 0; j < pps.length; j++) {
				// The row index is written before every parameter. For example, row 0 with two
				// parameters prints "0:", the first parameter, "0:", then the second.
				sbf.append(i).append(":\n");
				sbf.append(pps[j].toString()).append("\n");
			}
		}
		return sbf.toString();
	}
}
