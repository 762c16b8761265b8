package com.syvalor.dboperate.dbtable.define.impl;

/**
 * A table, view or synonym as the loaders list it. The type string the database gives (TABLE,
 * VIEW, SYNONYM, T, V ...) is kept as is; VIEW or V marks the object as a view.
 */
public class TabSimpleInfo extends DBObject {

	private static final long serialVersionUID = 1L;

	private String tabType;

	public TabSimpleInfo() {
		super.objType = DBObject.OBJ_TABLE;
	}

	public String getTabName() {
		return super.objName;
	}

	public void setTabName(String tabName) {
		super.setObjName(tabName);
	}

	@Override
	public String getType() {
		return tabType != null ? tabType : super.getType();
	}

	public void setType(String type) {
		this.tabType = type;
		if ("VIEW".equalsIgnoreCase(type) || "V".equalsIgnoreCase(type)) {
			super.objType = DBObject.OBJ_VIEW;
		} else {
			super.objType = DBObject.OBJ_TABLE;
		}
	}
}
