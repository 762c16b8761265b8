package com.syvalor.dboperate.jdbc;

import com.syvalor.dboperate.jdbc.client.DBOperNetWorkClient;
import com.syvalor.dboperate.jdbc.transfer.JdbcReqObj;
import com.syvalor.dboperate.jdbc.transfer.JdbcRespObj;
import com.syvalor.dboperate.jdbc.transfer.SerResultSet;
import com.syvalor.dboperate.sqlwrapper.ResultSetWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Client-side result set of the remote jdbc service. It reads the rows of the current fragment
 * (SerResultSet) from a CachedRowSet; when they run out and the server has more, it fetches the
 * next fragment from the server-side result set named by remoteId.
 */
public class DBOperResultSet extends ResultSetWrapper {
	private DBOperNetWorkClient client;
	private String remoteId;
	private boolean allData;

	private DBOperResultSet(DBOperNetWorkClient client, String remoteId, SerResultSet srs) throws SQLException {
		super(null);
		this.client = client;
		this.remoteId = remoteId;
		fill(srs);
	}

	public static ResultSet instResultSet(DBOperNetWorkClient client, String serviceId, Object retObj) throws SQLException {
		return new DBOperResultSet(client, serviceId, (SerResultSet) retObj);
	}

	private void fill(SerResultSet srs) throws SQLException {
		CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
		crs.setMetaData(srs.getMetaData());
		int colCnt = srs.getMetaData().getColumnCount();
		for (Object[] row : srs.getRowDataList()) {
			crs.afterLast();
			crs.moveToInsertRow();
			for (int i = 1; i <= colCnt; i++) {
				if (row[i - 1] == null)
					crs.updateNull(i);
				else
					crs.updateObject(i, row[i - 1]);
			}
			crs.insertRow();
			crs.moveToCurrentRow();
		}
		crs.beforeFirst();
		allData = srs.isAllData();
		origResultSet = crs;
	}

	@Override
	public boolean next() throws SQLException {
		if (origResultSet.next())
			return true;
		if (allData)
			return false;
		JdbcRespObj respObj = client.invokeRemote(new JdbcReqObj("fetchMoreData", new Class<?>[0], remoteId, new Object[0]));
		fill((SerResultSet) respObj.getRetObj());
		return origResultSet.next();
	}

	@Override
	public void close() throws SQLException {
		origResultSet.close();
		client.addCloseRemoteObj(remoteId);
	}
}
