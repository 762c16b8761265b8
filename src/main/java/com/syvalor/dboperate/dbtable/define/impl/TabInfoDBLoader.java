/*
 * Declares the operations for reading database metadata. They list schemas, database objects,
 * tables, stored procedures, functions and sequences. For one table they return fields, indexes,
 * triggers, foreign keys and constraints, and they produce DDL text for tables, views, routines,
 * sequences, indexes and foreign keys. Most per-table methods take a catalog, a schema and a table
 * name. fillTableInfo takes a DBTableInfor together with a catalog and schema, and returns
 * nothing.
 */
package com.syvalor.dboperate.dbtable.define.impl;

import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;

public interface TabInfoDBLoader{
	/**
	 *  获取schema名称
	 * @param catalog 如果有，请指定，Mysql缺省指定
	 * @param loadOrder 是否加载排序号
	 * @param dbTypes 如果不为空，只读取这些类型的对象，支持模板查询，如"%TABLE"
	 */
	String[] getSchemas(String catalog,boolean loadOrder,String[] dbTypes);
	/**
	 *  获取指定用户下的数据对象
	 * @param schema 如果有，请指定，Mysql缺省指定
	 * @param dbTypes 指定对象类型，如为空，将全部返回，支持模板查询，如"%TABLE"
	 * @param dbNames 指定对象名称规则，如为空，将全部返回，支持模板查询，如"TAB%"
	 */
	public DBObject[] getDBObjects(String schema, String[] dbTypes,String[] dbNames);

	/**
	 * 读取表的REMARK
	 * @param schema 如果有，请指定，Mysql缺省指定
	 * @param tabNames 指定表名规则，如为空，将全部返回表，支持模板查询，如"TAB%"
	 */
	public TabSimpleInfo[] getTables(String schema, String[] tabNames,String[] typeStr);
	/**
	 * Overload that takes only a single table name, with no schema, type or name-pattern arrays.
	 */
	public TabSimpleInfo[] getTables(String primaryTableName) ;
	
	/** 数据库存储过程对象
	 * @param schema 如果有，请指定，Mysql缺省指定
	 */	
	public StoreProcOrFunc[] getStoreProcs(String schema,String[] sqlNames,String[] nameExpressions);
	
	/** 读取函数对象
	 * @param schema 如果有，请指定，Mysql缺省指定
	 */
	public StoreProcOrFunc[] getFunctions(String schema,String[] sqlNames,String[] nameExpressions);
	
	/** 获取序列信息
	 * @param sapce 指定要取哪些序列。如：seq_sekl,emun*  支持*结尾的事实表达式格式
	 */
	public DBSequence[] getSequences(String schema,String[] sapce);
	
	/** 读取表的字段信息
	 */
	public TabFieldDef[] getTableFields(String catalog,String schema,String tableName);
	
	/**
	 * Same parameters as getTableFields and the same TabFieldDef[] result.
	 */
	public TabFieldDef[] getTableFieldsBySql(String catalog,String schema, String tableName) ;
	
	public TabIndex[] getTableIndexs(String catalog,String schema, String tableName) ;
	
	public TabTrigger[] getTableTriggers(String catalog,String schema, String tableName);
	/**
	 * Foreign keys come back as TabForeign[] and constraints as TabConstraint[], one call per
	 * table.
	 */
	public TabForeign[] getTableForeigns(String catalog,String schema, String tableName) ;
	 public TabConstraint[] getTableConstraints(String catalog,String schema, String tableName) ;
	/**
	 * The DDL getters return the statement text as a String for the named object.
	 */
	public String getTableDDL(String catalog,String schema,String tableName);
	public String getViewDDL(String catalog,String schema,String tableName);
	/**
	 * addSchemaName is the only extra flag among the DDL getters.
	 */
	public String getProcOrFuncDDL(String catalog,String schema,String tableName,boolean addSchemaName);
	public String getSequenceDDL(String catalog,String schema,String tableName);
	/**
	 * Boolean check on the same catalog, schema and name triple used by the DDL getters.
	 */
	public boolean isATable(String catalog,String schema,String tableName);
	/**
	 * 判断该名称是否是一个视图
	 */
	public boolean isAView(String catalog,String schema,String dbName);
	
	/**
	 * DDL for a table's indexes and for its foreign keys.
	 */
	public String getTableIndexDDL(String catalog,String schema,String tableName) ;
	public String getTableForeignDDL(String catalog,String schema,String tableName) ;
	/**
	 * Separate from getTableForeignDDL, with the same catalog, schema and table arguments.
	 */
	public String getChildTableForeignDDL(String catalog,String schema,String tableName) ;
	public void fillTableInfo(DBTableInfor tableDef,String catalog,String schema);
}
