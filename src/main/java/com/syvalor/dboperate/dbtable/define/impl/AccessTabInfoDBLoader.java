/*
 * Table metadata loader for Access that takes column definitions from an empty probe query's
 * result-set metadata instead of getColumns, and never marks primary-key columns.
 */
package com.syvalor.dboperate.dbtable.define.impl;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;

import java.sql.DatabaseMetaData;

public class AccessTabInfoDBLoader extends GeneralTabInfoDBLoader {

	public AccessTabInfoDBLoader(GetConnection getConn) {
		super(getConn);
	}

	/**
	 * This path reads only name, type, display size and scale, so fields come back without
	 * nullability, remark or key flag.
	 */
	@Override
	public TabFieldDef[] getTableFields(String DBID,String schema, String tabName) {
		return super.getTableFieldsBySql(DBID, schema, tabName);
	}

	@Override
	protected void getTablePrimaryKeys(DatabaseMetaData dmd,
			TabFieldDef[] flds, String schema, String tabName) {
		//	Access不能获取主键信息
	}

}
