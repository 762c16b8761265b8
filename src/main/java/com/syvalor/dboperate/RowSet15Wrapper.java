/*
 * Concrete wrapper that builds a CachedLimitedRowSetImpl with fresh metadata and fills it through
 * the base class's context-aware fill, turning SQL errors into DBException.
 */
package com.syvalor.dboperate;

import com.sun.rowset.CachedRowSetImpl;

import java.sql.SQLException;

import javax.sql.RowSet;
import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * 基于CachedRowSetImpl的RowSet实现
 *
 */
public class RowSet15Wrapper extends RowSetWrapper {

	@Override
	public int getCount(RowSet rs) {
		CachedRowSetImpl crst = (CachedRowSetImpl)rs; 
		return crst.size();
	}

	/**
	 * 设置截至sql条数（如果开启）
	 * @param context 上下文
	 * @param rs 数据集
	 */
	protected void resetLimitedRow(ResultSetWrapperContext context,RowSet rs) {
		// Sets the row set's max rows to the logging threshold and aligns the static limit of
		// CachedLimitedRowSetImpl with the connection's large-row count, resetting it to 0 when
		// that count is 0 or negative; with no config nothing is changed.
		ConnectionCfg connCfg = context.connCfg;
		if(connCfg != null) {
			try {
				rs.setMaxRows(connCfg.getLogSqlRowCnt());
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			if(connCfg.getLargeRowCnt() > 0) {
				// CachedLimitedRowSetImpl的限制条数是静态的，可能已被其他线程修改，按本次连接配置重新设置
				if(CachedLimitedRowSetImpl.getLimitRows() != connCfg.getLargeRowCnt()) {
					CachedLimitedRowSetImpl.setLimitRows(connCfg.getLargeRowCnt());
				}
			}else {
				CachedLimitedRowSetImpl.setLimitRows(0);
			}
		}
	}

	@Override
	public RowSet getRowSet(ResultSetWrapperContext context) {
		try {
			CachedLimitedRowSetImpl crst = new CachedLimitedRowSetImpl();
			RowSetMetaDataImpl RowSetMD=new RowSetMetaDataImpl();
			crst.setMetaData(RowSetMD);
			fillRowSetAndMeta(crst, RowSetMD,context);
			return crst;
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

}
