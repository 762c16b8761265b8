package com.syvalor.dboperate.dbtable.define.impl;

import java.io.Serializable;

/**
 * A trigger on a table, with the SQL that creates it and the database's validity flag.
 */
public class TabTrigger implements Serializable {

	private static final long serialVersionUID = 1L;

	private String schema;
	private String triggerName;
	private String createSQL;
	private String valid;

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public String getCreateSQL() {
		return createSQL;
	}

	public void setCreateSQL(String createSQL) {
		this.createSQL = createSQL;
	}

	public String getValid() {
		return valid;
	}

	public void setValid(String valid) {
		this.valid = valid;
	}
}
