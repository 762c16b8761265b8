/*
 * Copies JDBC result sets into in-memory row sets: initMetaData mirrors column names, labels,
 * types and numeric precision and scale, updateRowData copies one column value chosen by its SQL
 * type, and the fill methods push each row through the insert row and then rewind the row set to
 * before the first row. The context-aware fill also logs at multiples of the logging threshold and
 * throws once the large-row count is passed, and a page size caps how many rows are copied.
 * Subclasses supply the concrete row set and its row count; getRowSet_OnlyMeta returns an empty
 * row set with metadata that fillRowSet can append to.
 */
package com.syvalor.dboperate;

import com.sun.rowset.CachedRowSetImpl;
import com.syvalor.dboperate.jdbc.ser.DBBlob;
import com.syvalor.dboperate.jdbc.ser.DBClob;
import com.syvalor.dboperate.jdbc.ser.DBNClob;
import com.syvalor.util.stream.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.RowSet;
import javax.sql.RowSetMetaData;
import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * RowSet实现
 *
 */
public abstract class RowSetWrapper {

	public abstract int getCount(RowSet rs);

	/** 从ResultSetWrapperContext获取RowSet */
	public abstract RowSet getRowSet(ResultSetWrapperContext context);
	
	/** 初始化RowSetMetaData信息 */
	public static void initMetaData(RowSetMetaData RowSetMD,ResultSetMetaData rsmd) {
		try {
			//计算columnCount:
			int columnCount = rsmd.getColumnCount();
			RowSetMD.setColumnCount(columnCount);
			//填入各column的信息:
			for (int j=1;j<=columnCount;j++)
			{
				RowSetMD.setColumnName(j,rsmd.getColumnName(j));//设置列名
				RowSetMD.setColumnLabel(j, rsmd.getColumnLabel(j));
				int sqlType = rsmd.getColumnType(j); 
				// A type the metadata object rejects is reported on standard error and skipped, so
				// one unusual column does not stop the copy.
				try {
					RowSetMD.setColumnType(j,sqlType);
				}catch(SQLException e) {
					System.err.println("RowSetWrapper.initMetaData_rowSetMetaData.setColumnType("+RowSetMD.getColumnName(j)+","+sqlType+") error:"+ e.toString()+";skip it!");
				}
				// NUMERIC/DECIMAL列需同时设置精度和小数位
				if (sqlType==Types.NUMERIC || sqlType==Types.DECIMAL) {
					int precision=rsmd.getPrecision(j);
					RowSetMD.setPrecision(j,precision);
					int scale = rsmd.getScale(j);
					// A negative scale from the driver is not copied, leaving the metadata's own
					// scale for that column.
					if (scale >= 0) {
						RowSetMD.setScale(j, scale);
					}
	
				}
			}
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	/** 
	 * 插入一个数据
	 * @param sqlType JDBC类型 int
	 */
	static void updateRowData(RowSet crst,int j,int sqlType,ResultSet rst) {
		try {
			// Each case reads with the getter that matches the column type; the wasNull check
			// after the switch then sets the column to null whenever the last read returned SQL
			// NULL.
			switch (sqlType) {
			case Types.DATE:				crst.updateDate(j, rst.getDate(j));	break;
			case Types.TIME:				crst.updateTime(j, rst.getTime(j));	break;
			case Types.TIMESTAMP:			crst.updateTimestamp(j, rst.getTimestamp(j));	break;
			case Types.DECIMAL:
			case Types.NUMERIC:{
				// 值为null时不更新，由下面的wasNull处理
				BigDecimal bigDec = rst.getBigDecimal(j);
				if (bigDec != null) {
					crst.updateBigDecimal(j, bigDec);
				}
				break;
			}
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR: 		crst.updateString(j, rst.getString(j));	break;
			case Types.FLOAT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.DOUBLE:
			case Types.BIGINT:		
				crst.updateObject(j,rst.getObject(j));
				break;
			case Types.CLOB:{
				Clob clob = rst.getClob(j);
				if (clob != null) {
					crst.updateObject(j,new DBClob(clob));
				}
				break;
			}
			case Types.BLOB:{
				Blob blob = rst.getBlob(j);
				if (blob != null) {
					crst.updateObject(j,new DBBlob(blob));
				}
				break;
			}
			case Types.BINARY: 
			case Types.VARBINARY:{
				crst.updateBytes(j, (byte[])rst.getObject(j));
				break;
			}
			case Types.LONGVARBINARY:{
				// The whole binary stream is read into memory, starting from a 4096-byte buffer
				// that grows as needed.
				InputStream is = rst.getBinaryStream(j);
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
				StreamUtil.inputStreamMoveOutputStream(is, baos);
				crst.updateBytes(j,baos.toByteArray());
				break;
			}
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:crst.updateObject(j, rst.getNString(j));break;
			case Types.NCLOB:{
				NClob nclob = rst.getNClob(j);
				if (nclob != null) {
					crst.updateObject(j,new DBNClob(nclob));
				}
				break;
			}
			// These types are refused with a DBException, which ends the whole fill.
			case Types.ROWID:
			case Types.SQLXML:
			case Types.DISTINCT:	
			case Types.STRUCT:
			case Types.ARRAY:
				throw new DBException("not support type:"+sqlType);
			default:{				
				crst.updateObject(j,rst.getObject(j));	break;
			}
			}
			if (rst.wasNull()) {
				// 数据库值为null时，将该列显式置为null
				crst.updateNull(j);
			}
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	/**
	 * 将ResultSet填充到数据集中
	 * @param crst 数据集
	 * @param RowSetMD 包含元数据的对象
	 * @param resultSet 同JDBC的ResultSet对象
	 * @param rpi 分页信息
	 */
	protected void fillRowSetAndMeta(RowSet crst,RowSetMetaData RowSetMD,ResultSet resultSet,RecPageInfor rpi) {
		try {
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int columnCount = rsmd.getColumnCount();
			initMetaData(RowSetMD, rsmd);
			// The loop calls next before checking the page size, so with 20 per page a 21st row is
			// still read from the result set but not copied; i counts copied rows from 1.
			for(int i=1;resultSet.next() && (rpi == null || i<=rpi.cntPerPage);i++)
			{
				crst.moveToInsertRow();//把操作点移至插入行
				//字段内容依次输入数据集
				for (int j=1;j<=columnCount;j++)
				{
					//获得列类型
					int sqlType = rsmd.getColumnType(j); 
					updateRowData(crst,j,sqlType,resultSet);
				}
				crst.insertRow();//插入该行
				crst.moveToCurrentRow();//操作点移至当前行
				crst.next();
			}
			// Rewinds so callers start reading at the first copied row.
			crst.beforeFirst();
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	/**
	 * 将ResultSet填充到数据集中(记录日志，设置行条数限制)
	 * @param crst 数据集
	 * @param RowSetMD 包含元数据的对象
	 * @param context RowSet上下文
	 */
	protected void fillRowSetAndMeta(RowSet crst,RowSetMetaData RowSetMD,ResultSetWrapperContext context) {
		try {
			ResultSet resultSet = context.resultSet;
			RecPageInfor rpi = context.rpi;
			ConnectionCfg connCfg = context.connCfg;
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int columnCount = rsmd.getColumnCount();
			initMetaData(RowSetMD, rsmd);
			// Here i counts rows read, and the logging and large-row checks run before the page
			// check, so they also see the first row beyond the page.
			for(int i=1;resultSet.next();i++)
			{
				//记录大sql
				if (connCfg != null) {
					// Fires at each multiple of the logging threshold, e.g. rows 1000, 2000 and
					// 3000 for a threshold of 1000, but logSql() without a count only writes the
					// first of these.
					if(i % connCfg.getLogSqlRowCnt() == 0){
						context.logSql();
					}
					// Checked before the page break: with a large-row count of 5000 and no earlier
					// break, row 5001 logs with 5000 and throws. A count of 0 or less sets no limit.
					if(connCfg.getLargeRowCnt() > 0 && i > connCfg.getLargeRowCnt()) {
						context.logSql(connCfg.getLargeRowCnt());
						throw new DBException("fetch "+connCfg.getLargeRowCnt()+" records,it is forbidden");
					}
				}
				// With 20 per page the 21st row is read and checked but not copied, and the loop
				// ends.
				if (rpi != null && i > rpi.cntPerPage) {
					break;
				}
				crst.moveToInsertRow();//把操作点移至插入行
				//字段内容依次输入数据集
				for (int j=1;j<=columnCount;j++)
				{
					//获得列类型
					int sqlType = rsmd.getColumnType(j); 
					updateRowData(crst,j,sqlType,resultSet);
				}
				crst.insertRow();//插入该行
				crst.moveToCurrentRow();//操作点移至当前行
				crst.next();
			}
			crst.beforeFirst();
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	/** 获取只含Meta信息的RowSet数据集，可以将RowSet的信息追加到里面 */
	public RowSet getRowSet_OnlyMeta(ResultSet resultSet) {
		try {
			RowSetMetaData RowSetMD=new RowSetMetaDataImpl();
			CachedRowSetImpl crst = new CachedRowSetImpl();
			crst.setMetaData(RowSetMD);
			// Only the result set's metadata is read and no rows are consumed, so the same result
			// set can later be passed to fillRowSet.
			initMetaData(RowSetMD, resultSet.getMetaData());
			return crst;
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	/** 插入记录到RowSet */
	public void fillRowSet(RowSet rowSet,ResultSet resultSet,RecPageInfor rpi) {
		// rowSet must already carry matching metadata, e.g. from getRowSet_OnlyMeta, since this
		// method sets none; rows are appended under the same page-size cap as the first fill.
		int i = 1;
		try {
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int columnCount = rsmd.getColumnCount();
			for(;resultSet.next() && (rpi == null || i<=rpi.cntPerPage);i++)
			{
				rowSet.moveToInsertRow();//把操作点移至插入行
				//字段内容依次输入数据集
				for (int j=1;j<=columnCount;j++)
				{

					int sqlType = rsmd.getColumnType(j); 
					updateRowData(rowSet,j,sqlType,resultSet);
				}
				rowSet.insertRow();//插入该行
				rowSet.moveToCurrentRow();//操作点移至当前行
				rowSet.next();
			}
		}catch(SQLException e) {
			throw new DBException(e);
		}finally {
			try {
				// Rewinding in finally leaves the row set at its start even when copying fails,
				// and a failed rewind is ignored so the original exception is the one thrown.
				rowSet.beforeFirst();
			}catch(SQLException e) {
			}
		}
	}
	
}
