package com.syvalor.dboperate;

import com.syvalor.dboperate.map.ResultSetExtractor;
import com.syvalor.dboperate.map.RowMapper;

import java.util.List;

import javax.sql.RowSet;

/**
 * DB操作.<br>
 * <p>每个操作都提供一个字符串形式的参数，表明操作在那个数据源中执行。<br>
 * 不带该参数的操作使用全局配置的数据库ID配置<br>
 * </p>
 */
public interface DBOper {
    public static final String DEFAULT_KEYNAME = "DBOper";

    /**
	 * <p>
	 * 根据全局使用的数据库ID配置获取默认schema<br>
	 *</p>
     * @return schema 全局使用的数据库ID配置获取默认schema
	 */
	public abstract String getDftSchema();

	/**
	 * <p>
	 * 根据dbid数据库ID配置获取默认schema<br>
	 *</p>
	 * @param $dbid 数据库ID配置
     * @return schema 数据库ID配置的默认schema
	 */
	public abstract String getDftSchema(String $dbid);

	/**
	 * <p>
	 * 根据dbid数据库ID配置获取数据库产品标记<br>
	 *</p>
	 * @param $dbid 数据库ID配置
     * @return  数据库产品标记
	 */
	public abstract String getDBProduct(String $dbid);


	/**
	 *
	 * <p>
	 * 返回J2EE服务器类型<br>
	 *</p>
	 * @param $dbid      数据库ID配置
	 * @return 返回J2EE服务器类型
	 */
	public abstract int getJ2eeServerType(String $dbid);

	/**
	 * <p>
	 * 获取全局配置的数据库ID配置<br>
	 *</p>
	 * @return 全局配置的数据库ID配置
	 */
	public String getDftDBID();

	/**
	 * <p>
	 * 根据全局使用的数据库ID配置获取数据库产品标记<br>
	 *</p>
     * @return 全局使用的数据库ID配置获取数据库产品标记
	 */
	public abstract String getDBProduct();

	/**
	 *
	 * <p>
	 * 返回J2EE服务器类型<br>
	 *</p>
     * @return 返回J2EE服务器类型
	 */
	public int getJ2eeServerType();


    /**
	 *
	 * <p>
	 * 执行分页查询.<br>
	 *</p>
	 * @param $sql  需要分页的sql
	 * @param $pageInfo  分页信息
	 */
	public abstract RowSetAndPageInfo executePageQuery(String $sql, RecPageInfor $pageInfo);
	/**
	 * In every pair of overloads in this interface, the form that takes $dbid names the data
	 * source. The form without it uses the globally configured database ID returned by getDftDBID.
	 */
	public abstract RowSetAndPageInfo executePageQuery(String $dbid, String $sql, RecPageInfor $pageInfo);

	/**
	 *
	 * <p>
	 *  使用全局数据库ID配置执行查询.
	 *</p>
	 * @param $sql  查询的sql
	 */
	public abstract RowSet executeAllQuery(String $sql);

	/**
	 * <p>
	 * 带参数查询,将PreParam的参数放入语句参数<br>
	 *</p>
     * @param $dbid      数据库ID配置.
     * @param $sql  查询的sql
	 * @param $preparams sql参数信息
	 */
	public abstract RowSet executeAllPreQuery(String $dbid, String $sql, PreParam[] $preparams);

	/**
	 * <p>
	 * 带参数查询,将PreParam的参数放入语句参数<br>
	 *</p>
	 * @param $sql  查询的sql
	 * @param $preparams sql参数信息
	 */
	public abstract RowSet executeAllPreQuery(String $sql, PreParam[] $preparams);

	/**
	 * <p>
	 * 带参数查询,将PreParam的参数放入语句参数<br>
	 *</p>
     * @param $dbid      数据库ID配置.
     * @param $preQryStm    参数封装
	 */
	public abstract RowSet executeAllPreQuery(String $dbid, PreParamStatement $preQryStm);
	/**
	 * The statement and its parameters come together in one PreParamStatement and run on the
	 * global database ID.
	 */
	public abstract RowSet executeAllPreQuery(PreParamStatement $preQryStm);

	/**
	 * <p>
	 *      执行这些语句.<br>
	 *</p>
     * @param $dbid      数据库ID配置.
     * @param $exeSqls    要执行的sql
	 */
	public abstract int[] executeSQL(String $dbid, String[] $exeSqls);
	/**
	 * Runs each statement in turn on the global database ID. Each result array has one count per
	 * statement, in input order.
	 */
	public abstract int[] executeSQL(String[] $exeSqls);

	/**
	 * <p>
	 * 批量执行这些语句.<br>
	 *</p>
     * @param $dbid      数据库ID配置.
     * @param $exeSqls    要执行的sql
	 */
	public abstract int[] executeSQLBatch(String $dbid, String[] $exeSqls);
	/**
	 * Submits the statements as one batch on the global database ID. Each result array has one
	 * count per statement, in input order.
	 */
	public abstract int[] executeSQLBatch(String[] $exeSqls);

