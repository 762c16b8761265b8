package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.PreParam;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.RecPageInfor;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.define.GetDBTableInfor;
import com.syvalor.dboperate.dbtable.replacedata.RDCfg;

import java.util.List;

/**
 * 数据表对象的读取与更新操作
 */
public interface DBTableOper {
  
  public static final String DEFAULT_KEYNAME = "DBTableOper";

  /**
   * Only on this local interface; DBTableOperRemote has no counterpart.
   */
  public GetDBTableInfor getGetTabInfor();

  /**
   * A table is named either by owner and module or by one full module name.
   */
  public DBTableInfor getTabInfor(String ownerName, String moduleName);

  public DBTableInfor getTabInfor(String fullModuleName);

  public RDCfg getRDCfg(String fullModuleName);

  /**
   * Module name comes before owner name here, the reverse of getTabInfor and getFullTableName.
   */
  public RDCfg getRDCfg(String moduleName, String ownerName);

  public String getCacheTablesDesc();
  
  public String getFullTableName(String ownerName,String moduleName);
  
  public DBTableObject forceGetKeyId(DBTableObject obj, String keyName);

  /**
   * 执行增删改等更新操作
   * @param sql String
   * @param dbObj DBTableObject
   * @return DBTableObject
   */
  public DBTableObject executeTabObject(String sql, DBTableObject dbObj);

  /**
   * 执行insert,update,delete动作
   * @param dbObj DBTableObject
   * @return DBTableObject
   */
  public DBTableObject executeTabObject(DBTableObject dbObj);
  /**
   * 只涉及一张表
   * @param strSQL String
   * @param fullModuleName String
   * @param recPage RecPageInfor
   * @return DBTabAndPageInfo
   */
  public DBTabAndPageInfo getTableObjectBySQL(String strSQL, String fullModuleName,RecPageInfor recPage);

  /**
   * Overloads without recPage return only the DBTableObject, with no page information.
   */
  public DBTabAndPageInfo getTableObjectBySQL(String strSQL, RecPageInfor recPage);
  public DBTableObject getTableObjectBySQL(String strSQL);
  
  /**
   * 预编译的Statement，带参数的sql
   * @param strSQL String
   * @param fullModuleName String
   * @param params PreParam[]
   * @param recPage RecPageInfor
   * @return DBTabAndPageInfo
   */
  public DBTabAndPageInfo getTableObjectByPreSQL(String strSQL, String fullModuleName,PreParam[] params, RecPageInfor recPage);
  
  /**
   * Parameters may come as an array, a List or a PreParamStatement; each form has paged and
   * unpaged variants.
   */
  public DBTabAndPageInfo getTableObjectByPreSQL(String strSQL, PreParam[] params, RecPageInfor recPage);
  public DBTableObject getTableObjectByPreSQL(String strSQL, PreParam[] params);

  public DBTabAndPageInfo getTableObjectByPreSQL(String strSQL, String fullModuleName,List<PreParam> paramList, RecPageInfor recPage);

  public DBTabAndPageInfo getTableObjectByPreSQL(String strSQL, List<PreParam> paramList, RecPageInfor recPage);

  public DBTableObject getTableObjectByPreSQL(String strSQL, List<PreParam> paramList);

  public DBTabAndPageInfo getTableObjectByPreSQL(String strSql, PreParamStatement psStatement, RecPageInfor recPage);

  public DBTabAndPageInfo getTableObjectByPreSQL(PreParamStatement psStatement, RecPageInfor recPage);

  public DBTableObject getTableObjectByPreSQL(PreParamStatement psStatement);
  
  /**
   * @param ownerName String
   * @param moduleName String
   * @param fullFieldName String 指定返回的字段名称或表达式，复杂表达式要求别名   null为所有字段
   * @param condition String 不带 Where 关健字
   * @param recPage RecPageInfor
   * @return DBTabAndPageInfo
   */
  public DBTabAndPageInfo getTableObject(String ownerName, String moduleName, String fullFieldName, String condition, RecPageInfor recPage);

  public DBTabAndPageInfo getTableObject(String fullModuleName, String fullFieldName, String condition, RecPageInfor recPage);
  
  /**
   * Same query without paging; the result is the table object alone.
   */
  public DBTableObject getTableObject(String ownerName, String moduleName, String fullFieldName, String condition);

  public DBTableObject getTableObject(String fullModuleName, String fullFieldName, String condition);
  
  /**
   *
   * @param fullModuleName String
   * @param fullFieldName String
   * @param keys String[]
   * @return DBTableObject keys 为值,fullFieldName 为字段
   */
  public DBTableObject getTableObject_MultiKey(String fullModuleName, String fullFieldName, String[] keys,String[] byFields);

  /**
   * 因为是多字段，因此只能是相同类型，不同的建议使用：
   * DBTableObject getTableObject(DBTableQueryInfor queryInfor)
   * 来读取DBTabObject对象
   * @param fullModuleName String
   * @param keys String[]
   * @return DBTableObject
   */
  public DBTableObject getTableObject_MultiKey(String fullModuleName, String[] keys,String[] byFields);

  public DBTableObject getTableObject(DBTableQueryInfor queryInfor);


  /**
   * Takes a list of table objects; the variant without strDelCond passes no such condition.
   */
  public List<?> executeTableObjects(String strDelCond, List<?> tabObjList);

  public List<?> executeTableObjects(List<?> tabObjList);

  public long getNextSeqValue(String tabSeqName, String ownerName);

  /**
   * Without ownerName only tabSeqName names the sequence.
   */
  public long getNextSeqValue(String tabSeqName);
  /**
   * 清除表记录 用法 truncateTable(ownerName,moduleName);
   */
  public void truncateTable(String ownerName, String moduleName);

  /**
   * 判断表是否存在
   */
  public boolean hasTable(String ownerName, String moduleName);



}
