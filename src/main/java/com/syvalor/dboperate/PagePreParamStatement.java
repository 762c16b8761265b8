/*
 * Prepared statement that also keeps the original SQL used to build paging SQL, and appends it
 * through the fillOtherInfo hook.
 */
package com.syvalor.dboperate;

/**
 * 分页PreParamstatement
 */
class PagePreParamStatement extends PreParamStatement {

	private static final long serialVersionUID = 1L;

	//只用于自动生成分页sql
	private String origSql;

	public String getOrigSql() {
		return origSql;
	}

	public void setOrigSql(String origSql) {
		this.origSql = origSql;
	}

	protected void fillOtherInfo(StringBuffer sbf) {
		sbf.append(";\norigSql:").append(origSql);
	}
}
