/*
 * Runs SQL queries, updates and batches over JDBC against connections chosen by a DB identifier.
 * The `GetConnection` provider supplies both the `Connection` and its `ConnectionCfg`. Instance
 * methods resolve both, adjust the transaction isolation level, delegate to static methods that
 * work on a caller-supplied `Connection`, then restore the isolation and hand the connection back
 * to the provider in `finally` blocks; update paths also refuse read-only configs and wrap the
 * work in `DBOperTransaction` begin/commit/rollback. The static core builds statements with
 * timeouts, binds parameters through `setPreStatValue`, records timings into an `ExeSqlResult`
 * attached to the `PreParamStatement`, and logs through `logQuerySql` or `logExecuteSql`, which
 * also feed the per-config monitor. Paged queries count rows first and then position by scrolling,
 * by skipping rows, or by a row-number SQL.
 */
package com.syvalor.dboperate;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.jdbc.SQLObjTransform;
import com.syvalor.dboperate.map.BeanPropRowMapper;
import com.syvalor.dboperate.map.ResultSetExtractor;
import com.syvalor.dboperate.map.RowMapper;
import com.syvalor.dboperate.map.RowMapperResultSetExtractor;
import com.syvalor.dboperate.monitor.DBMonitor;
import com.syvalor.dboperate.transaction.DBOperTransaction;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.DBOperUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactory;
import com.syvalor.util.ObjFromJNDIFactory;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;
import javax.sql.RowSet;

/**
 * An instance holds only the connection provider; all per-call state lives in the `ConnectionCfg`
 * and the `PreParamStatement` passed in, so the public static methods can also be used directly
 * with a connection the caller already owns.
 */
public class DBOperImpl implements DBOper {
	/**
	 * 获取数据库连接
	 */
	private GetConnection getConn = null;

	/**
	 * Selectors for `executePreQuery`. ROWSET buffers all rows into a `RowSet`. FIRSTVALUE and
	 * FIRSTROW read only the first row as strings. RESULTSET hands back the live `ResultSet` and
	 * statement. The two TABLEOBJ modes build a `DBTableObject`, passing false or true to
	 * `populate`.
	 */
	public static final int QUERY_MODE_ROWSET = 1;
	public static final int QUERY_MODE_FIRSTVALUE = 2;
	public static final int QUERY_MODE_FIRSTROW = 3;
	public static final int QUERY_MODE_RESULTSET = 4;
	public static final int QUERY_MODE_TABLEOBJ = 5;
	public static final int QUERY_MODE_MULTITABLEOBJ = 6;

	/**
	 * Tells the static `executeSQLBatch` whether its sqls argument is a `String[]` or a `List`,
	 * which decides the cast used when adding each SQL to the batch.
	 */
	static final int SQLBATCH_MODE_ARRAY = 1;
	static final int SQLBATCH_MODE_LIST = 2;

	/**
	 * Sentinel returned by `executePreQuery` when FIRSTVALUE or FIRSTROW finds no row. Callers
	 * compare it by identity, so a first column that is SQL NULL (`getString` returning null)
	 * stays distinct from an empty result.
	 */
	final static Object DBOPER_NULLRESULTSET = new Object();

	/**
	 * Looks the provider up in `ObjFactory` under the key "GetConnectionImpl"; the cast fails at
	 * construction time if that key holds an object of another type.
	 */
	protected DBOperImpl() {
		this.getConn = (GetConnection)ObjFactory.getInstance().getObjectByKey("GetConnectionImpl");
	}

	public DBOperImpl(GetConnection getConn) {
		this.getConn = getConn;
	}

	public GetConnection getGetConnection(){
		return this.getConn;
	}

	/**
	 * Delegates to the provider, so the default DB identifier is whatever the provider is
	 * configured with.
	 */
	public String getDftDBID() {
		return this.getConn.getDftDBID();
	}

	/**
	 * 获取默认数据库连接
	 */
	public Connection getConnByName() {
		// Takes the provider's default connection; the caller must return it through the provider.
		return getConn.getConnection();
	}

	/**
	 * The schema, product and server-type getters below all delegate to the provider; the forms
	 * that take a DBID pass it through unchanged.
	 */
	public String getDftSchema(){
		return getConn.getDftSchema();
	}
	public String getDftSchema(String DBID){
		return getConn.getDftSchema(DBID);
	}
	public String getDBProduct(){
		return getConn.getDBProduct();
	}
	public String getDBProduct(String DBID){
		return getConn.getDBProduct(DBID);
	}
	public int getJ2eeServerType(){
		return getConn.getJ2eeServerType();
	}
	public int getJ2eeServerType(String DBID){
		return getConn.getJ2eeServerType(DBID);
	}

	/**
	 * Reports a successful statement's cost in milliseconds to the monitor of the given config;
	 * with a null config nothing is recorded. `logQuerySql` calls this for every query it logs.
	 */
	public static void recordExeResult(ConnectionCfg connCfg,Object sqlObj,int cost){
		if(connCfg!=null){
			DBOperMonitor dbOperMonitor = connCfg.getDboperMonitor();
			dbOperMonitor.pushSuccCost(connCfg.getSqlLogger(),sqlObj,cost);
		}
	}

	/**
	 * 取对应的数据库连接，如果DBID为空，则取默认连接
	 * @param DBID String
	 * @return Connection
	 */
	public final Connection getConnByName(String DBID) {
		// Declared final so subclasses cannot reroute the connection lookup that all instance
		// methods depend on.
		return this.getConn.getConnection(DBID);
	}

	public final ConnectionCfg getConnectionCfg(String DBID){
		return this.getConn.getConnectionCfg(DBID);
	}

	/**
	 * Builds the `DBException` used for SQL failures and bumps the config's error counter. The
	 * message is the cause's text with line breaks flattened, then one line per chained
	 * `SQLException`, then the SQL text or message object.
	 */
	public static DBException newDBException(ConnectionCfg connCfg, Throwable cause, Object msgObj){
		if(connCfg!=null)
			connCfg.getDboperMonitor().IncErrCnt();

		// A null cause or a cause without a message gives an empty prefix, so the message then
		// starts directly with the SQL part.
		String errMsg = cause!=null && cause.getMessage()!=null? cause.getMessage(): "";
		int initSize = errMsg.length();
		// `initSize` only presizes the `StringWriter`. A message object that is neither a
		// `PreParamStatement` nor a `String` is converted to text here, so the later append writes
		// exactly the text that was measured.
		if(msgObj!=null){
			if(msgObj instanceof PreParamStatement){
				initSize += 20 + ((PreParamStatement)msgObj).guessToStringSize();
			}else if(msgObj instanceof String){
				initSize += ((String)msgObj).length() + 1;
			}else{
				msgObj = String.valueOf(msgObj);
				initSize += ((String)msgObj).length() + 1;
			}
		}
		StringBuffer sbf = new StringBuffer(errMsg.length());

		sbf.append(errMsg);
		// Walks backwards and replaces each CR or LF with ';' so the driver's own message stays on
		// one line; only the chain entries appended afterwards start new lines.
		for(int index=sbf.length()-1;index>=0;index--){
			char ch = sbf.charAt(index);
			if(ch=='\r' || ch=='\n'){
				sbf.setCharAt(index,';');
			}
		}
		if(cause instanceof SQLException){
			SQLException sqlE = (SQLException)cause;
			// Starts at the next exception because the head's message is already in the buffer.
			sqlE = sqlE.getNextException();
			int chainIndex = 1;
			while(sqlE!=null){
				sbf.append("\r\nExceptionChain[").append(chainIndex++).append("]:").append(sqlE.toString());
				// `chainIndex` is incremented after each append, so after entry [100] it becomes
				// 101, the marker is written and the loop stops. At most 100 chained exceptions
				// are listed.
				if(chainIndex>100){
					sbf.append("\r\nExceptionChain[...]");
					break;
				}
				sqlE = sqlE.getNextException();
			}
		}

		StringWriter sw = new StringWriter(initSize);

		sw.append(sbf.toString());
		if(msgObj!=null){
			// A `PreParamStatement` writes its SQL and parameters straight into the writer after
			// ";can't execute sql:"; any other object is appended after a plain ";".
			if(msgObj instanceof PreParamStatement){
				sw.append(";can't execute sql:");
				((PreParamStatement)msgObj).toString(sw);
			}else{
				sw.append(";").append(String.valueOf(msgObj));
			}
		}
		return new DBException(sw.toString(),cause);
	}

	/**
	 * 使用JNDI上下文临时获取连接引用
	 * DBID为空或为"",将调用getConnByName()
	 * DBID不为空，但找不到对应的连接信息，将抛出异常
	 */
	public final Connection getConnByNameUseRef(String DBID) {
		// Looks up "java:comp/env/" plus the DBID through JNDI and opens a connection directly
		// from that `DataSource`, so this path bypasses the provider. A null or empty DBID falls
		// back to the provider's default connection.
		if(DBID != null && !"".equals(DBID)){
			try {
				DataSource ds = (javax.sql.DataSource)ObjFromJNDIFactory.getInstance().
						lookupObject("java:comp/env/" + DBID);
				return ds.getConnection();
			} catch (SQLException e) {
				throw new DBException("can't get connection:" + DBID, e);
			}
		}
		return getConnByName();
	}

