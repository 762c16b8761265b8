/*
 * Table model whose key field defaults to "ID" with generation kind 0; its two overridden
 * key-generation setters throw DBException instead of changing these.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.DBException;

/**
 * <PRE>
 * 功能(Function):UUID长字符串为主键的抽象DB模型
 * </PRE>
 */
public class DBUUIDTabObject extends DBTableObject {

	private static final long serialVersionUID = 1L;

	public DBUUIDTabObject() {
		this("ID");
	}

	public DBUUIDTabObject(String sKey) {
		this.keyField = sKey;
		this.keyGenerateKind = 0;
	}

	@Override
	public void setKeyGenerateKind(int keyGenerateKind) {
		throw new DBException("此子类固定主键和主键产生器,不能指定!");
	}

	@Override
	public void setKeyFieldGenerator(String fieldName, int generateKind) {
		throw new DBException("此子类固定主键和主键产生器,不能指定!");
	}

}
