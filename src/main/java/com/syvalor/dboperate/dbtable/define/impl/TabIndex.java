/*
 * Serializable record of one indexed column as read from JDBC index metadata: the index name and
 * qualifier, its kind, one column name and its sort direction. It also has an indexRule field that
 * getTableIndexs does not fill.
 */
package com.syvalor.dboperate.dbtable.define.impl;

import java.io.Serializable;

public class TabIndex implements Serializable {

	private static final long serialVersionUID = 1L;
	private String indexName;
	private String indexQualifier;
	private String indexRule;
	private String indexKind;
	private String colStr;
	/**
	 * Sort direction text as the driver reports it; null when the driver returns no ASC_OR_DESC
	 * column.
	 */
	private String dirStr;

	/**
	 * Built on the first getFullName call and not reset by later setters. A null or empty
	 * qualifier gives the bare index name; otherwise qualifier and name are joined, e.g. Q and IX1
	 * give Q.IX1.
	 */
	private String fullName; 
	public String getFullName() {
		if (fullName == null) {
			if (indexQualifier == null || "".equals(indexQualifier)) {
				fullName = indexName;
			} else {
				fullName = indexQualifier + "." + indexName;
			}
		}
		return fullName;
	}
	
	public String getIndexQualifier() {
		return indexQualifier;
	}

	public void setIndexQualifier(String indexQualifier) {
		this.indexQualifier = indexQualifier;
	}

	public String getDirStr() {
		return dirStr;
	}

	public void setDirStr(String dirStr) {
		this.dirStr = dirStr;
	}

	public String getIndexRule() {
		return indexRule;
	}

	public void setIndexRule(String indexRule) {
		this.indexRule = indexRule;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getIndexKind() {
		return indexKind;
	}

	public void setIndexKind(String indexKind) {
		this.indexKind = indexKind;
	}

	public String getColStr() {
		return colStr;
	}

	public void setColStr(String colStr) {
		this.colStr = colStr;
	}

}
