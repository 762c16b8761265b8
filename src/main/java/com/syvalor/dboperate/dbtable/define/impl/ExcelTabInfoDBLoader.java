/*
 * Metadata loader for Excel sources that lists tables through the general JDBC path but wraps each
 * name in brackets, reads columns through the probe query, and reports no keys or indexes.
 */
package com.syvalor.dboperate.dbtable.define.impl;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;

import java.sql.DatabaseMetaData;

public class ExcelTabInfoDBLoader extends GeneralTabInfoDBLoader {

	public ExcelTabInfoDBLoader(GetConnection getConn) {
		super(getConn);
	}

	@Override
	public TabSimpleInfo[] getTables(String DBID,String[] schemaArr, String[] tabPatternArr) {
		TabSimpleInfo[] tsis=super.getTables(DBID,schemaArr, tabPatternArr);
		if(tsis!=null){
			for(int i=0;i<tsis.length;i++){
				TabSimpleInfo tsi=tsis[i];
				// The objects in the returned array are changed in place, e.g. a table name
				// Sheet1$ becomes [Sheet1$].
				tsi.setTabName('['+tsi.getTabName()+']');
			}
			return tsis;
		}else{
			return tsis;
		}
	}

	@Override
	public TabFieldDef[] getTableFields(String DBID,String schema, String tabName) {
				
		// The probe query yields fields without nullability, remarks or key flags.
		return getTableFieldsBySql(DBID,schema,tabName);	
	}

	@Override
	protected void getTablePrimaryKeys(DatabaseMetaData dmd,
			TabFieldDef[] flds, String schema, String tabName) {
		//	Excel不能获取主键信息

	}

	/**
	 * Returns null rather than an empty array, so callers have to test for null.
	 */
	@Override
	public TabIndex[] getTableIndexs(String DBID,String schema, String tabName) {
		//Excel不支持
		return null;
	}

}
