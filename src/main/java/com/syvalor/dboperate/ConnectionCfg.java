/*
 * Holds the settings for one database configuration: identifier, default schema, product name and
 * version, transaction control mode, server type, timeout, isolation level and row-count
 * thresholds for logging and paging. The values are plain fields with defaults set at declaration.
 * setInitSql is the only setter that reshapes its input. isWarnLog is the one derived rule,
 * combining warnSqlCost and logSqlRowCnt with the configured logger's warn level. Each instance
 * owns its own DBOperMonitor, and the long-SQL recording flag is kept there rather than in a field
 * of this class.
 */
package com.syvalor.dboperate;

import com.syvalor.dboperate.sqlwrapper.ExecSqlAction;
import com.syvalor.util.log.AbstractLogger;

import java.io.Serializable;
import java.sql.Connection;

/**
 * 配置信息
 */
public final class ConnectionCfg implements Serializable {

	private static final long serialVersionUID = 1L;
	/*数据库产品信息*/
	public static final String DBPRODUCT_UNKNOWN = "UNKNOWN";
	public static final String DBPRODUCT_ACCESS = "ACCESS";
	public static final String DBPRODUCT_EXCEL = "EXCEL";
	public static final String DBPRODUCT_MYSQL = "MYSQL";
	public static final String DBPRODUCT_SQLSERVER = "SQLSERVER";
	public static final String DBPRODUCT_ORACLE = "ORACLE";
	public static final String DBPRODUCT_H2 = "H2";
	public static final String DBPRODUCT_DB2 = "DB2";
	//j2ee server type
	public static final int J2EESEVER_WEBSPHERE = 1;
	/**
	 * The J2EESEVER values are the choices for j2eeServerType, which defaults to
	 * J2EESEVER_UNKNOWN.
	 */
	public static final int J2EESEVER_WEBLOGIC = 2;
	public static final int J2EESEVER_JBOSS = 3;
	public static final int J2EESEVER_UNKNOWN = 4;
	//控制事务模式
	public static final int TRANSMODE_NONE = 1;
	/**
	 * The TRANSMODE values are the choices for ctrlTransMode, which defaults to TRANSMODE_JDBC.
	 */
	public static final int TRANSMODE_JDBC = 2;
	public static final int TRANSMODE_JTA = 3;


	/*优化分页查询时确定是否使用UR隔离级别的读取行数配置*/
	public static int optimizeURRowCnt = 100000;

	/**
	 * Leaves every field at its declared default, for example DBID "jdbc/main", schema "USERID"
	 * and product DBPRODUCT_UNKNOWN.
	 */
	public ConnectionCfg() {
	}

	/**
	 * Sets only the five given fields; the rest, such as qryTimeout 0 and largeRowCnt 100000, keep
	 * their declared defaults.
	 */
	public ConnectionCfg(String $DBID, String $dftSchema, String $dbProduct, int $ctrlTransMode, int $j2eeServerType) {
		DBID = $DBID;
		dftSchema = $dftSchema;
		dbProduct = $dbProduct;
		ctrlTransMode = $ctrlTransMode;
		j2eeServerType = $j2eeServerType;
	}

	private String DBID = "jdbc/main";
	private String dftSchema = "USERID";
	private String dbProduct = DBPRODUCT_UNKNOWN;
	/**
	 * Stays 0.00 until setDbVer is called; nothing in this class derives it from the product name.
	 */
	private double dbVer = 0.00;
	private int j2eeServerType = J2EESEVER_UNKNOWN;
	private String initSql;
	private String testSql;
	private int ctrlTransMode = TRANSMODE_JDBC;
	private boolean selfCtrlQryTransIso = false;
	private int qryTimeout = 0;
	private int tryNewConnCnt = 10;
	private int largeRowCnt = 100000;
	/**
	 * Row-count threshold read by isWarnLog: results with more rows than this count as warnings.
	 */
	private int logSqlRowCnt = 10000;
	private int pageSqlUseDb2FetchRowCnt = 5000;
	/**此时间只用于执行sql时*/
	private int warnSqlCost = 1000;
	/**Connection.TRANSACTION_READ_COMMITTED*/
	private int qryTransIsolation = Connection.TRANSACTION_READ_COMMITTED;
	private boolean resetConnWhenClose = false;
	private boolean optimizePageSqlByUR = true;
	private AbstractLogger sqlLogger = null;
	private boolean supportSetQryTimeout = true;
	private boolean supportSetTransactionIso = true;

