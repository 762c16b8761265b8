/*
 * Serializable record of one foreign key: its name, the referenced parent table, the referencing
 * child table, the columns on each side, and the delete and update rules as text.
 */
package com.syvalor.dboperate.dbtable.define.impl;

import java.io.Serializable;

public class TabForeign implements Serializable {

	private static final long serialVersionUID = 1L;
	private String foreignName;
	private String parentTabName;
	/**
	 * Comma-joined column list in key order, e.g. ID,VER. The parent and child lists line up
	 * position by position because both are appended from the same row.
	 */
	private String parentRefFields;
	private String childTabName;
	private String childRefFields;
	/**
	 * A rule name such as CASCADE or NO ACTION, or the raw JDBC code as digits when it is not one
	 * of the five known values.
	 */
	private String deleteRule;
	private String updateRule;

	public String getForeignName() {
		return foreignName;
	}

	public void setForeignName(String foreignName) {
		this.foreignName = foreignName;
	}

	public String getChildTabName() {
		return childTabName;
	}

	public void setChildTabName(String childTabName) {
		this.childTabName = childTabName;
	}

	public String getChildRefFields() {
		return childRefFields;
	}

	public void setChildRefFields(String childRefFields) {
		this.childRefFields = childRefFields;
	}

	public String getDeleteRule() {
		return deleteRule;
	}

	public void setDeleteRule(String deleteRule) {
		this.deleteRule = deleteRule;
	}

	public String getUpdateRule() {
		return updateRule;
	}

	public void setUpdateRule(String updateRule) {
		this.updateRule = updateRule;
	}

	public String getParentTabName() {
		return parentTabName;
	}

	public void setParentTabName(String parentTabName) {
		this.parentTabName = parentTabName;
	}

	public String getParentRefFields() {
		return parentRefFields;
	}

	public void setParentRefFields(String parentRefFields) {
		this.parentRefFields = parentRefFields;
	}
}
