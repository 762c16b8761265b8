package com.syvalor.dboperate.dbtable.define.impl;

import java.io.Serializable;

/**
 * A constraint on a table: its name, its condition text and its kind.
 */
public class TabConstraint implements Serializable {

	private static final long serialVersionUID = 1L;

	private String constraintName;
	private String text;
	private String type;

	public String getConstraintName() {
		return constraintName;
	}

	public void setConstraintName(String constraintName) {
		this.constraintName = constraintName;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