	/**
	 * <p>
	 *      执行这些语句.<br>
	 *</p>
	 * @param $exeSQLS    要执行的sql
	 */
	public abstract int[] executeSQL(List<String> $exeSQLS);

	/**
	 * <p>
	 *      批量执行这些语句.<br>
	 *</p>
	 * @param $exeSQLS    要执行的sql
	 */
	public abstract int[] executeSQLBatch(List<String> $exeSQLS);

	/**
	 * <p>
	 *      执行这些语句.<br>
	 *</p>
     * @param $dbid      数据库ID配置.
     * @param $exeSQLS    要执行的sql
	 */
	public abstract int[] executeSQL(String $dbid, List<String> $exeSQLS);

	/**
	 * <p>
	 *      批量执行这些语句.<br>
	 *</p>
     * @param $dbid      数据库ID配置.
	 * @param $exeSQLS    要执行的sql
	 */
	public abstract int[] executeSQLBatch(String $dbid, List<String> $exeSQLS);


	/**
	 * <p>
	 *  执行带参数的sql.<br>
	 *</p>
     * @param $dbid      数据库ID配置.
	 * @param $sql      sql
	 * @param $preparams sql的参数信息
	 */
    public abstract int executePreSQL(String $dbid, String $sql, PreParam[] $preparams);
    /**
     * Runs one parameterized statement on the global database ID and returns a single count.
     */
    public abstract int executePreSQL(String $sql, PreParam[] $preparams);

	/**
	 * <p>
	 *  批量执行带参数的sql.<br>
	 *</p>
     * @param $dbid      数据库ID配置.
	 * @param $sql      sql
	 * @param $paramLst 每个sql的参数信息
	 */
	public abstract int[] executePreSQLBatch(String $dbid, String $sql, List<PreParam[]> $paramLst);
	/**
	 * Runs one SQL text once for each PreParam[] in the list, as a batch, on the global database
	 * ID.
	 */
	public abstract int[] executePreSQLBatch(String $sql, List<PreParam[]> $paramLst);

	/**
	 * <p>
	 *  执行带参数的sql.<br>
	 *</p>
     * @param $dbid      数据库ID配置.
	 * @param $sql      sql
	 * @param $params 每个sql的参数信息
	 */
	public abstract int[] executePreSQL(String $dbid, String $sql, List<PreParam[]> $params);
	/**
	 * Takes the same input as executePreSQLBatch, but returns one count per parameter set.
	 */
	public abstract int[] executePreSQL(String $sql, List<PreParam[]> $params);

	/**
	 * <p>
	 *  执行带参数的sql.<br>
	 *</p>
     * @param $dbid      数据库ID配置.
	 * @param $preStm
	 */
	public abstract int[] executePreSQL(String $dbid, PreParamStatement $preStm);
	public abstract int[] executePreSQL(PreParamStatement $preStm);

	/**
	 * <p>
	 *  批量执行带参数的sql.<br>
	 *</p>
     * @param $dbid      数据库ID配置.
	 * @param $preStm
	 */
	public abstract int[] executePreSQLBatch(String $dbid, PreParamStatement $preStm);
	public abstract int[] executePreSQLBatch(PreParamStatement $preStm);

	/**
	 * <p>
	 *  批量执行带参数与静态组合的sql.<br>
	 *</p>
     * @param $dbid      数据库ID配置.
	 * @param $sqlParamList
	 * {sql,preparams},{staticSql}
	 */
	public abstract void executeStaticPreSQL(String $dbid, List<?> $sqlParamList);
	/**
	 * Each list element is either {sql, preparams} or {staticSql}, as described for the dbid form
	 * above.
	 */
	public abstract void executeStaticPreSQL(List<?> $sqlParamList);

    /**
     * Runs a single statement and returns one count, not an array.
     */
    public abstract int executeSQL(String $sql);
    public abstract int executeSQL(String $dbid, String $sql);
    /**
     * These first-value and first-row lookups come in plain-SQL, PreParam[] and PreParamStatement
     * forms. Each has a $dbid form and a global one.
     */
    public abstract String getFirstValueFromQuery(String $dbid, String $sql, boolean $failNull, String $errorMsg);
    public abstract String getFirstValueFromQuery(String $sql, boolean $failNull, String $errorMsg);
    public abstract String[] getFirstRowValueFromQuery(String $dbid, String $sql, boolean $failNull, String[] $errorMsg);
    public abstract String[] getFirstRowValueFromQuery(String $sql, boolean $failNull, String[] $errorMsg);
    public abstract String getFirstValueFromPreQuery(String $dbid, String $sql, PreParam[] $preparams, boolean $failNull, String $errorMsg);
    public abstract String getFirstValueFromPreQuery(String $sql, PreParam[] $preparams, boolean $failNull, String $errorMsg);
    public abstract String getFirstValueFromPreQuery(String $dbid, PreParamStatement $preQry, boolean $failNull, String $errorMsg);
    public abstract String getFirstValueFromPreQuery(PreParamStatement $preQry, boolean $failNull, String $errorMsg);
    public abstract String[] getFirstRowValueFromPreQuery(String $dbid, String $sql, PreParam[] $preparams, boolean $failNull, String[] $errorMsg);
    public abstract String[] getFirstRowValueFromPreQuery(String $sql, PreParam[] $preparams, boolean $failNull, String[] $errorMsg);
    public abstract String[] getFirstRowValueFromPreQuery(String $dbid, PreParamStatement $preQry, boolean $failNull, String[] $errorMsg);
    public abstract String[] getFirstRowValueFromPreQuery(PreParamStatement $preQry, boolean $failNull, String[] $errorMsg);

