package com.syvalor.dboperate.dbtable;

import java.io.Serializable;

import com.syvalor.dboperate.RecPageInfor;

/**
 * <PRE>
 * 功能(Function):DBTableOper按表查询的描述
 * kind:1 单主键(keyField,keyValue);2 多主键(keyFields,keyValues);
 *      3 字段等值过滤(fltFields,fltValues,orderStr,rpi);4 自由条件(fltStr,orderStr,rpi)
 * qryFields为空时查询全部字段,unQryFields中的字段不查询
 * </PRE>
 */
public class DBTableQueryInfor implements Serializable {

	private static final long serialVersionUID = 1L;

	private int kind;
	private String DBID;
	private String tableName;
	private String[] qryFields;
	private String[] unQryFields;
	private String keyField;
	private String keyValue;
	private String[] keyFields;
	private Object[] keyValues;
	private String[] fltFields;
	private Object[] fltValues;
	private String fltStr;
	private String orderStr;
	private RecPageInfor rpi;

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getDBID() {
		return DBID;
	}

	public void setDBID(String dBID) {
		DBID = dBID;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String[] getQryFields() {
		return qryFields;
	}

	public void setQryFields(String[] qryFields) {
		this.qryFields = qryFields;
	}

	public String[] getUnQryFields() {
		return unQryFields;
	}

	public void setUnQryFields(String[] unQryFields) {
		this.unQryFields = unQryFields;
	}

	public String getKeyField() {
		return keyField;
	}

	public void setKeyField(String keyField) {
		this.keyField = keyField;
	}

	public String getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}

	public String[] getKeyFields() {
		return keyFields;
	}

	public void setKeyFields(String[] keyFields) {
		this.keyFields = keyFields;
	}

	public Object[] getKeyValues() {
		return keyValues;
	}

	public void setKeyValues(Object[] keyValues) {
		this.keyValues = keyValues;
	}

	public String[] getFltFields() {
		return fltFields;
	}

	public void setFltFields(String[] fltFields) {
		this.fltFields = fltFields;
	}

	public Object[] getFltValues() {
		return fltValues;
	}

	public void setFltValues(Object[] fltValues) {
		this.fltValues = fltValues;
	}

	public String getFltStr() {
		return fltStr;
	}

	public void setFltStr(String fltStr) {
		this.fltStr = fltStr;
	}

	public String getOrderStr() {
		return orderStr;
	}

	public void setOrderStr(String orderStr) {
		this.orderStr = orderStr;
	}

	public RecPageInfor getRpi() {
		return rpi;
	}

	public void setRpi(RecPageInfor rpi) {
		this.rpi = rpi;
	}
}
