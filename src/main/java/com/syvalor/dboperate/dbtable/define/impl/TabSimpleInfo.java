package com.syvalor.dboperate.dbtable.define.impl;

/**
 * A table, view or synonym as the loaders list it. The type string the database gives (TABLE,
 * VIEW, SYNONYM, T, V ...) sets the object type: VIEW or V marks a view, anything else a table.
 */
public class TabSimpleInfo extends DBObject {

	private static final long serialVersionUID = 1L;

	public String getTabName() {
		return super.objName;
	}

	public void setTabName(String tabName) {
		super.setObjName(tabName);
	}

	public void setType(String type) {
		if ("VIEW".equalsIgnoreCase(type) || "V".equalsIgnoreCase(type)) {
			super.objType = DBObject.OBJ_VIEW;
		} else {
			super.objType = DBObject.OBJ_TABLE;
		}
	}
}