	/**
	 * Paged queries with parameters given as an array, a List or a PreParamStatement. The rows and
	 * the paging information come back together in RowSetAndPageInfo.
	 */
	public abstract RowSetAndPageInfo executePagePreQuery(String $sql, PreParam[] $preparams, RecPageInfor $pageInfo);
    public abstract RowSetAndPageInfo executePagePreQuery(String $dbid, String $sql, PreParam[] $preparams, RecPageInfor $pageInfo);
	public abstract RowSetAndPageInfo executePagePreQuery(String $sql, List<PreParam> $preparams, RecPageInfor $pageInfo);
    public abstract RowSetAndPageInfo executePagePreQuery(String $dbid, String $sql, List<PreParam> $preparams, RecPageInfor $pageInfo);
    public abstract RowSetAndPageInfo executePagePreQuery(String $dbid, PreParamStatement $preQry, RecPageInfor $pageInfo);
    public abstract RowSetAndPageInfo executePagePreQuery(PreParamStatement $preQry, RecPageInfor $pageInfo);
    public abstract DBOperMonitor getDBOperMonitor(String $rsKey);
	/**
	 * Runs the query on the given $dbid, not the global ID used by executeAllQuery(String).
	 */
	public abstract RowSet executeAllQuery(String $dbid, String $sql);
    public abstract RowSet executeAllPreQuery(String $sql, List<PreParam> $preparams);
	public abstract RowSet executeAllPreQuery(String $dbid, String $sql, List<PreParam> $preparams);
	/**
	 * Both hand a DBOperConnCB its Connection. The callback's getDBID chooses the data source, and
	 * it returns null unless overridden.
	 */
	public void doCallback(DBOperConnCB $dbOperCallBack);
	public void doCallbackNoTrans(DBOperConnCB $dbOperCallBack);
	/**
	 *
	 * <p>
	 * 执行查询,由$cb处理返回结果.
	 * <br>
	 *</p>
	 * @param $preQry   执行的sql
	 * @param $cb      对于返回结果的处理
	 */
	public void doCallback(PreParamStatement $preQry, DBOperResultSetCB $cb);
	/**
	 * Returns monitoring information for the given database ID as a string.
	 */
	public String getDBMonitorInfo(String $dbid);

	/**
	 *
	 * <p>
	 * 执行查询,由ResultSetExtractor处理结果集.<br>
	 *</p>
	 * @param $dbid      数据库ID配置.
	 * @param $preQry  查询
	 * @param $str    结果集处理
	 * @return 返回参数对象
	 */
	public Object executeQuery(String $dbid, PreParamStatement $preQry, ResultSetExtractor $str);
    /**
     * These overloads differ in how rows become objects. A ResultSetExtractor form returns one
     * Object, while the RowMapper and Class<?> forms return a List.
     */
    public abstract Object executePageQuery(String $dbid, PreParamStatement $preQry, RecPageInfor $pageInfo, ResultSetExtractor $str);
    public abstract List<?> executeQuery(String $dbid, PreParamStatement $preQry, RowMapper $mapper);
	public abstract Object executeQuery(PreParamStatement $preQry, ResultSetExtractor $str);
	public abstract Object executePageQuery(PreParamStatement $preQry, RecPageInfor $pageInfo, ResultSetExtractor $str);
    public abstract List<?> executePageQuery(String $dbid, PreParamStatement $preQry, RecPageInfor $pageInfo, RowMapper $mapper);
	public abstract List<?> executeQuery(String $dbid, PreParamStatement $preQry, Class<?> $cls);
    public abstract List<?> executePageQuery(String $dbid, PreParamStatement $preQry, RecPageInfor $pageInfo, Class<?> $cls);
	public abstract List<?> executeQuery(PreParamStatement $preQry, RowMapper $mapper);
	public abstract List<?> executePageQuery(PreParamStatement $preQry, RecPageInfor $pageInfo, RowMapper $mapper);
    public abstract List<?> executeQuery(PreParamStatement $preQry, Class<?> $cls);
    public abstract List<?> executePageQuery(PreParamStatement $preQry, RecPageInfor $pageInfo, Class<?> $cls);

}