	/**
	 * Created per instance and never replaced, since there is no setter; the recLongSql accessors
	 * below delegate to it.
	 */
	private DBOperMonitor dboperMonitor = new DBOperMonitor();
	private boolean readOnly = false;
	private boolean logEditSql = false;
	private ExecSqlAction execSqlAction;

	/**返回大结果集合的行数*/
	public int getLargeRowCnt() {
		return largeRowCnt;
	}

	/**
	 * <p>
	 * 设置大结果集合的行数<br>
	 *</p>
	 *
	 * @param $largeRowCnt 返回大结果集合的行数
	 */
	public void setLargeRowCnt(int $largeRowCnt) {
		largeRowCnt = $largeRowCnt;
	}

	public int getLogSqlRowCnt() {
		return logSqlRowCnt;
	}

	/**
	 *
	 * <p>
	 * 最大记录执行日志的行数,如果大于这个数量返回,需要记日志.
	 * <br>
	 *</p>
	 * @param $logSqlRowCnt
	 */
	public void setLogSqlRowCnt(int $logSqlRowCnt) {
		logSqlRowCnt = $logSqlRowCnt;
	}

	public boolean isSelfCtrlQryTransIso() {
		return selfCtrlQryTransIso;
	}

	/**
	 *
	 * <p>
	 * 设置是否自行控制查询事务隔离级别
	 * <br>
	 *</p>
	 * @param $selfCtrlQryTransIso
	 */
	public void setSelfCtrlQryTransIso(boolean $selfCtrlQryTransIso) {
		selfCtrlQryTransIso = $selfCtrlQryTransIso;
	}

	public int getQryTimeout() {
		return qryTimeout;
	}

	/**
	 *
	 * <p>
	 * 设置查询超时时间,0表示不超时.
	 * <br>
	 *</p>
	 * @param $qryTimeout
	 */
	public void setQryTimeout(int $qryTimeout) {
		qryTimeout = $qryTimeout;
	}

	/**
	 *
	 * <p>
	 * 获取查询事务隔离级别<br>
	 *</p>
	 * @return 查询事务隔离级别
	 */
	public int getQryTransIsolation() {
		return qryTransIsolation;
	}

	/**
	 *
	 * <p>
	 * 设置查询隔离级别<br>
	 *</p>
	 *
	 * @param $transIsolationLevel 可以使用的类型有:TRANSACTION_READ_UNCOMMITTED、TRANSACTION_READ_COMMITTED、
	 * TRANSACTION_REPEATABLE_READ 或 TRANSACTION_SERIALIZABLE。
	 */
	public void setQryTransIsolation(int $transIsolationLevel) {
		qryTransIsolation = $transIsolationLevel;
	}

	/**
	 * <p>
	 * 获取数据库配置标识<br>
	 *</p>
	 * @return 数据库配置标识
	 */
	public String getDBID() {
		return DBID;
	}

	/**
	 *
	 * <p>
	 * 设置数据库配置标识<br>
	 *</p>
	 * @param $dbid 数据库配置
	 */
	public void setDBID(String $dbid) {
		DBID = $dbid;
	}

	/**
	 * <p>
	 * 获取配置数据库默认模式<br>
	 *</p>
	 * @return 用户数据库模式
	 */
	public String getDftSchema() {
		return dftSchema;
	}

	/**
	 * <p>
	 * 设置操作时默认使用的模式名称<br>
	 *</p>
	 * @param $dftSchema 用户数据库模式

	 */
	public void setDftSchema(String $dftSchema) {
		dftSchema = $dftSchema;
	}


	/**
	 * <p>
	 * 获取数据库产品信息<br>
	 * </p>
	 * @return 数据库产品信息
	 * @see #setDbProduct(String)
	 */
	public String getDbProduct() {
		return dbProduct;
	}

	/**
	 *
	 * <p>
	 * 设置数据库产品信息.默认为DBPRODUCT_UNKNOWN<br>
	 *</p>
	 * @param $dbProduct
	 * @see #getDbProduct()
	 */
	public void setDbProduct(String $dbProduct) {
		dbProduct = $dbProduct;
	}


	/**
	 *
	 * <p>
	 * 获取数据库初始化语句<br>
	 *</p>
	 * @return 数据库初始化语句
	 */
	public String getInitSql() {
		return initSql;
	}

