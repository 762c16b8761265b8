/*
 * Declares remote table operations: metadata lookup, queries by plain SQL, prepared SQL or query
 * objects, single and batch updates, and sequence values. Each method declares
 * java.rmi.RemoteException and uses the same signatures as the matching methods of DBTableOper. It
 * has no getGetTabInfor, truncateTable or hasTable. Query overloads that take a RecPageInfor
 * return DBTabAndPageInfo, and the ones without it return a bare DBTableObject.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.PreParam;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.RecPageInfor;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.replacedata.RDCfg;

import java.rmi.RemoteException;
import java.util.List;

public interface DBTableOperRemote {
  
  /**
   * Looks a table up by owner and module name; the next overload takes one full module name
   * instead.
   */
  public DBTableInfor getTabInfor(String ownerName, String moduleName) throws RemoteException;

  public DBTableInfor getTabInfor(String fullModuleName) throws RemoteException;

  public RDCfg getRDCfg(String fullModuleName) throws RemoteException;

  /**
   * Unlike getTabInfor, this two-argument form takes moduleName first and ownerName second, so
   * swapping them passes the wrong values.
   */
  public RDCfg getRDCfg(String moduleName, String ownerName) throws RemoteException;

  public String getCacheTablesDesc() throws RemoteException;
  
  public String getFullTableName(String ownerName,String moduleName) throws RemoteException;
  
  public DBTableObject forceGetKeyId(DBTableObject obj, String keyName) throws RemoteException;

  /**
   * 执行增删改等更新操作
   * @param sql String
   * @param dbObj DBTableObject
   * @return DBTableObject
   */
  public DBTableObject executeTabObject(String sql, DBTableObject dbObj) throws RemoteException;

  /**
   * 执行insert,update,delete动作
   * @param dbObj DBTableObject
   * @return DBTableObject
   */
  public DBTableObject executeTabObject(DBTableObject dbObj) throws RemoteException;
  /**
   * 只涉及一张表
   * @param strSQL String
   * @param fullModuleName String
   * @param recPage RecPageInfor
   * @return DBTabAndPageInfo
   */
  public DBTabAndPageInfo getTableObjectBySQL(String strSQL, String fullModuleName,RecPageInfor recPage) throws RemoteException;

  /**
   * Omits the full module name but still takes paging information; the next overload drops paging
   * and returns only the table object.
   */
  public DBTabAndPageInfo getTableObjectBySQL(String strSQL, RecPageInfor recPage) throws RemoteException;
  public DBTableObject getTableObjectBySQL(String strSQL) throws RemoteException;
  
  /**
   * 预编译的Statement，带参数的sql
   * @param strSQL String
   * @param fullModuleName String
   * @param params PreParam[]
   * @param recPage RecPageInfor
   * @return DBTabAndPageInfo
   */
  public DBTabAndPageInfo getTableObjectByPreSQL(String strSQL, String fullModuleName,PreParam[] params, RecPageInfor recPage) throws RemoteException;
  
  /**
   * Prepared-SQL overloads come in three groups: parameters as an array, as a List, or as a
   * PreParamStatement. Each group has a paged form returning DBTabAndPageInfo and an unpaged form
   * returning DBTableObject.
   */
  public DBTabAndPageInfo getTableObjectByPreSQL(String strSQL, PreParam[] params, RecPageInfor recPage) throws RemoteException;
  public DBTableObject getTableObjectByPreSQL(String strSQL, PreParam[] params) throws RemoteException;

  public DBTabAndPageInfo getTableObjectByPreSQL(String strSQL, String fullModuleName,List<PreParam> paramList, RecPageInfor recPage) throws RemoteException;

  public DBTabAndPageInfo getTableObjectByPreSQL(String strSQL, List<PreParam> paramList, RecPageInfor recPage) throws RemoteException;

  public DBTableObject getTableObjectByPreSQL(String strSQL, List<PreParam> paramList) throws RemoteException;

  /**
   * Pairs separate SQL text with a PreParamStatement; the two overloads below take only the
   * statement object.
   */
  public DBTabAndPageInfo getTableObjectByPreSQL(String strSql, PreParamStatement psStatement, RecPageInfor recPage) throws RemoteException;

  public DBTabAndPageInfo getTableObjectByPreSQL(PreParamStatement psStatement, RecPageInfor recPage) throws RemoteException;

  public DBTableObject getTableObjectByPreSQL(PreParamStatement psStatement) throws RemoteException;
  
  /**
   * @param ownerName String
   * @param moduleName String
   * @param fullFieldName String 指定返回的字段名称或表达式，复杂表达式要求别名   null为所有字段
   * @param condition String 不带 Where 关健字
   * @param recPage RecPageInfor
   * @return DBTabAndPageInfo
   */
  public DBTabAndPageInfo getTableObject(String ownerName, String moduleName, String fullFieldName, String condition, RecPageInfor recPage) throws RemoteException;

  /**
   * Names the table with a single full module name instead of owner and module, and is otherwise
   * the same as the paged query above.
   */
  public DBTabAndPageInfo getTableObject(String fullModuleName, String fullFieldName, String condition, RecPageInfor recPage) throws RemoteException;
  
  /**
   * The unpaged query forms return only the DBTableObject, without page information.
   */
  public DBTableObject getTableObject(String ownerName, String moduleName, String fullFieldName, String condition) throws RemoteException;

  public DBTableObject getTableObject(String fullModuleName, String fullFieldName, String condition) throws RemoteException;
  
  /**
   *
   * @param fullModuleName String
   * @param fullFieldName String
   * @param keys String[]
   * @return DBTableObject keys 为值,fullFieldName 为字段
   */
  public DBTableObject getTableObject_MultiKey(String fullModuleName, String fullFieldName, String[] keys,String[] byFields) throws RemoteException;

  /**
   * 因为是多字段，因此只能是相同类型，不同的建议使用：
   * DBTableObject getTableObject(DBTableQueryInfor queryInfor)
   * 来读取DBTabObject对象
   * @param fullModuleName String
   * @param keys String[]
   * @return DBTableObject
   */
  public DBTableObject getTableObject_MultiKey(String fullModuleName, String[] keys,String[] byFields) throws RemoteException;

  /**
   * Takes every query detail from a single DBTableQueryInfor object instead of separate arguments.
   */
  public DBTableObject getTableObject(DBTableQueryInfor queryInfor) throws RemoteException;


  /**
   * Batch form over a list of table objects, with an extra string argument named strDelCond; the
   * returned list is untyped, so callers must cast its elements.
   */
  public List<?> executeTableObjects(String strDelCond, List<?> tabObjList) throws RemoteException;

  public List<?> executeTableObjects(List<?> tabObjList) throws RemoteException;

  /**
   * Returns a sequence's next value as a long; one overload also names the owner, the other takes
   * only the sequence name.
   */
  public long getNextSeqValue(String tabSeqName, String ownerName) throws RemoteException;

  public long getNextSeqValue(String tabSeqName) throws RemoteException;




}
