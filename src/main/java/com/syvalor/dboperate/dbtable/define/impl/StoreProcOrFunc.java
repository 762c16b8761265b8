/*
 * Procedure or function object: the type code doubles as the flag, OBJ_PROC for a procedure and
 * OBJ_FUNC for a function. The name lives in the inherited trimmed object name, alongside optional
 * DDL text.
 */
package com.syvalor.dboperate.dbtable.define.impl;

public class StoreProcOrFunc extends DBObject {

	private static final long serialVersionUID = 1L;

	public StoreProcOrFunc() {
		super.objType = DBObject.OBJ_PROC;
	}

	public boolean isStoreProc() {
		if (super.objType == DBObject.OBJ_PROC)
			return true;
		else
			return false;
	}

	public void setStoreProc(boolean storeProc) {
		if (storeProc) {
			super.objType = DBObject.OBJ_PROC;
		} else {
			super.objType = DBObject.OBJ_FUNC;
		}
	}

	public String getProcFuncName() {
		return super.objName;
	}

	public void setProcFuncName(String procFuncName) {
		super.setObjName(procFuncName);
	}

	private String ddl;

	public String getDdl() {
		return ddl;
	}

	public void setDdl(String ddl) {
		this.ddl = ddl;
	}
}