	/**
	 *
	 * <p>
	 * 设置数据库初始化语句,去除首尾空格并转化大写<br>
	 *</p>
	 * @param $initSql 数据库初始化语句
	 */
	public void setInitSql(String $initSql) {
		// A null argument throws NullPointerException here. The whole statement is uppercased,
		// including any quoted text inside it.
		$initSql = $initSql.trim();
		$initSql = $initSql.toUpperCase();
		initSql = $initSql;
	}


	public boolean isOptimizePageSqlByUR() {
		return optimizePageSqlByUR;
	}

	public void setOptimizePageSqlByUR(boolean $optimizePageSqlByUR) {
		optimizePageSqlByUR = $optimizePageSqlByUR;
	}

	public AbstractLogger getSqlLogger() {
		return sqlLogger;
	}

	public void setSqlLogger(AbstractLogger $sqlLogger) {
		sqlLogger = $sqlLogger;
	}


	public int getWarnSqlCost() {
		return warnSqlCost;
	}

	public void setWarnSqlCost(int $warnSqlCost) {
		warnSqlCost = $warnSqlCost;
	}

	/**
	 * Returns true only when the call is slow or large and a logger is set with WARN enabled. With
	 * the defaults 1000 and 10000: 1000 ms and 5 rows gives true, 999 ms and 10000 rows gives
	 * false, and 10001 rows gives true, because cost uses >= while rows use >.
	 */
	public boolean isWarnLog(int $costTime, int $recCnt) {
		final boolean $isWarn = $costTime >= warnSqlCost || $recCnt > logSqlRowCnt;
		if ($isWarn && sqlLogger != null && sqlLogger.isEnableFor(AbstractLogger.LOGLEVEL_WARN)) {
			return true;
		}
		return false;
	}

	public int getPageSqlUseDb2FetchRowCnt() {
		return pageSqlUseDb2FetchRowCnt;
	}

	public void setPageSqlUseDb2FetchRowCnt(int $pageSqlUseDb2FetchRowCnt) {
		pageSqlUseDb2FetchRowCnt = $pageSqlUseDb2FetchRowCnt;
	}


	public int getJ2eeServerType() {
		return j2eeServerType;
	}

	public void setJ2eeServerType(int $j2eeServerType) {
		j2eeServerType = $j2eeServerType;
	}

	public int getCtrlTransMode() {
		return ctrlTransMode;
	}

	public void setCtrlTransMode(int $ctrlTransMode) {
		ctrlTransMode = $ctrlTransMode;
	}

	public boolean isSupportSetQryTimeout() {
		return supportSetQryTimeout;
	}

	public void setSupportSetQryTimeout(boolean $supportSetQryTimeout) {
		supportSetQryTimeout = $supportSetQryTimeout;
	}

	/**
	 * Returns the monitor held in the field, so changes made through it affect this configuration.
	 */
	public DBOperMonitor getDboperMonitor() {
		return dboperMonitor;
	}

	public double getDbVer() {
		return dbVer;
	}


	public void setDbVer(double $dbVer) {
		dbVer = $dbVer;
	}

	/**
	 * Reads and writes the flag kept in the monitor, so callers of getDboperMonitor see the same
	 * value.
	 */
	public boolean isRecLongSql() {
		return dboperMonitor.isRecLongSql();
	}

	public void setRecLongSql(boolean $recLongSql) {
		dboperMonitor.setRecLongSql($recLongSql);
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean $readOnly) {
		readOnly = $readOnly;
	}

	public String getTestSql() {
		return testSql;
	}

	public void setTestSql(String $testSql) {
		testSql = $testSql;
	}

	public int getTryNewConnCnt() {
		return tryNewConnCnt;
	}


	public void setTryNewConnCnt(int $tryNewConnCnt) {
		tryNewConnCnt = $tryNewConnCnt;
	}

	public ExecSqlAction getExecSqlAction() {
		return execSqlAction;
	}

	public void setExecSqlAction(ExecSqlAction $execSqlAction) {
		execSqlAction = $execSqlAction;
	}


	public boolean isResetConnWhenClose() {
		return resetConnWhenClose;
	}

	public void setResetConnWhenClose(boolean $resetConnWhenClose) {
		resetConnWhenClose = $resetConnWhenClose;
	}


	public boolean isSupportSetTransactionIso() {
		return supportSetTransactionIso;
	}

	public void setSupportSetTransactionIso(boolean $supportSetTransactionIso) {
		supportSetTransactionIso = $supportSetTransactionIso;
	}


	public boolean isLogEditSql() {
		return logEditSql;
	}

	public void setLogEditSql(boolean $logEditSql) {
		logEditSql = $logEditSql;
	}
}
