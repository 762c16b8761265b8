/*
 * Declares the database operation contract, in which every method may throw RemoteException. Most
 * operations come in two overloads, one taking an explicit DBID and one without it. Queries return
 * a RowSet, a single String, a String array, or a RowSetAndPageInfo for paging, and updates return
 * an int or an int array. Parameters arrive as a PreParam array, a PreParam list, a list of
 * PreParam arrays for several runs, or a PreParamStatement that stands in for both sql and
 * parameters. Custom work is passed in as a DBOperCallback.
 */
package com.syvalor.dboperate;

import java.rmi.RemoteException;
import java.util.List;

import javax.sql.RowSet;

public interface DBOperRemote {
	// **********************系统相关********************************
	// 默认DBID
	public String getDftDBID() throws RemoteException;

	// 默认DBID的schema
	public String getDftSchema() throws RemoteException;

	// 指定DBID的schema
	public String getDftSchema(String DBID) throws RemoteException;

	// 适用的数据库产品（默认DBID）
	public String getDBProduct() throws RemoteException;

	// 适用的数据库产品（指定DBID）
	public String getDBProduct(String DBID) throws RemoteException;

	// ****************纯SQL语句*********************************************
	public RowSet executeAllQuery(String DBID, String sql) throws RemoteException;

	/**
	 * Same as the overload above without the DBID argument; which database is used is left to the
	 * implementation.
	 */
	public RowSet executeAllQuery(String sql) throws RemoteException;

	/**
	 * Returns one String; isChar is a flag passed through, and dftValue has the same type as the
	 * result.
	 */
	public String getFirstValueFromQuery(String DBID, String sql,
			boolean isChar, String dftValue) throws RemoteException;

	public String getFirstValueFromQuery(String sql, boolean isChar,
			String dftValue) throws RemoteException;

	/**
	 * Row form of the query above: the result and the dftValues argument are both String arrays.
	 */
	public String[] getFirstRowValueFromQuery(String DBID, String sql,
			boolean isChar, String[] dftValues) throws RemoteException;

	public String[] getFirstRowValueFromQuery(String sql, boolean isChar,
			String[] dftValues) throws RemoteException;

	// *******************有参数的SQL语句用预编译方式*****************************************
	public RowSet executeAllPreQuery(String DBID, String sql, PreParam[] params)
			throws RemoteException;

	/**
	 * Without a DBID; the List overloads below take the same parameters as a List instead of an
	 * array.
	 */
	public RowSet executeAllPreQuery(String sql, PreParam[] params)
			throws RemoteException;

	public RowSet executeAllPreQuery(String DBID, String sql,
			List<PreParam> params) throws RemoteException;

	public RowSet executeAllPreQuery(String sql, List<PreParam> params)
			throws RemoteException;

	/**
	 * The statement object takes the place of both the sql and params arguments.
	 */
	public RowSet executeAllPreQuery(String DBID, PreParamStatement preStatement)
			throws RemoteException;

	public RowSet executeAllPreQuery(PreParamStatement preStatement)
			throws RemoteException;

	/**
	 * Same single-value contract as getFirstValueFromQuery, with PreParam values supplied.
	 */
	public String getFirstValueFromPreQuery(String sql, PreParam[] params,
			boolean isChar, String dftValue) throws RemoteException;

	public String getFirstValueFromPreQuery(String DBID, String sql,
			PreParam[] params, boolean isChar, String dftValue)
			throws RemoteException;

	public String getFirstValueFromPreQuery(String DBID,
			PreParamStatement preStatement, boolean isChar, String dftValue)
			throws RemoteException;

	public String getFirstValueFromPreQuery(PreParamStatement preStatement,
			boolean isChar, String dftValue) throws RemoteException;

	public String[] getFirstRowValueFromPreQuery(String DBID, String sql,
			PreParam[] params, boolean isChar, String[] dftValues)
			throws RemoteException;

	public String[] getFirstRowValueFromPreQuery(String sql,
			PreParam[] params, boolean isChar, String[] dftValues)
			throws RemoteException;

	public String[] getFirstRowValueFromPreQuery(String DBID,
			PreParamStatement preStatement, boolean isChar, String[] dftValues)
			throws RemoteException;

	public String[] getFirstRowValueFromPreQuery(
			PreParamStatement preStatement, boolean isChar, String[] dftValues)
			throws RemoteException;

	// *******************更新类语句（包括，不返回值，单事务）*********************************************
	/**
	 * 可以执行多条语句用；隔开（封装类可以用）
	 */
	public int executeSQL(String DBID, String sql) throws RemoteException;

	/**
	 * Without a DBID; returns a single int for one sql string.
	 */
	public int executeSQL(String sql) throws RemoteException;

	// 执行多条语句（事务方式）
	public int[] executeSQL(String DBID, String[] sqls) throws RemoteException;

	/**
	 * An array of statements yields an int array rather than a single int.
	 */
	public int[] executeSQL(String[] sqls) throws RemoteException;

	// 执行多条语句（批量事务方式）
	public int[] executeSQLBatch(String DBID, String[] sqls)
			throws RemoteException;;

