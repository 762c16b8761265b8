/*
 * Reads transfer source rows from a JDBC result set, copying each row's columns into a table
 * object built from the result set's metadata. setResultSet must be called before next(), since it
 * supplies the cursor, rewinds the position and builds that table object. maybeSize estimates the
 * row count by running a count query derived from the configured source statement and caches the
 * answer.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.SQLAnalyse;
import com.syvalor.dboperate.SQLAnalyseGeneral;
import com.syvalor.dboperate.dbtable.DBTableColumn;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableRow;
import com.syvalor.dboperate.transfer.SourceData;
import com.syvalor.dboperate.transfer.SourceDataCfg;
import com.syvalor.util.obj.ObjFactory;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DBResultSetSourceData implements SourceData{

	protected SourceDataCfg.SqlSourceDataCfg sqlSourceCfg;
	private DBTableObject tabObj;
	private ResultSet rs;
	/**
	 * -1 means not yet counted; after the first maybeSize call it holds the parsed count.
	 */
	private int maybeSize=-1;
	private int posIndex=-1;
	
	public DBResultSetSourceData(SourceDataCfg.SqlSourceDataCfg srcCfg) {
		super();
		this.sqlSourceCfg = srcCfg;
	}
	
	protected DBOper getDBOper(){
		return (DBOper) ObjFactory.getInstance().getObjectByKey("DBOper");
	}

	public boolean next() {
		boolean b;
		try {
			b = rs.next();
		} catch (SQLException e) {
			// SQL errors are rethrown unchecked because next() declares no checked exception.
			throw new RuntimeException(e);
		}
		if(b){
			posIndex++;
			
			DBTableColumn tabCol = tabObj.getColInfor();
			int colCnt = tabCol.size();
			for (int i = 0; i < colCnt; i++) {
				// Result set columns are 1-based while table fields are 0-based, so field i takes
				// column i + 1.
				tabObj.setTableFieldValue(rs, i + 1, i);
			}
		}
		
		return b;
	}

	/* (non-Javadoc)
	 * @see com.syvalor.dboperate.transfer.SourceData#maybeSize()
	 */
	public int maybeSize() {
		if(maybeSize==-1){
			DBOperImpl dbOper = (DBOperImpl) ObjFactory.getInstance().getObjectByKey("DBOper");
			ConnectionCfg connCfg =  dbOper.getGetConnection().getConnectionCfg(sqlSourceCfg.getSourceDbid());
			SQLAnalyse sqlAnalyse = SQLAnalyseGeneral.getSQLAnalyse(
					connCfg,null,null, sqlSourceCfg.getSourcePpst());
			PreParamStatement cntPpst = sqlAnalyse.getCntSQL();
			String cntValue = dbOper.getFirstValueFromPreQuery(sqlSourceCfg.getSourceDbid(), cntPpst, false, "0");
			maybeSize = Integer.parseInt(cntValue);
		}
		return maybeSize;
	}
	/* (non-Javadoc)
	 * @see com.syvalor.dboperate.transfer.SourceData#currPos()
	 */
	public int currPos() {
		return posIndex;
	}

	void setResultSet(ResultSet rs) {
		this.posIndex = -1;
		this.rs = rs;
		tabObj = DBTableObject.getTabObjMetaFromResultSet(rs);		
	}

	/* (non-Javadoc)
	 * @see com.syvalor.dboperate.transfer.SourceData#currData()
	 */
	public DBTableRow currData() {
		// Before setResultSet no table object exists, so null is returned.
		if(tabObj!=null){
			return tabObj.getCurrRow();
		}
		
		return null;
	}
	
}