	/**
	 * Closes the result set, then the statement. The `finally` block still tries the statement
	 * when closing the result set throws. If both fail, the statement's `DBException` replaces the
	 * first one, as Java `finally` semantics dictate.
	 */
	private static void closeDBResouce(ResultSet rst,Statement stmt){
		try {
			if (rst != null)
				rst.close();
		} catch (SQLException ex) {
			throw new DBException(ex);
		}finally{
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException ex) {
				throw new DBException(ex);
			}
		}
	}

	/**
	 * Records and logs a finished query. The fetch cost is added only when positive; for example,
	 * execution 120 ms and fetch 30 ms records 150 ms. `isWarnLog` judges that total together with
	 * the fetched row count. Otherwise the query is logged at INFO only when the statement asks
	 * for SQL logging and INFO is enabled.
	 */
	public static void logQuerySql(ConnectionCfg connCfg,PreParamStatement ppst){
		int cost = ppst.getExeCost();
		int fetch = ppst.getFetchCost();
		if(fetch>0)
			cost += fetch;
		recordExeResult(connCfg,ppst,cost);

		AbstractLogger logger = connCfg!=null? connCfg.getSqlLogger(): null;
		if(logger!=null){
			if(connCfg.isWarnLog(cost,ppst.getFetchRecCnt())){
				logger.warn(ppst);
			}else if(ppst.isLogSql() && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
				logger.info(ppst);
			}
		}
	}


	/**
	 * When the statement carries per-row costs (set by the row-by-row `executePreSQL`), one log
	 * line is written per row. Each line goes to WARN if edit logging is on or that row's cost
	 * trips `isWarnLog`, else to INFO when enabled.
	 */
	public static void logExecuteSql(ConnectionCfg connCfg,PreParamStatement ppst){
		AbstractLogger logger = connCfg!=null? connCfg.getSqlLogger(): null;
		if(logger!=null){
			int[] costArr = ppst.getUpdCostArr();
			if(costArr!=null){
				for(int i=0;i<costArr.length;i++){
					if(connCfg.isLogEditSql() || connCfg.isWarnLog(costArr[i],0)){
						logger.warn(ppst.getExecuteLogString(i));
					}else if(logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
						logger.info(ppst.getExecuteLogString(i));
					}
				}
			}else{
				int costTime = ppst.getExeCost();
				int rowSize = ppst.getRowSize();
				// average cost per row
				int avgCost = rowSize>0? costTime/rowSize: costTime;
				if(connCfg.isLogEditSql() || connCfg.isWarnLog(avgCost,0)){
					logger.warn(ppst);
				}else{
					logger.info(ppst);
				}
			}
		}
	}

	/**
	 * Formats a batch for logs and error messages as "batchExecute sql:0 sql:A\n1 sql:B",
	 * numbering from 0. Capacity is guessed at 60 chars per SQL. Any type other than `String[]` or
	 * `List` raises a `RuntimeException`.
	 */
	private static String getSqlDesp(Object sqls){
		if(sqls instanceof String[]){
			String[] sqlArr = (String[])sqls;
			StringBuffer sbf = new StringBuffer(sqlArr.length*60);
			sbf.append("batchExecute sql:");
			for(int i=0;i<sqlArr.length;i++){
				if(i>0)
					sbf.append("\n");
				sbf.append(i).append(" sql:").append(sqlArr[i]);
			}
			return sbf.toString();
		}else if(sqls instanceof List){
			List<?> sqlList = (List<?>)sqls;
			StringBuffer sbf = new StringBuffer(sqlList.size()*60);
			sbf.append("batchExecute sql:");
			for(int i=0;i<sqlList.size();i++){
				if(i>0)
					sbf.append("\n");
				sbf.append(i).append(" sql:").append(sqlList.get(i));
			}
			return sbf.toString();
		}else{
			throw new RuntimeException("unsupported sqls type:"+sqls.getClass().getName());
		}
	}

	public RowSet executeAllQuery(String DBID, String sql) {
		// Wraps the raw SQL in a parameterless `PreParamStatement` and goes through the
		// prepared-statement path.
		return this.executeAllPreQuery(DBID,PreParamStatement.newInstance(sql));
	}

	public RowSet executeAllQuery(String sql){
		// Passes null as DBID, leaving the choice of connection to the provider; the other
		// DBID-less overloads below do the same.
		return this.executeAllPreQuery(null,PreParamStatement.newInstance(sql));
	}

	/**
	 * getFirstValueFromQuery
	 * 执行一条sql得到结果集中的第一个值，如果有多行，则取得第一行中的第一列值。sql只能用于select语句
	 * @param sql String
	 * @return String
	 */
	public String getFirstValueFromQuery(String DBID, String sql, boolean thrErr, String dftValue) {
		// Routes through the prepared path. With `thrErr` false, an empty result yields
		// `dftValue`, while a first column that is SQL NULL yields null.
		return this.getFirstValueFromPreQuery(DBID,PreParamStatement.newInstance(sql),thrErr,dftValue);
	}

	public String getFirstValueFromQuery(String sql,boolean thrErr,String dftValue){
		return this.getFirstValueFromPreQuery(null,PreParamStatement.newInstance(sql),thrErr,dftValue);
	}

	public String[] getFirstRowValueFromQuery(String DBID, String sql, boolean thrErr, String[] dftValue) {
		return this.getFirstRowValueFromPreQuery(DBID,PreParamStatement.newInstance(sql),thrErr,dftValue);
	}

	public String[] getFirstRowValueFromQuery(String sql,boolean thrErr,String[] dftValue){
		return this.getFirstRowValueFromPreQuery(null,PreParamStatement.newInstance(sql),thrErr,dftValue);
	}

	/**
	 * executeAllPreQuery
	 * 执行一条预编译sql，返回结果集到RowSet中带行数动态集合，sql只能是select语句
	 * @param preSql String
	 * @param pps PreParam[]
	 * @return RowSet
	 */
	public RowSet executeAllPreQuery(String DBID,String preSql, PreParam[] pps) {
		// The `PreParam` array becomes the single parameter row of a new `PreParamStatement`.
		return this.executeAllPreQuery(DBID, PreParamStatement.newInstance(preSql, pps));
	}

	public RowSet executeAllPreQuery(String preSql,PreParam[] pps){
		return this.executeAllPreQuery(null, PreParamStatement.newInstance(preSql, pps));
	}

	public RowSet executeAllPreQuery(String DBID, String preSql, List<PreParam> pps) {
		return this.executeAllPreQuery(DBID, PreParamStatement.newInstance(preSql, pps));
	}

	public RowSet executeAllPreQuery(String preSql,List<PreParam> pps){
		return this.executeAllPreQuery(null, PreParamStatement.newInstance(preSql, pps));
	}

	/**
	 * executePreQuery
	 * 执行一条预编译SQL,按queryMode返回结果
	 * @param  ppst PreParamStatement
	 * @param  queryMode int
	 * @return Object
	 */
	public static Object executePreQuery(Connection conn,PreParamStatement ppst,ConnectionCfg connCfg,int queryMode){
		// Public entry that always logs; the paged query uses the protected overload with logging
		// off so it can log after its own fetch.
		return executePreQuery(conn,ppst,connCfg,queryMode,true);
	}

	/**
	 * Core single-statement query. It sets isolation, prepares the statement, binds parameter row
	 * 0 only, times `executeQuery`, shapes the result by `queryMode`, logs, and closes the handles
	 * except in RESULTSET mode. Timings go into a fresh `QuerySqlResult` attached to the statement
	 * before execution so the loggers can read them.
	 */
	protected static Object executePreQuery(Connection conn,PreParamStatement ppst,ConnectionCfg connCfg,int queryMode,boolean logSql){
		PreparedStatement stmt = null;
		ResultSet rst = null;
		Object resultObj = null;
		// Zero (`TRANSACTION_NONE`) means `setConnectionProp` changed nothing, so the `finally`
		// block skips restoring.
		int resetTransIso = 0;
		try {
			resetTransIso = DBOperImpl.setConnectionProp(conn,connCfg,ppst.getIsolationLevel());
			stmt = newPreparedStatement(conn, ppst,connCfg);
			int paramSize = ppst.getTypeSize();
			// Queries bind only the first parameter row; extra rows on the statement are ignored
			// here.
			ArrayList<Object> objs = ppst.getRowData(0);
			for(int k=0;k<paramSize;k++){
				DBOperImpl.setPreStatValue(stmt,k+1,ppst.getType(k),objs.get(k));
			}
			ExeSqlResult.QuerySqlResult qryRst = new ExeSqlResult.QuerySqlResult();
			ppst.setSqlResult(qryRst);
			long start = System.currentTimeMillis();
			rst = stmt.executeQuery();
			// `fetchEnd` starts equal to `end` so modes that do no fetching leave a zero-length
			// fetch interval.
			long end = System.currentTimeMillis(),fetchEnd=end;
			int exeTime = (int)(end-start);
			qryRst.exeCost = exeTime;
			switch (queryMode) {
				case QUERY_MODE_ROWSET:{
					ResultSetWrapperContext context = new ResultSetWrapperContext(connCfg,rst,ppst);
					resultObj = RowSetUtils.getRowSet(context);
					fetchEnd = System.currentTimeMillis();
					qryRst.fetchCost = (int)(fetchEnd-end);
					qryRst.fetchRecCnt = RowSetUtils.getCount((RowSet)resultObj);
				}break;
				case QUERY_MODE_FIRSTVALUE:{
					// Only the first row's first column is read, as a string; further rows and
					// columns are never fetched.
					if(rst.next()){
						resultObj = rst.getString(1);
						qryRst.fetchRecCnt = 1;
						qryRst.fetchValue = resultObj;
					}else{
						// No row: the sentinel goes back to the caller, while the monitor record
						// gets a readable marker string instead of a value.
						resultObj = DBOPER_NULLRESULTSET;
						qryRst.fetchRecCnt = 0;
						qryRst.fetchValue = "FIRSTVALUE_NULL_RESULTSET";
					}
					fetchEnd = System.currentTimeMillis();
					qryRst.fetchCost = (int)(fetchEnd-end);
				}break;
				case QUERY_MODE_FIRSTROW:{
					if(rst.next()){
						ResultSetMetaData metaData = rst.getMetaData();
						// The array length comes from the result metadata, and every column is
						// read with `getString`, so numeric and date values arrive in the driver's
						// string form.
						String[] values = new String[metaData.getColumnCount()];
						for(int i=1;i<=values.length;i++){
							values[i-1] = rst.getString(i);
						}
						resultObj = values;
						qryRst.fetchValue = values;
						qryRst.fetchRecCnt = 1;
					}else{
						resultObj = DBOPER_NULLRESULTSET;
						qryRst.fetchRecCnt = 0;
						qryRst.fetchValue = "FIRSTROW_NULL_RESULTSET";
					}
					fetchEnd = System.currentTimeMillis();
					qryRst.fetchCost = (int)(fetchEnd-end);
				}break;
				case QUERY_MODE_RESULTSET:{
					// The caller now owns both the result set and the statement; the two `Long`
					// values are the execute start and end times in milliseconds.
					resultObj = new Object[]{rst,stmt,new Long(start),new Long(end)};
				}break;
				case QUERY_MODE_TABLEOBJ:
				case QUERY_MODE_MULTITABLEOBJ:{
					ResultSetWrapperContext context = new ResultSetWrapperContext(connCfg,rst,ppst);
					if(queryMode==QUERY_MODE_TABLEOBJ)
						resultObj = DBTableObject.populate(context,false);
					else
						resultObj = DBTableObject.populate(context,true);
					fetchEnd = System.currentTimeMillis();
					qryRst.fetchCost = (int)(fetchEnd-end);
					qryRst.fetchRecCnt = ((DBTableObject)resultObj).size();
				}break;
				// A bad mode raises a `DBException` that is not a `SQLException`, so it skips
				// `newDBException`; the `finally` block still closes the statement.
				default:{
					throw new DBException("unsupported query mode:" + queryMode);
				}
			}
			// Logging runs after fetching so the recorded cost includes the fetch time.
			if(logSql){
				logQuerySql(connCfg, ppst);
			}
			return resultObj;
 		} catch (SQLException se) {
 		    // Only `SQLException`s are wrapped with the SQL text and counted as errors;
 		    // `DBException`s raised by the helpers pass through unchanged.
 		    throw newDBException(connCfg,se,ppst);
		}finally{
			// In RESULTSET mode the caller owns the handles once they are handed over. Closing
			// them here would hand back a dead ResultSet.
			if(queryMode!=QUERY_MODE_RESULTSET || resultObj==null){
				closeDBResouce(rst,stmt);
			}
			// Restores the level captured before the statement ran; a failure here surfaces as
			// `DBException` even after a successful query.
			if(resetTransIso!=0){
				try {
					conn.setTransactionIsolation(resetTransIso);
				} catch (SQLException ex) {
					throw new DBException(ex);
				}
			}
		}
	}
	
	public static RowSet executeAllPreQuery(Connection conn,PreParamStatement ppst,ConnectionCfg connCfg){
		// Runs the query on a caller-owned connection and returns the fully buffered `RowSet`.
		return (RowSet)executePreQuery(conn,ppst,connCfg,QUERY_MODE_ROWSET);
	}

	/**
	 * Returns the connection's current isolation level so the caller can restore it later. The
	 * level is read when the statement is null or carries a level other than `TRANSACTION_NONE`;
	 * otherwise the result is 0.
	 */
	public static int getResetTransIsoByConnPpst(Connection conn,PreParamStatement ppst){
		int resetTransIso = 0;
		if(ppst==null || ppst.getIsolationLevel()!=Connection.TRANSACTION_NONE){
			try {
				resetTransIso = conn.getTransactionIsolation();
			} catch (SQLException ex) {
				throw new DBException(ex);
			}
		}
		return resetTransIso;
	}

	public RowSet executeAllPreQuery(String DBID, PreParamStatement ppst) {
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		Connection conn = this.getConnByName(DBID);
		RowSet set = null;
		int resetTransIso=0;
		try {
			// Isolation is set here and again inside `executePreQuery`. The inner call normally
			// finds the level already in place and returns 0, so only this outer value is used for
			// the restore.
			resetTransIso = setConnectionProp(conn,connCfg,ppst.getIsolationLevel());
			try {
				set = executeAllPreQuery(conn,ppst,connCfg);
			}finally{
				// The inner `finally` restores isolation before the outer `finally` returns the
				// connection, so the provider gets it back at its original level.
				if(resetTransIso!=0){
					try {
						conn.setTransactionIsolation(resetTransIso);
					} catch (SQLException ex) {
						throw new DBException(ex);
					}
				}
			}
		}finally{
			getConn.closeConnection(conn,connCfg);
		}
		return set;
	}

	public RowSet executeAllPreQuery(PreParamStatement ppst) {
		return this.executeAllPreQuery(null, ppst);
	}

	/**
	 * 执行一条预编译sql，返回结果集中第一行第一个值，sql只能是select语句
	 * @param preSql String
	 * @param pps PreParam[]
	 * @return String
	 */
	public String getFirstValueFromPreQuery(String DBID, String preSql, PreParam[] pps,boolean thrErr,String dftValue) {
		return this.getFirstValueFromPreQuery(DBID,PreParamStatement.newInstance(preSql,pps),thrErr,dftValue);
	}

	public String getFirstValueFromPreQuery(String preSql,PreParam[] pps,boolean thrErr,String dftValue){
		return this.getFirstValueFromPreQuery(null,PreParamStatement.newInstance(preSql,pps),thrErr,dftValue);
	}

	/**
	 * Turns the FIRSTVALUE sentinel into either a `DBException` naming the SQL (`thrErr` true) or
	 * `dftValue`. A row whose first column is NULL returns null, not `dftValue`.
	 */
	public static String getFirstValueFromPreQuery(Connection conn,PreParamStatement ppst,boolean thrErr,String dftValue,ConnectionCfg connCfg){
		Object resultObj = executePreQuery(conn,ppst,connCfg,QUERY_MODE_FIRSTVALUE);
		if(resultObj!=DBOPER_NULLRESULTSET){
			return (String)resultObj;
		}else{
			if(thrErr){
                StringWriter sbf = new StringWriter(30+ppst.guessToStringSize());
				sbf.append("sql:");
				ppst.toString(sbf);
				sbf.append(";execute return no value");
				throw new DBException(sbf.toString());
			}
			return dftValue;
		}
	}

	/**
	 * Same connection and isolation handling as `executeAllPreQuery`; the value is returned from
	 * inside the nested `try` blocks, so both `finally` steps still run.
	 */
	public String getFirstValueFromPreQuery(String DBID,PreParamStatement ppst,boolean thrErr,String dftValue){
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		Connection conn = this.getConnByName(DBID);
		int resetTransIso=0;
		try {
			resetTransIso = setConnectionProp(conn,connCfg,ppst.getIsolationLevel());
			try {
				return getFirstValueFromPreQuery(conn,ppst,thrErr,dftValue,connCfg);
			}finally{
				if(resetTransIso!=0){
					try {
						conn.setTransactionIsolation(resetTransIso);
					} catch (SQLException ex) {
						throw new DBException(ex);
					}
				}
			}
		}finally{
			getConn.closeConnection(conn,connCfg);
		}
	}

	public String getFirstValueFromPreQuery(PreParamStatement ppst,boolean thrErr,String dftValue){
		return getFirstValueFromPreQuery(null,ppst,thrErr,dftValue);
	}

	public String[] getFirstRowValueFromPreQuery(String DBID, String preSql, PreParam[] pps, boolean thrErr, String[] dftValue) {
		return this.getFirstRowValueFromPreQuery(DBID,PreParamStatement.newInstance(preSql,pps),thrErr,dftValue);
	}

	public String[] getFirstRowValueFromPreQuery(String preSql,PreParam[] pps,boolean thrErr,String[] dftValue){
		return this.getFirstRowValueFromPreQuery(null,PreParamStatement.newInstance(preSql,pps),thrErr,dftValue);
	}

	/**
	 * Row variant of the same sentinel handling. A returned row's array holds null for NULL
	 * columns, while `dftValue` is used only when no row exists.
	 */
	public static String[] getFirstRowValueFromPreQuery(Connection conn,PreParamStatement ppst,boolean thrErr,String[] dftValue,ConnectionCfg connCfg){
		Object resultObj = executePreQuery(conn,ppst,connCfg,QUERY_MODE_FIRSTROW);
		if(resultObj!=DBOPER_NULLRESULTSET){
			return (String[])resultObj;
		}else{
			if(thrErr){
                StringWriter sbf = new StringWriter(30+ppst.guessToStringSize());
				sbf.append("sql:");
				ppst.toString(sbf);
				sbf.append(";execute return no value");
				throw new DBException(sbf.toString());
			}
			return dftValue;
		}
	}

	public String[] getFirstRowValueFromPreQuery(String DBID,PreParamStatement ppst,boolean thrErr,String[] dftValue){
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		Connection conn = this.getConnByName(DBID);
		int resetTransIso=0;
		try {
			resetTransIso = setConnectionProp(conn,connCfg,ppst.getIsolationLevel());
			try {
				return getFirstRowValueFromPreQuery(conn,ppst,thrErr,dftValue,connCfg);
			}finally{
				if(resetTransIso!=0){
					try {
						conn.setTransactionIsolation(resetTransIso);
					} catch (SQLException ex) {
						throw new DBException(ex);
					}
				}
			}
		}finally{
			getConn.closeConnection(conn,connCfg);
		}
	}

	public String[] getFirstRowValueFromPreQuery(PreParamStatement ppst,boolean thrErr,String[] dftValue){
		return getFirstRowValueFromPreQuery(null,ppst,thrErr,dftValue);
	}

	/**
	 * 执行一条sql
	 * @param sql String
	 */
	public int executeSQL(String DBID, String sql) {
		// Takes the count from the first and only execution of the statement.
		return this.executePreSQL(DBID, PreParamStatement.newInstance(sql))[0];
	}

	public int executeSQL(String sql){
		return this.executePreSQL(null, PreParamStatement.newInstance(sql))[0];
	}

	/**
	 * Runs each SQL with its own `executeUpdate` on one connection and one `DBOperTransaction`. A
	 * single `PreParamStatement` is reused by swapping its SQL text. The read-only check runs
	 * before the transaction begins. Any `RuntimeException` rolls everything back and is rethrown.
	 */
	public int[] executeSQL(String DBID,String[] sqls){
		int[] rsts = new int[sqls.length];
		PreParamStatement ppst = new PreParamStatement("", 0);
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		chkDBReadOnly(connCfg);
		DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(getConn, DBID);
		trans.begin();
		Connection conn = null;
		try {
			conn = getConnByName(DBID);
			for(int i=0;i<rsts.length;i++){
				ppst.setPreSql(sqls[i]);
				rsts[i] = executePreSQL(conn,ppst,connCfg)[0];
			}
			trans.commit();
			return rsts;
		}catch(RuntimeException e){
			trans.rollback(e);
			throw e;
		}finally{
			// The connection is null when `getConnByName` itself failed, and then there is nothing
			// to return to the provider.
			if(conn!=null)
				getConn.closeConnection(conn,connCfg);
		}
	}

	public int[] executeSQL(String[] sqls){
		return executeSQL(null, sqls);
	}

	/**
	 * Adds every SQL text to one plain `Statement` batch and runs `executeBatch`.
	 * `newStatement(conn,connCfg)` passes 30 seconds, so the config's query timeout is not used
	 * here. Timing is logged only when a logger exists, and the SQL listing is built only when
	 * WARN or INFO output will actually happen.
	 */
	public static int[] executeSQLBatch(Connection conn, Object sqls, ConnectionCfg connCfg, int batchMode){
		chkDBReadOnly(connCfg);
		Statement stmt = null;
		int i = 0;
		int[] rsts = null;
		try {
			stmt = newStatement(conn,connCfg);
			switch (batchMode) {
				case SQLBATCH_MODE_ARRAY:{
					String[] sqlArr = (String[])sqls;
					for(i=0;i<sqlArr.length;i++){
						stmt.addBatch(sqlArr[i]);
					}
				}break;
				case SQLBATCH_MODE_LIST:{
				    List<?> sqlList = (List<?>)sqls;
					for(i=0;i<sqlList.size();i++){
						stmt.addBatch((String)sqlList.get(i));
					}
				}break;
				default:{
					throw new DBException("unsupported sqlbatchmode:" + batchMode);
				}
			}
			long start = System.currentTimeMillis();
			rsts = stmt.executeBatch();
			long end = System.currentTimeMillis();
			AbstractLogger logger = connCfg!=null? connCfg.getSqlLogger(): null;
			if(logger!=null){
				int costTime = (int)(end-start);
				ExeSqlResult.UpdSqlResult updRst = new ExeSqlResult.UpdSqlResult(costTime,rsts,null);
				if(connCfg.isWarnLog(costTime,0)){
					updRst.sql = getSqlDesp(sqls);
					logger.warn(updRst);
				}else if(logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
					updRst.sql = getSqlDesp(sqls);
					logger.info(updRst);
				}
			}
		}catch(SQLException e){
			// The error message repeats the driver message plus the full numbered SQL listing;
			// `newDBException` also counts the error on the monitor.
			String errMsg = e.getMessage();
			StringBuffer sbf = new StringBuffer(1024);
			sbf.append(errMsg).append(";can't batchExecute:");
			if(sqls instanceof String[]){
				String[] sqlArr = (String[]) sqls;
				sbf.append(getSqlDesp(sqlArr));
			}else if(sqls instanceof List){
				List<?> sqlList = (List<?>) sqls;
				sbf.append(getSqlDesp(sqlList));
			}else{
				sbf.append(sqls);
			}
			throw newDBException(connCfg,e,sbf.toString());
		}finally{
			closeDBResouce(null,stmt);
		}
		return rsts;
	}

	/**
	 * 批量执行sql
	 * @param sqls String[]
	 * @return int[]
	 */
	public int[] executeSQLBatch(String DBID, String[] sqls) {
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		chkDBReadOnly(connCfg);
		DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(getConn, DBID);
		trans.begin();
		Connection conn = null;
		try {
			conn = getConnByName(DBID);
			int[] rsts = executeSQLBatch(conn,sqls,connCfg,SQLBATCH_MODE_ARRAY);
			trans.commit();
			return rsts;
		}catch(RuntimeException e){
			trans.rollback(e);
			throw e;
		}finally{
			if(conn!=null)
				getConn.closeConnection(conn,connCfg);
		}
	}

	public int[] executeSQLBatch(String[] sqls){
		return executeSQLBatch(null, sqls);
	}

	/**
	 * List form of the row-by-row loop: same single transaction, reused statement and rollback on
	 * any `RuntimeException`.
	 */
	public int[] executeSQL(String DBID,List<String> sqlList){
		int[] rsts = new int[sqlList.size()];
		PreParamStatement ppst = new PreParamStatement("", 0);
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		chkDBReadOnly(connCfg);
		DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(getConn, DBID);
		trans.begin();
		Connection conn = null;
		try {
			conn = getConnByName(DBID);
			for(int i=0;i<rsts.length;i++){
				ppst.setPreSql(sqlList.get(i));
				rsts[i] = executePreSQL(conn,ppst,connCfg)[0];
			}
			trans.commit();
			return rsts;
		}catch(RuntimeException e){
			trans.rollback(e);
			throw e;
		}finally{
			if(conn!=null)
				getConn.closeConnection(conn,connCfg);
		}
	}

	public int[] executeSQL(List<String> sqlList){
		return executeSQL(null, sqlList);
	}

	/**
	 * List form of the batch: `SQLBATCH_MODE_LIST` makes the static method cast each element to
	 * `String`.
	 */
	public int[] executeSQLBatch(String DBID, List<String> sqlList) {
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		chkDBReadOnly(connCfg);
		DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(getConn, DBID);
		trans.begin();
		Connection conn = null;
		try {
			conn = getConnByName(DBID);
			int[] rsts = executeSQLBatch(conn,sqlList,connCfg,SQLBATCH_MODE_LIST);
			trans.commit();
			return rsts;
		}catch(RuntimeException e){
			trans.rollback(e);
			throw e;
		}finally{
			if(conn!=null)
				getConn.closeConnection(conn,connCfg);
		}
	}

	public int[] executeSQLBatch(List<String> sqlList){
		return this.executeSQLBatch(null, sqlList);
	}

	/**
	 * 执行一条预编译sql，返回操作的记录数，sql只能是update等带影响行数语句
	 * @param preSql String
	 * @param pps PreParam[]
	 * @return int
	 */
	public int executePreSQL(String DBID,String preSql, PreParam[] pps) {
		return this.executePreSQL(DBID, PreParamStatement.newInstance(preSql, pps))[0];
	}

	public int executePreSQL(String preSql,PreParam[] pps){
		return this.executePreSQL(null, PreParamStatement.newInstance(preSql, pps))[0];
	}

	/**
	 * `newInstanceWithRows` turns each `PreParam[]` into one parameter row. The rows then go
	 * through a single JDBC batch inside one transaction.
	 */
	public int[] executePreSQLBatch(String DBID, String preSql, List<PreParam[]> ppsList) {
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		chkDBReadOnly(connCfg);
		DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(getConn, DBID);
		trans.begin();
		Connection conn = null;
		try {
			conn = getConnByName(DBID);
			int[] rsts = executePreSQLBatch(conn,
											PreParamStatement.newInstanceWithRows(preSql, ppsList),
											connCfg);
			trans.commit();
			return rsts;
		}catch(RuntimeException e){
			trans.rollback(e);
			throw e;
		}finally{
			if(conn!=null)
				getConn.closeConnection(conn,connCfg);
		}
	}

	public int[] executePreSQLBatch(String preSql,List<PreParam[]> ppsList){
		return this.executePreSQLBatch(null,preSql,ppsList);
	}

	public int[] executePreSQL(String DBID, String preSql, List<PreParam[]> ppsList) {
		// Unlike `executePreSQLBatch`, each row runs as its own `executeUpdate`, so per-row counts
		// and per-row timings are both recorded.
		return this.executePreSQL(DBID, PreParamStatement.newInstanceWithRows(preSql, ppsList));
	}

	public int[] executePreSQL(String preSql,List<PreParam[]> ppsList){
		return this.executePreSQL(null, PreParamStatement.newInstanceWithRows(preSql, ppsList));
	}

	/**
	 * Prepares the SQL once and runs `executeUpdate` for each parameter row in order. Each row's
	 * count and elapsed milliseconds are kept in parallel arrays; for example, 3 rows give 3
	 * counts and 3 costs. Those arrays go into the `UpdSqlResult` that `logExecuteSql` reads.
	 */
	public static int[] executePreSQL(Connection conn,PreParamStatement ppst,ConnectionCfg connCfg){
		chkDBReadOnly(connCfg);

		PreparedStatement pstmt = null;
		int rowSize = ppst.getRowSize();
		int paramSize = ppst.getTypeSize();
		AbstractLogger logger = connCfg!=null? connCfg.getSqlLogger(): null;

		// No parameter rows: a parameterless SQL that `DBOperUtil.isStaticSql` accepts still runs
		// once. Otherwise the call is skipped with a warning and returns an empty array.
		if(rowSize==0){
			if(paramSize==0 && DBOperUtil.isStaticSql(ppst.getPreSql()))
				rowSize = 1;
			if(rowSize==0){
				if(logger!=null){
					logger.warn("skip:" + ppst.toString() + ";because preSql have no param");
				}
				return new int[0];
			}
		}

		try{
			pstmt = newPreparedStatement(conn,ppst,connCfg);
			int[] rsts = new int[rowSize];
			int[] costs = new int[rowSize];
			ExeSqlResult.UpdSqlResult updRst = new ExeSqlResult.UpdSqlResult();
			ppst.setSqlResult(updRst);
			long start = System.currentTimeMillis();
			for(int j=0;j<rowSize;j++){
				ArrayList<Object> objs = ppst.getRowData(j);
				for(int k=0;k<paramSize;k++){
					DBOperImpl.setPreStatValue(pstmt,k+1,ppst.getType(k),objs.get(k));
				}
				long s0 = System.currentTimeMillis();
				rsts[j] = pstmt.executeUpdate();
				long s1 = System.currentTimeMillis();
				int costTime = (int)(s1-s0);
				costs[j] = costTime;
			}
			long end = System.currentTimeMillis();
			updRst.exeCost = (int)(end-start);
			updRst.editCntArr = rsts;
			updRst.updCostArr = costs;
			logExecuteSql(connCfg, ppst);
			return rsts;
		}catch (SQLException e) {
			throw newDBException(connCfg,e,ppst);
		}finally {
			closeDBResouce(null,pstmt);
		}
	}

	/**
	 * A null config passes the check; only a config that reports read-only blocks writes, naming
	 * its DBID in the message.
	 */
	public static void chkDBReadOnly(ConnectionCfg connCfg){
		if(connCfg!=null && connCfg.isReadOnly())
			throw new DBException("当前数据库[" + connCfg.getDBID() + "]置于只读模式，只能进行查询操作！");
	}

	/**
	 * Write path: no isolation change is applied here, unlike the query paths. Only the read-only
	 * check, the transaction and the connection handling wrap the call.
	 */
	public int[] executePreSQL(String DBID, PreParamStatement ppst) {
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		chkDBReadOnly(connCfg);
		DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(getConn, DBID);
		trans.begin();
		Connection conn = null;
		try {
			conn = getConnByName(DBID);
			int[] rsts = executePreSQL(conn,ppst,connCfg);
			trans.commit();
			return rsts;
		}catch(RuntimeException e){
			trans.rollback(e);
			throw e;
		}finally{
			if(conn!=null)
				getConn.closeConnection(conn,connCfg);
		}
	}

	public int[] executePreSQL(PreParamStatement ppst) {
		return this.executePreSQL(null, ppst);
	}

	/**
	 * Binds every parameter row and adds it to one batch, then runs a single `executeBatch`. Only
	 * the total time is measured and no per-row cost array is assigned, so `logExecuteSql` judges
	 * the average cost per row.
	 */
	public static int[] executePreSQLBatch(Connection conn,PreParamStatement ppst,ConnectionCfg connCfg){
		chkDBReadOnly(connCfg);

		PreparedStatement pstmt = null;
		try{
			pstmt = newPreparedStatement(conn,ppst,connCfg);
			ExeSqlResult.UpdSqlResult updRst = new ExeSqlResult.UpdSqlResult();
			ppst.setSqlResult(updRst);
			int rowSize = ppst.getRowSize();
			int paramSize = ppst.getTypeSize();
			for(int j=0;j<rowSize;j++){
				ArrayList<Object> objs = ppst.getRowData(j);
				for(int k=0;k<paramSize;k++){
					DBOperImpl.setPreStatValue(pstmt,k+1,ppst.getType(k),objs.get(k));
				}
				pstmt.addBatch();
			}
			long start = System.currentTimeMillis();
			int[] rsts = pstmt.executeBatch();
			long end = System.currentTimeMillis();
			updRst.exeCost = (int)(end-start);
			updRst.editCntArr = rsts;
			logExecuteSql(connCfg, ppst);
			return rsts;
		}catch (SQLException e) {
			throw newDBException(connCfg,e,ppst);
		}finally {
			closeDBResouce(null,pstmt);
		}
	}

	/**
	 * Transaction wrapper for a prepared batch; the batch's counts are returned only after commit
	 * succeeds.
	 */
	public int[] executePreSQLBatch(String DBID, PreParamStatement ppst) {
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		chkDBReadOnly(connCfg);
		DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(getConn, DBID);
		trans.begin();
		Connection conn = null;
		try {
			conn = getConnByName(DBID);
			int[] rsts = executePreSQLBatch(conn,ppst,connCfg);
			trans.commit();
			return rsts;
		}catch(RuntimeException e){
			trans.rollback(e);
			throw e;
		}finally{
			if(conn!=null)
				getConn.closeConnection(conn,connCfg);
		}
	}

	public int[] executePreSQLBatch(PreParamStatement ppst){
		return this.executePreSQLBatch(null,ppst);
	}

	/**
	 * Runs a mixed list in order on one connection. `String` entries share one lazily created
	 * `PreParamStatement`. `PreParamStatement` entries get their own isolation level applied and
	 * restored around execution. `PreParamStat` entries are converted first. Any other type
	 * throws, so the statements already run are not followed by the rest.
	 */
	public static void executeStaticPreSQL(Connection conn,List<?> staticPreList,ConnectionCfg connCfg){
		chkDBReadOnly(connCfg);
		PreParamStatement staticPpst = null;
		for(int i=0;i<staticPreList.size();i++){
		    Object obj = staticPreList.get(i);
			if(obj instanceof String){
				if(staticPpst==null){
					staticPpst = PreParamStatement.newInstance((String)obj);
				}else{
					staticPpst.setPreSql((String)obj);
				}
				executePreSQL(conn,staticPpst,connCfg);
			}else if(obj instanceof PreParamStatement){
				PreParamStatement ppst = (PreParamStatement)obj;
				int resetTrans = 0;
				try {
					resetTrans = DBOperImpl.setConnectionProp(conn,connCfg,ppst.getIsolationLevel());
					executePreSQL(conn,ppst,connCfg);
				} finally {
					if(resetTrans!=0){
						try {
							conn.setTransactionIsolation(resetTrans);
						} catch (SQLException ex) {
							throw new DBException(ex);
						}
					}
				}
			}else if(obj instanceof PreParamStat){
				PreParamStatement ppst = ((PreParamStat)obj).toPreParamStatement();
				executePreSQL(conn,ppst,connCfg);
			}else{
				throw new DBException("not support sqlData class:" + obj.getClass().getName());
			}
		}
	}

	/**
	 * Puts the whole mixed list in one transaction, so an unsupported entry or SQL failure rolls
	 * back the statements already executed.
	 */
	public void executeStaticPreSQL(String DBID,List<?> staticPreList){
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		chkDBReadOnly(connCfg);
		DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(getConn, DBID);
		trans.begin();
		Connection conn = null;
		try {
			conn = getConnByName(DBID);
			executeStaticPreSQL(conn,staticPreList,connCfg);
			trans.commit();
		}catch(RuntimeException e){
			trans.rollback(e);
			throw e;
		}finally{
			if(conn!=null)
				getConn.closeConnection(conn,connCfg);
		}
	}

	public void executeStaticPreSQL(List<?> staticPreList){
		this.executeStaticPreSQL(null,staticPreList);
	}

	public RowSetAndPageInfo executePageQuery(String DBID, String sql, RecPageInfor rpi) {
		// Paged variant of the raw-SQL query; paging is driven entirely by `rpi`.
		return this.executePagePreQuery(DBID, PreParamStatement.newInstance(sql), rpi);
	}

	public RowSetAndPageInfo executePageQuery(String sql, RecPageInfor rpi){
		return this.executePagePreQuery(null, PreParamStatement.newInstance(sql), rpi);
	}

	public RowSetAndPageInfo executePagePreQuery(String DBID, String preSql,
												 PreParam[] pps, RecPageInfor rpi) {
		return this.executePagePreQuery(DBID, PreParamStatement.newInstance(preSql, pps), rpi);
	}

	public RowSetAndPageInfo executePagePreQuery(String preSql,PreParam[] pps, RecPageInfor rpi){
		return this.executePagePreQuery(null, PreParamStatement.newInstance(preSql, pps), rpi);
	}

	public RowSetAndPageInfo executePagePreQuery(String DBID, String preSql,List<PreParam> pps, RecPageInfor rpi) {
		return this.executePagePreQuery(DBID, PreParamStatement.newInstance(preSql, pps), rpi);
	}

	public RowSetAndPageInfo executePagePreQuery(String preSql,List<PreParam> pps, RecPageInfor rpi){
		return this.executePagePreQuery(null, PreParamStatement.newInstance(preSql, pps), rpi);
	}

	/**
	 * Returns the `RowSet` wrapper; passing a null extractor makes the general method build a
	 * `RowSet`.
	 */
	public static RowSetAndPageInfo executePagePreQuery(Connection conn,PreParamStatement ppst,RecPageInfor rpi,ConnectionCfg connCfg){
		return (RowSetAndPageInfo)executePagePreQuery(conn,ppst,rpi,connCfg,null);
	}

	/**
	 * Runs one page of a query. `getPrePageInfor` first runs a count when needed and may lower the
	 * statement's isolation. Paging then follows `rpi`'s style: scroll to the page, skip rows on a
	 * forward-only cursor, or run a row-number page SQL. Rows go to the extractor when one is
	 * given, otherwise into a `RowSet`.
	 */
	public static Object executePagePreQuery(Connection conn,
	                                          PreParamStatement ppst,
	                                          RecPageInfor rpi,
	                                          ConnectionCfg connCfg,
	                                          ResultSetExtractor rsExtractor) {
		RowSet crst = null;
		PreparedStatement stmt = null;
		ResultSet rst = null;
		// One `QuerySqlResult` is shared by the main and page statements so the final log carries
		// all timings.
		ExeSqlResult.QuerySqlResult qryRst = new ExeSqlResult.QuerySqlResult();
		ppst.setSqlResult(qryRst);
		SQLAnalyse sqlAnalyse = DBOperImpl.getPrePageInfor(conn,ppst, rpi,connCfg);
		try {
			boolean needFill = true;
			int fetchTime = 0;
			PreParamStatement pageSql=null;
			if (rpi.getPaginationStyle()!=RecPageInfor.PAGINATION_ROWNO) {
				if (rpi.getPaginationStyle()==RecPageInfor.PAGINATION_SCROLL) {
					// Scroll style needs a scroll-insensitive, read-only cursor so `absolute` can
					// jump straight to the page.
					stmt = newPreparedStatement(conn, ppst, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY,connCfg);
					int paramSize = ppst.getTypeSize();
					ArrayList<Object> objs = ppst.getRowData(0);
					for(int k=0;k<paramSize;k++){
						DBOperImpl.setPreStatValue(stmt,k+1,ppst.getType(k),objs.get(k));
					}
					long start = System.currentTimeMillis();
					rst = stmt.executeQuery();
					long end = System.currentTimeMillis();
					int costTime = (int)(end-start);
					qryRst.exeCost = costTime;
					if (rpi.iPage > 1) {
						// `absolute` places the cursor on the last row of the previous page, so
						// the next `next()` reads the first row of the page: page 3 with 20 per
						// page moves to row 40, and row 41 is read next. Page 1 leaves the cursor
						// before the first row.
						rst.absolute((rpi.iPage - 1) * rpi.cntPerPage);
					}
					long fetchEnd = System.currentTimeMillis();
					fetchTime = (int)(fetchEnd-end);
				}
				else {
					stmt = newPreparedStatement(conn, ppst,connCfg);
					int paramSize = ppst.getTypeSize();
					ArrayList<Object> objs = ppst.getRowData(0);
					for(int k=0;k<paramSize;k++){
						DBOperImpl.setPreStatValue(stmt,k+1,ppst.getType(k),objs.get(k));
					}
					long start = System.currentTimeMillis();
					rst = stmt.executeQuery();
					long end = System.currentTimeMillis();
					int costTime = (int)(end-start);
					qryRst.exeCost = costTime;
					// Forward-only style skips (iPage-1)*cntPerPage rows by hand; for example,
					// page 2 with 10 per page skips 10.
					int cnt = (rpi.iPage - 1) * rpi.cntPerPage;
					// A metadata-only `RowSet` is built first, so a page past the end still
					// returns correct columns with no rows.
					crst = RowSetUtils.getRowSet_OnlyMeta(rst);
					for (int i = 0; i < cnt; i++) {
						// Running out of rows before the page start (say only 7 rows for page 2 of
						// 10) stops filling and leaves the `RowSet` empty.
						if (!rst.next()) {
							needFill = false;
							break;
						}
					}
					long fetchEnd = System.currentTimeMillis();
					fetchTime = (int)(fetchEnd-end);
				}
			}
			else {
				// A page SQL supplied on `rpi` wins over the one generated by `SQLAnalyse`.
				if(rpi.getRowNoPageSql()instanceof PreParamStatement){
					pageSql = (PreParamStatement)rpi.getRowNoPageSql();
				}else{
					pageSql = sqlAnalyse.getRowNoPaginationSQL();
				}
				pageSql.setSqlResult(qryRst);
				Object[] pageRetObj;
				// RESULTSET mode with logging off keeps the cursor open for filling; this method
				// takes over both handles and closes them in its `finally`.
				pageRetObj = (Object[])executePreQuery(conn,pageSql,connCfg,QUERY_MODE_RESULTSET,false);
				qryRst.exeCost = pageSql.getExeCost();
				// Re-attaches the shared result so fetch cost and row count set below land in the
				// same record that is logged.
				pageSql.setSqlResult(qryRst);
				rst = (ResultSet)pageRetObj[0];
				stmt = (PreparedStatement)pageRetObj[1];
			}
			if(rsExtractor!=null){
				qryRst.fetchCost = fetchTime;
				// The row count is unknown before the extractor runs, so -1 is logged and the log
				// is written before extraction.
				qryRst.fetchRecCnt = -1;
				if(pageSql!=null){
					logQuerySql(connCfg,pageSql);
				}else{
					logQuerySql(connCfg,ppst);
				}
				if(needFill){
					// The extractor gets the page size as its row limit, or 0 when skipping ran
					// past the end, so it reads no rows.
					return rsExtractor.extractData(rst,rpi.cntPerPage);
				}else{
					return rsExtractor.extractData(rst,0);
				}

			}
			// `crst` is null in the scroll and row-number styles, which build a full `RowSet`; the
			// skip style fills its metadata-only `RowSet` only when the page start was reached.
			if(crst==null || needFill){
				ResultSetWrapperContext context = new ResultSetWrapperContext(connCfg,rst,ppst);
				// The page settings go on the context for `RowSetUtils.getRowSet`.
				context.rpi = rpi;
				long start = System.currentTimeMillis();
				if(crst==null){
					crst = RowSetUtils.getRowSet(context);
				}else{
					RowSetUtils.fillRowSet(crst,rst,rpi);
				}
				long end = System.currentTimeMillis();
				fetchTime += (int)(end-start);
				qryRst.fetchCost = fetchTime;
				qryRst.fetchRecCnt = RowSetUtils.getCount(crst);
				if(pageSql!=null){
					logQuerySql(connCfg,pageSql);
				}else{
					logQuerySql(connCfg,ppst);
				}
			}
		} catch (SQLException ex) {
			throw newDBException(connCfg,ex,ppst);
		}finally {
			closeDBResouce(rst,stmt);
		}

		// `rpi` is returned alongside the rows because counting has updated it through
		// `querySqlCntOk`.
		RowSetAndPageInfo obj = new RowSetAndPageInfo();
		obj.setRowSet(crst);
		obj.setRpi(rpi);
		return obj;

	}

	public RowSetAndPageInfo executePagePreQuery(String DBID, PreParamStatement ppst,
												 RecPageInfor rpi) {
		// Rejects a missing page descriptor before any connection is taken from the provider.
		if(rpi==null)
			throw new IllegalArgumentException("rpi is null!");

		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		Connection conn = this.getConnByName(DBID);
		try {
			int resetTransIso = setConnectionProp(conn,connCfg,ppst.getIsolationLevel());
			try {
				return executePagePreQuery(conn,ppst,rpi,connCfg);
			}finally{
				if(resetTransIso!=0){
					try {
						conn.setTransactionIsolation(resetTransIso);
					} catch (SQLException ex) {
						throw new DBException(ex);
					}
				}
			}
		}finally{
			this.getConn.closeConnection(conn,connCfg);
		}
	}

	public RowSetAndPageInfo executePagePreQuery(PreParamStatement ppst,RecPageInfor rpi){
		return this.executePagePreQuery(null,ppst,rpi);
	}

	/**
	 * Joins column labels with commas, filling missing labels with "PF" plus the 1-based index:
	 * labels ID, empty, NAME give "ID,PF2,NAME".
	 */
	private static String getColumnsByResultSet(ResultSet rst) throws SQLException {
		ResultSetMetaData rsmd = rst.getMetaData();
		StringBuffer sbf = new StringBuffer(rsmd.getColumnCount()*8);
		for (int columnIndex = 1; columnIndex <= rsmd.getColumnCount(); columnIndex++) {
			String colName = rsmd.getColumnLabel(columnIndex);
			if (colName==null || "".equals(colName))
				colName = "PF" + columnIndex;
			if (sbf.length() > 0)
				sbf.append(",").append(colName);
			else
				sbf.append(colName);
		}
		return sbf.toString();
	}

	/**
	 * getActualTabColumn
	 * 利用结果集获取字段名列表（逗号分隔），无列名时以PF加序号代替
	 * @param sql String
	 * @return String
	 */
	public String getActualTabColumn(String DBID, String sql) {
		// Executes the full query on a plain `Statement` with the 30-second timeout only to read
		// its metadata. The `finally` returns the connection to the provider even when closing the
		// handles fails.
		Connection conn = getConnByName(DBID);
		Statement stmt = null;
		ResultSet rst = null;
		try {
			stmt = newStatement(conn,getConnectionCfg(DBID));
			rst = stmt.executeQuery(sql);
			String s = getColumnsByResultSet(rst);
			rst.close();
			stmt.close();
			return s;
		} catch (SQLException ex) {
			throw new DBException(ex);
		}finally{
			try {
				closeDBResouce(rst,stmt);
			} finally {
				this.getConn.closeConnection(conn,this.getConn.getConnectionCfg(DBID));
			}
		}
	}

	/**
	 * 利用结果集获取字段名列表（逗号分隔）
	 * @param DBID String
	 * @param ppst PreParamStatement
	 * @return String
	 */
	public String getActualTabColumn(String DBID, PreParamStatement ppst) {
		// Binds parameter row 0 and reads column labels as above. Isolation is restored in the
		// inner `finally` after the handles close; a `SQLException` from that restore is wrapped
		// by the outer catch.
		ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		Connection conn = getConnByName(DBID);
		try {
			int resetTransIso = setConnectionProp(conn,connCfg,ppst.getIsolationLevel());
			PreparedStatement stmt = null;
			ResultSet rst = null;
			try {
                stmt = newPreparedStatement(conn,ppst,getConnectionCfg(DBID));
				int paramSize = ppst.getTypeSize();
				ArrayList<Object> objs = ppst.getRowData(0);
				for(int k=0;k<paramSize;k++){
					DBOperImpl.setPreStatValue(stmt,k+1,ppst.getType(k),objs.get(k));
				}
				rst = stmt.executeQuery();
                String colStr = getColumnsByResultSet(rst);
				rst.close();
				stmt.close();
                return colStr;
			}finally{
				try {
					closeDBResouce(rst,stmt);
				} finally {
					if(resetTransIso!=0){
						conn.setTransactionIsolation(resetTransIso);
					}
				}
			}
		} catch (SQLException ex) {
			throw new DBException(ex);
		}finally{
			this.getConn.closeConnection(conn,connCfg);
		}
	}

	/**
	 * Uses the count SQL stored on `rpi` when it is a `String` or `PreParamStatement`, runs it
	 * with `thrErr` true and stores the parsed count. An empty result throws `DBException`, and a
	 * non-numeric value throws `NumberFormatException`. Any other or absent value returns false.
	 */
	private static boolean existsAndExeCntSql(Connection conn, RecPageInfor rpi, ConnectionCfg connCfg) {
	    Serializable cntSql = rpi.getCntSql();
		if(cntSql instanceof String){
		    PreParamStatement ppst = PreParamStatement.newInstance((String)cntSql);
			String value = DBOperImpl.getFirstValueFromPreQuery(conn,ppst,true,"0",connCfg);
			rpi.querySqlCntOk(Integer.parseInt(value));
			return true;
		}else if(cntSql instanceof PreParamStatement){
			String value = DBOperImpl.getFirstValueFromPreQuery(conn,(PreParamStatement)cntSql,true,"0",connCfg);
			rpi.querySqlCntOk(Integer.parseInt(value));
			return true;
		}
        return false;
	}

    /**
     * Lowers the main statement's isolation to `READ_UNCOMMITTED` only when the config enables it
     * and the counted rows exceed `ConnectionCfg.optimizeURRowCnt`: with a threshold of 10000, a
     * count of 25000 qualifies. ORACLE configs are left unchanged. Each change is logged at WARN,
     * with a stack trace at DEBUG.
     */
    private static void optimizePageSql(PreParamStatement ppst,Object cntSql,RecPageInfor rpi,ConnectionCfg connCfg,Connection conn){
        if(connCfg==null || !connCfg.isOptimizePageSqlByUR() || rpi.recCount<=ConnectionCfg.optimizeURRowCnt){
            return;
        }
        if(connCfg.getDbProduct().equals("ORACLE")){
            return;
        }
        AbstractLogger logger = connCfg!=null? connCfg.getSqlLogger(): null;
        if(logger!=null && logger.isEnableFor(AbstractLogger.LOGLEVEL_WARN)){
            logger.warn("optimizePagination with ur,when pagequery found reccount:" + rpi.recCount + ";sql:" + cntSql);
            if(logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
                logger.debug(CommonUtil.getCurrentStackTrace());
        }
        ppst.setIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
    }

	/**
	 * Builds the SQL analysis before anything else so the row-number page SQL and the generated
	 * count SQL come from the same object. A count SQL stored on `rpi` takes priority. Without
	 * one, counting happens only when `rpi` asks for it.
	 */
	public static SQLAnalyse getPrePageInfor(Connection conn,PreParamStatement ppst,
											 RecPageInfor rpi,ConnectionCfg connCfg) {
		SQLAnalyse sqlAnalyse = SQLAnalyseGeneral.getSQLAnalyse(connCfg,rpi,null,ppst);
        if(existsAndExeCntSql(conn, rpi, connCfg)){
            Object cntSql = rpi.getCntSql();
            optimizePageSql(ppst,cntSql,rpi,connCfg,conn);
            return sqlAnalyse;
        }
		if(!rpi.isQryCnt())
			return sqlAnalyse;

		PreParamStatement ppstCnt = sqlAnalyse.getCntSQL();
		String recCnt = DBOperImpl.getFirstValueFromPreQuery(conn,ppstCnt,true,"0",connCfg);
		rpi.querySqlCntOk(Integer.parseInt(recCnt));
        optimizePageSql(ppst,ppstCnt,rpi,connCfg,conn);
		return sqlAnalyse;
	}

	/**
	 * Binds an array in order using 1-based JDBC indexes; each `PreParam` supplies its own type.
	 */
	public static void setPreStatValues(PreparedStatement pst,PreParam[] pps){
		for(int i=1;i<=pps.length;i++){
			PreParam pp = pps[i-1];
			DBOperImpl.setPreStatValue(pst,i,pp.getType(),pp.getObj());
		}
	}

	/**
	 * A null list binds nothing, leaving the statement's parameters unset.
	 */
	public static void setPreStatValues(PreparedStatement pst,List<PreParam> pps){
		if(pps==null)
			return;
		for(int i=1;i<=pps.size();i++){
			PreParam pp = pps.get(i-1);
			DBOperImpl.setPreStatValue(pst,i,pp.getType(),pp.getObj());
		}
	}

	/**
	 * Binds one value by declared JDBC type. Null becomes `setNull` with that type. Conversion to
	 * the target Java type is delegated to `SQLObjTransform`, and any `SQLException` surfaces as
	 * `DBException`.
	 */
	public static void setPreStatValue(PreparedStatement pst,int parameterIndex,int fieldType,Object obj){
		try {
			if(obj==null){
				pst.setNull(parameterIndex,fieldType);
				return;
			}
			if(obj instanceof String){
			    String value = (String)obj;
				// empty strings become NULL except for character types
				if(value.equals("") && fieldType!=Types.CHAR &&
					fieldType!=Types.VARCHAR && fieldType!=Types.LONGVARCHAR &&
					fieldType!=Types.LONGNVARCHAR && fieldType!=Types.NCHAR &&
					fieldType!=Types.NVARCHAR){
					// An empty string for a non-character type is bound as NULL rather than
					// converted: "" for INTEGER becomes NULL, while "" for VARCHAR stays an empty
					// string.
					pst.setNull(parameterIndex,fieldType);
					return;
				}
			}
			switch(fieldType){
				case Types.BIGINT:{
					pst.setLong(parameterIndex,SQLObjTransform.toLong(obj));
				}break;
				case Types.BINARY:
				case Types.LONGVARBINARY:
				case Types.VARBINARY:{
					pst.setBytes(parameterIndex,SQLObjTransform.toSQLBytes(obj));
				}break;
				case Types.CHAR:
				case Types.LONGVARCHAR:
				case Types.VARCHAR:{
					pst.setString(parameterIndex,obj.toString());
				}break;
				case Types.DECIMAL:
				case Types.NUMERIC:{
					pst.setBigDecimal(parameterIndex,SQLObjTransform.toBigDecimal(obj));
				}break;
				case Types.INTEGER:{
					pst.setInt(parameterIndex,SQLObjTransform.toInt(obj));
				}break;
				case Types.TINYINT:{
					pst.setByte(parameterIndex,SQLObjTransform.toByte(obj));
				}break;
				case Types.SMALLINT:{
					pst.setShort(parameterIndex,SQLObjTransform.toShort(obj));
				}break;
				case Types.BIT:{
					pst.setBoolean(parameterIndex,SQLObjTransform.toBool(obj));
				}break;
				case Types.FLOAT:
				case Types.REAL:{
					pst.setFloat(parameterIndex,SQLObjTransform.toFloat(obj));
				}break;
				case Types.DOUBLE:{
					pst.setDouble(parameterIndex,SQLObjTransform.toDouble(obj));
				}break;
				case Types.DATE:{
					pst.setDate(parameterIndex,SQLObjTransform.toSQLDate(obj));
				}break;
				case Types.TIME:{
					pst.setTime(parameterIndex,SQLObjTransform.toSQLTime(obj));
				}break;
				case Types.CLOB:
				case Types.NCLOB:{
					// CLOB and NCLOB values are converted to a string and bound with `setString`
					// rather than as a `Clob`.
					pst.setString(parameterIndex,SQLObjTransform.toSQLClob(obj));
				}break;
				case Types.BLOB:{
					SQLObjTransform.setPreStatBlobValue(pst,parameterIndex,obj);
				}break;
				case Types.TIMESTAMP:{
					pst.setTimestamp(parameterIndex,SQLObjTransform.toSQLTimestamp(obj));
				}break;
				case Types.NVARCHAR:
				case Types.LONGNVARCHAR:
				case Types.NCHAR:{
					pst.setNString(parameterIndex, obj.toString());
				}break;
				default:{
					// Type 0 (`Types.NULL`) lets the driver infer the type; any other unlisted
					// type is passed to `setObject` as the target SQL type.
					if(fieldType==0){
						pst.setObject(parameterIndex,obj);
					}else{
						pst.setObject(parameterIndex,obj,fieldType);
					}
				}
			}
		} catch (SQLException se) {
		    throw new DBException(se);
		}
	}

	/**
	 * Applies the isolation a statement needs and returns the previous level for the caller to
	 * restore, or 0 when nothing changed. A requested `TRANSACTION_NONE` becomes the config's
	 * query isolation only when self-controlled query isolation is enabled. Example: the config
	 * asks for `READ_COMMITTED` (2) and the connection is at `REPEATABLE_READ` (4), so 2 is set
	 * and 4 returned.
	 */
	public final static int setConnectionProp(Connection conn,ConnectionCfg connCfg,int transIso){
		int resetTransIso = 0;
		if(connCfg!=null && !connCfg.isSupportSetTransactionIso())
			return resetTransIso;
		int tgtTransIso = transIso;
		if(tgtTransIso==Connection.TRANSACTION_NONE && connCfg!=null){
			tgtTransIso = !connCfg.isSelfCtrlQryTransIso()? Connection.TRANSACTION_NONE: connCfg.getQryTransIsolation();
		}
		if(tgtTransIso!=Connection.TRANSACTION_NONE){
			int currIso;
			try {
				currIso = conn.getTransactionIsolation();
			} catch (SQLException ex) {
				throw new DBException(ex);
			}
			// The connection is only touched when the level differs, so repeated calls with the
			// same target return 0.
			if(tgtTransIso!=currIso){
				try {
					conn.setTransactionIsolation(tgtTransIso);
					resetTransIso = currIso;
				}catch(SQLException sex){
					String dbProd = connCfg!=null?connCfg.getDbProduct():"UNKNOWN";
					// For ACCESS or EXCEL products a failure turns the feature off on the shared
					// config, so later calls return at once; other products get a `DBException`.
					if("ACCESS".equals(dbProd) || "EXCEL".equals(dbProd)){
						connCfg.setSupportSetTransactionIso(false);
						String msg = "setTransactionIsolation error,ignore it,errMsg:" + sex.getMessage();
						AbstractLogger logger = connCfg!=null? connCfg.getSqlLogger(): null;
						if(logger!=null)
							logger.warn(msg);
					}else{
						throw new DBException(sex);
					}
				}
			}
		}
		return resetTransIso;
	}

	/**
	 * Only positive timeouts, in seconds per JDBC, are applied. A config marked as lacking timeout
	 * support skips the call. ACCESS and EXCEL failures switch that support off on the config and
	 * are logged instead of thrown.
	 */
	private static void setStatementTimeout(Statement stmt,int timeout,ConnectionCfg connCfg){
		if(timeout > 0){
			if(connCfg!=null && !connCfg.isSupportSetQryTimeout())
				return;
			try{
				stmt.setQueryTimeout(timeout);
			}catch(SQLException e){
				if(connCfg!=null){
					String dbProd = connCfg.getDbProduct();
					if("ACCESS".equals(dbProd) || "EXCEL".equals(dbProd)){
						connCfg.setSupportSetQryTimeout(false);
						String msg = "setQueryTimeout error,ignore it,errMsg:" + e.getMessage();
						AbstractLogger logger = connCfg!=null? connCfg.getSqlLogger(): null;
						if(logger!=null)
							logger.warn(msg);
						return;
					}
				}
				throw new DBException("setStatementTimeout error:" + e.getMessage(),e);
			}
		}
	}

	/**
	 * A timeout of zero or less falls back to the config's query timeout, and stays unset when
	 * there is no config.
	 */
	public final static Statement newStatement(Connection conn,int timeout,ConnectionCfg connCfg) {
		try {
			Statement stmt = conn.createStatement();
			if(timeout <= 0 && connCfg!=null)
				timeout = connCfg.getQryTimeout();
			setStatementTimeout(stmt,timeout,connCfg);
			return stmt;
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	public final static Statement newStatement(Connection conn,ConnectionCfg connCfg){
		// Fixed 30-second timeout, so the config's query timeout is not consulted.
		return newStatement(conn,30,connCfg);
	}

	/**
	 * Stored procedures are prepared with `prepareCall`; the statement's own timeout wins, and
	 * zero or less falls back to the config.
	 */
	public final static PreparedStatement newPreparedStatement(Connection conn,PreParamStatement ppst,ConnectionCfg connCfg) {
		try {
			PreparedStatement stmt = null;
			if(!ppst.isStoreProcedure()){
				stmt = conn.prepareStatement(ppst.getPreSql());
			}else{
				stmt = conn.prepareCall(ppst.getPreSql());
			}
			int timeout = ppst.getTimeout();
			if(timeout <= 0 && connCfg!=null){
				timeout = connCfg.getQryTimeout();
			}
			setStatementTimeout(stmt,timeout,connCfg);
			return stmt;
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	/**
	 * Variant for raw SQL text with an explicit timeout, using the same fallback rule.
	 */
	public final static PreparedStatement newPreparedStatement(Connection conn,String preSql,int timeout,ConnectionCfg connCfg) {
		try {
			PreparedStatement stmt = conn.prepareStatement(preSql);
			if(timeout <= 0 && connCfg!=null){
				timeout = connCfg.getQryTimeout();
			}
			setStatementTimeout(stmt,timeout,connCfg);
			return stmt;
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	/**
	 * Variant with explicit result-set type and concurrency, used by the scroll paging style.
	 */
	public final static PreparedStatement newPreparedStatement(Connection conn,PreParamStatement ppst,
							  int resultSetType,int resultSetConcurrency,ConnectionCfg connCfg) {
		try {
			PreparedStatement stmt = null;
			if(!ppst.isStoreProcedure()){
				stmt = conn.prepareStatement(ppst.getPreSql(),resultSetType,resultSetConcurrency);
			}else{
				stmt = conn.prepareCall(ppst.getPreSql(),resultSetType,resultSetConcurrency);
			}
			int timeout = ppst.getTimeout();
			if(timeout <= 0 && connCfg!=null){
				timeout = connCfg.getQryTimeout();
			}
			setStatementTimeout(stmt,timeout,connCfg);
			return stmt;
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	/**
	 * Gives a callback a connection inside a `DBOperTransaction`, with the config's query
	 * isolation applied via a `TRANSACTION_NONE` request. Isolation is restored before commit. Any
	 * exception, checked or not, rolls back and is rethrown wrapped in a new `DBException`.
	 */
	public void doCallback(DBOperConnCB connCallback) {
		String DBID = connCallback.getDBID();
		ConnectionCfg connCfg = getConnectionCfg(DBID);
		DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(getConn, DBID);
		trans.begin();
		Connection conn = null;
		try {
			conn = getConnByName(DBID);
			int resetTransIso = setConnectionProp(conn, connCfg, Connection.TRANSACTION_NONE);
			try{
				connCallback.doIt(conn);
			}finally{
				if(resetTransIso!=0){
					conn.setTransactionIsolation(resetTransIso);
				}
			}
			trans.commit();
		}catch(Exception e){
			trans.rollback(e);
			throw new DBException(e);
		}finally{
			if(conn!=null)
				getConn.closeConnection(conn,connCfg);
		}
	}

	/**
	 * Same as `doCallback` without a transaction. Only `SQLException`s are wrapped; other runtime
	 * exceptions from the callback propagate unchanged, and the connection is still returned.
	 */
	public void doCallbackNoTrans(DBOperConnCB connCallback) {
		String DBID = connCallback.getDBID();
		ConnectionCfg connCfg = getConnectionCfg(DBID);
		Connection conn = getConnByName(DBID);
		try {
			int resetTransIso = setConnectionProp(conn, connCfg, Connection.TRANSACTION_NONE);
			try{
				connCallback.doIt(conn);
			}finally{
				if(resetTransIso!=0){
					conn.setTransactionIsolation(resetTransIso);
				}
			}
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			getConn.closeConnection(conn,connCfg);
		}
	}

	/**
	 * Runs the query in RESULTSET mode and passes the open `ResultSet` to the callback. The
	 * `ResultSet` and statement are closed as soon as the callback returns, so the callback must
	 * not keep them.
	 */
	public void doCallback(PreParamStatement ppst,DBOperResultSetCB resultSetCallback) {
		String DBID = resultSetCallback.getDBID();
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		Connection conn = this.getConnByName(DBID);
		try {
			int resetTransIso = setConnectionProp(conn,connCfg,ppst.getIsolationLevel());
			try{
				Object[] objs = (Object[])executePreQuery(conn,ppst,connCfg,QUERY_MODE_RESULTSET);
				ResultSet rs = (ResultSet)objs[0];
				Statement stmt = (Statement)objs[1];
				try{
					resultSetCallback.doIt(rs);
				}finally{
					rs.close();
					stmt.close();
				}
			}finally{
				if(resetTransIso!=0){
					conn.setTransactionIsolation(resetTransIso);
				}
			}
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			getConn.closeConnection(conn,connCfg);
		}
	}

	/**
	 * 不做任何处理，仅输出提示信息
	 * @param selfCtrlTrans boolean
	 */
	public void setSelfCtrlTrans(boolean selfCtrlTrans){
		// Only prints a console notice; transaction control in this class comes solely from
		// `DBOperTransaction`.
		System.out.println("DBOperImpl.setSelfCtrlTrans NOOP");
	}

	public Object executeQuery(PreParamStatement ppst,ResultSetExtractor rsExtractor){
		return executeQuery(null,ppst,rsExtractor);
	}

	public Object executePageQuery(PreParamStatement ppst,RecPageInfor rpi,ResultSetExtractor rsExtractor){
		return this.executePageQuery(null, ppst, rpi, rsExtractor);
	}

	public List<?>  executeQuery(PreParamStatement ppst,RowMapper rowMapper){
	    return executeQuery(null,ppst,rowMapper);
	}

	public List<?> executePageQuery(PreParamStatement ppst,RecPageInfor rpi,RowMapper rowMapper){
		return this.executePageQuery(null, ppst, rpi, rowMapper);
	}

	public List<?> executeQuery(PreParamStatement ppst,Class<?> objCls){
		return this.executeQuery(null, ppst, objCls);
	}

	public List<?> executePageQuery(PreParamStatement ppst,RecPageInfor rpi,Class<?> objCls){
		return this.executePageQuery(null, ppst, rpi, objCls);
	}

	/**
	 * The extractor gets -1 as its row limit, where the paged path passes the page size or 0.
	 * Query logging happens inside `executePreQuery` before any rows are extracted, so extraction
	 * time is not in the logged cost.
	 */
	public Object executeQuery(String DBID,PreParamStatement ppst,ResultSetExtractor rsExtractor) {
		ConnectionCfg connCfg = getConnectionCfg(DBID);
		Connection conn = this.getConnByName(DBID);
		try {
			int resetTransIso = setConnectionProp(conn,connCfg,ppst.getIsolationLevel());
			try{
				Object[] objs = (Object[])executePreQuery(conn,ppst,connCfg,QUERY_MODE_RESULTSET);
				ResultSet rs = (ResultSet)objs[0];
				Statement stmt = (Statement)objs[1];
				try{
					return rsExtractor.extractData(rs,-1);
				}finally{
					rs.close();
					stmt.close();
				}
			}finally{
				if(resetTransIso!=0){
					conn.setTransactionIsolation(resetTransIso);
				}
			}
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			getConn.closeConnection(conn,connCfg);
		}
	}

	/**
	 * Paged query handed to an extractor; the static method returns the extractor's result
	 * directly instead of a `RowSetAndPageInfo`.
	 */
	public Object executePageQuery(String DBID,PreParamStatement ppst,RecPageInfor rpi,
								   ResultSetExtractor rsExtractor){
		if(rpi==null)
			throw new IllegalArgumentException("rpi is null!");
		ConnectionCfg connCfg = getConnectionCfg(DBID);
		Connection conn = this.getConnByName(DBID);
		try {
			int resetTransIso = setConnectionProp(conn,connCfg,ppst.getIsolationLevel());
			try{
				return executePagePreQuery(conn,ppst,rpi,connCfg,rsExtractor);
			}finally{
				if(resetTransIso!=0){
					try{
						conn.setTransactionIsolation(resetTransIso);
					}catch(SQLException e1){
						throw new DBException(e1);
					}
				}
			}
		}finally{
			getConn.closeConnection(conn,connCfg);
		}
	}

	public List<?> executeQuery(String DBID,PreParamStatement ppst,RowMapper rowMapper){
		// Adapts the per-row mapper to the extractor contract, so the result is whatever list
		// `RowMapperResultSetExtractor` builds.
		ResultSetExtractor rsExtractor = new RowMapperResultSetExtractor(rowMapper);
		return (List<?>)executeQuery(DBID,ppst,rsExtractor);
	}

	public List<?> executePageQuery(String DBID,PreParamStatement ppst,RecPageInfor rpi,RowMapper rowMapper){
		ResultSetExtractor rsExtractor = new RowMapperResultSetExtractor(rowMapper);
		return (List<?>)executePageQuery(DBID,ppst,rpi,rsExtractor);
	}

	public List<?> executeQuery(String DBID,PreParamStatement ppst,Class<?> objCls){
		// `BeanPropRowMapper` maps each row onto a new instance of the given class.
		BeanPropRowMapper propRowMapper = new BeanPropRowMapper(objCls);
		return this.executeQuery(DBID, ppst, propRowMapper);
	}

	public List<?> executePageQuery(String DBID,PreParamStatement ppst,RecPageInfor rpi,Class<?> objCls){
		BeanPropRowMapper propRowMapper = new BeanPropRowMapper(objCls);
		return this.executePageQuery(DBID, ppst, rpi, propRowMapper);
	}

	/**
	 * 取DBOperMonitor
	 */
	public DBOperMonitor getDBOperMonitor(String DBID){
		// Returns a clone of the config's monitor rather than the live one, or null when the DBID
		// has no config.
		ConnectionCfg connCfg = getConnectionCfg(DBID);
		if(connCfg!=null){
			try {
				return (DBOperMonitor)connCfg.getDboperMonitor().clone();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	public String getDBMonitorInfo(String DBID){
		// Collects the report into a `StringWriter` presized to 1024 chars.
		StringWriter sw = new StringWriter(1024);
		getDBMonitorInfo(DBID, sw);
		return sw.toString();
	}

	public void getDBMonitorInfo(String DBID,Writer writer){
		ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		// `DBMonitor.getDBMonitor` picks a monitor for the config. A null result writes a message
		// naming the product and version instead, and writer `IOException`s become
		// `RuntimeException`s.
		DBMonitor dbMonitor =  DBMonitor.getDBMonitor(connCfg, this);
		try {
			if(dbMonitor==null){
                String msg = "unsupport dbProduct[" + connCfg.getDbProduct() + " " + connCfg.getDbVer() + "]";
				writer.append(msg);
			}else{
	            dbMonitor.printMonitorInfo(DBID,writer);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
