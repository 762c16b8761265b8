/*
 * Serializable base for the database objects the loaders list (tables, views, procedures,
 * functions, sequences), holding a name, schema, remark and an int type code. Subclasses set the
 * type code in their constructors and expose the name through their own accessors. getFullName
 * builds and caches a schema-qualified name, and getType turns the code into a display label.
 */
package com.syvalor.dboperate.dbtable.define.impl;

import java.io.Serializable;

public class DBObject implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public static final int OBJ_TABLE=1;
	public static final int OBJ_VIEW=2;
	public static final int OBJ_PROC=3;
	public static final int OBJ_FUNC=4;
	public static final int OBJ_SEQ=5;
	
	protected String objName="";
	protected String schemaName="";
	protected String remark="";
	protected int objType=OBJ_TABLE;
	
	/**
	 * Built on the first getFullName call and never reset, so a later setObjName or setSchemaName
	 * does not change the cached value.
	 */
	private String fullName; 
	public String getFullName() {
		if (fullName == null) {
			if (schemaName == null || "".equals(schemaName)) {
				fullName = objName;
			} else {
				// A PUBLIC schema, in any letter case, is left out: schema S with name T gives
				// S.T, while schema public with name T gives just T.
				if (!schemaName.equalsIgnoreCase("PUBLIC")) {
					fullName = schemaName + "." + objName;
				} else {
					fullName = objName;
				}
			}
		}
		return fullName;
	}
	
	public String getObjName() {
		return objName;
	}
	/**
	 * Null is ignored and the previous value kept; any other value is stored trimmed, as
	 * setSchemaName also does.
	 */
	public void setObjName(String objName) {
		if (objName != null) {
			this.objName = objName.trim();
		}
	}
	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		if (schemaName != null) {
			this.schemaName = schemaName.trim();
		}
	}
	public int getObjType() {
		return objType;
	}
	public void setObjType(int objType) {
		this.objType = objType;
	}
	public String getType() {
		switch (objType) {
		case OBJ_TABLE:
			return "TABLE";
		case OBJ_VIEW:
			return "VIEW";
		case OBJ_PROC:
			return "StoreProcedure";
		case OBJ_FUNC:
			return "Function";
		case OBJ_SEQ:
			return "Sequence";
		default:
			break;
		}
		return "ObjType:" + objType;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		if(remark!=null)
			this.remark = remark;
	}
	
    
}