	/**
	 * Same argument shape as executeSQL(String[]); the two differ only by name.
	 */
	public int[] executeSQLBatch(String[] sqls) throws RemoteException;;

	/**
	 * List forms mirror the array forms above.
	 */
	public int[] executeSQL(String DBID, List<String> sqls)
			throws RemoteException;

	public int[] executeSQL(List<String> sqls) throws RemoteException;

	public int[] executeSQLBatch(String DBID, List<String> sqls)
			throws RemoteException;

	public int[] executeSQLBatch(List<String> sqls) throws RemoteException;

	// *********************有参数的SQL语句用预编译方式****************************************
	// 执行有参数的sql语句
	public int executePreSQL(String DBID, String sql, PreParam[] params)
			throws RemoteException;

	/**
	 * One sql string with one PreParam array, returning a single int.
	 */
	public int executePreSQL(String sql, PreParam[] params)
			throws RemoteException;

	// 按批次执行相同的SQL语句（预编译）
	public int[] executePreSQLBatch(String DBID, String sql,
			List<PreParam[]> paramsBatch) throws RemoteException;

	/**
	 * paramsBatch holds one PreParam array per run of the same sql, and the result is an int
	 * array.
	 */
	public int[] executePreSQLBatch(String sql, List<PreParam[]> paramsBatch)
			throws RemoteException;

	// *******************一套PL脚本（多条语句）********************************
	// 事务
	public int[] executePreSQL(String DBID, String sql, List<PreParam[]> params)
			throws RemoteException;

	/**
	 * Takes the same List of PreParam arrays as executePreSQLBatch but under the name
	 * executePreSQL.
	 */
	public int[] executePreSQL(String sql, List<PreParam[]> params)
			throws RemoteException;

	/**
	 * Statement-object form, returning an int array.
	 */
	public int[] executePreSQL(String DBID, PreParamStatement preStatement)
			throws RemoteException;

	public int[] executePreSQL(PreParamStatement preStatement)
			throws RemoteException;

	// 事务批量
	public int[] executePreSQLBatch(String DBID,
			PreParamStatement preStatement) throws RemoteException;

	/**
	 * Batch form taking a statement object in place of sql and parameters.
	 */
	public int[] executePreSQLBatch(PreParamStatement preStatement)
			throws RemoteException;;

	/**
	 * 可以联合前面的预处理语句取值（Out方式）
	 */
	public void executeStaticPreSQL(String DBID, List<?> params)
			throws RemoteException;;
	
    /**
     * Elements of the list are untyped here, so their contents depend on the implementation.
     */
    public void executeStaticPreSQL(List<?> params)
			throws RemoteException;;

	// ***************分页语句（可在后面加where或other）*************************************
	// 返回一个rowset,该rowset应该只有pageRecCnt条数据（最后一页可能不到）
	public RowSetAndPageInfo executePageQuery(String DBID, String sql,
			RecPageInfor recPage) throws RemoteException;

	/**
	 * Paging takes a RecPageInfor and returns the rows together with page information.
	 */
	public RowSetAndPageInfo executePageQuery(String sql,
			RecPageInfor recPage) throws RemoteException;

	// 有预处理但是没有下标参数的分页语句
	public RowSetAndPageInfo executePagePreQuery(String DBID, String sql,
			PreParam[] params, RecPageInfor recPage) throws RemoteException;

	/**
	 * Paging with PreParam values; the List overloads below mirror these.
	 */
	public RowSetAndPageInfo executePagePreQuery(String sql, PreParam[] params,
			RecPageInfor recPage) throws RemoteException;

	// 有预处理但是没有下标参数的分页语句
	public RowSetAndPageInfo executePagePreQuery(String DBID, String sql,
			List<PreParam> params, RecPageInfor recPage) throws RemoteException;

	public RowSetAndPageInfo executePagePreQuery(String sql,
			List<PreParam> params, RecPageInfor recPage) throws RemoteException;

	// 使用预处理语句对象的分页语句
	public RowSetAndPageInfo executePagePreQuery(String DBID,
			PreParamStatement sqlStatement, RecPageInfor recPage)
			throws RemoteException;
	/**
	 * Paging with a statement object in place of sql and parameters.
	 */
	public RowSetAndPageInfo executePagePreQuery(PreParamStatement sqlStatement,
			RecPageInfor recPage) throws RemoteException;
	
	// ****************自定义操作**************************************
	/**
	 * @param callback
	 *            callback.getDBID()：调用getDBID()获取后面回调的DBID
	 *            callback.isAsynRun:是否异步执行
	 */
	public void doCallback(DBOperCallback callback) throws RemoteException;;

	/**
	 * 不启动事务的回调，回调中对于数据库需要的Connection，需要通过框架获得
	 * 
	 * @param callback
	 *            callback.getDBID()：调用getDBID()获取后面回调的DBID
	 *            callback.isAsynRun:是否异步执行
	 */
	public void doCallbackNoTrans(DBOperCallback callback)
			throws RemoteException;;;
}
