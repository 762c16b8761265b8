/*
 * Holds one table's configuration: database id, name, label, key fields and key-generation
 * settings, the ordered field definitions, and links to parent and child tables. Name lookups scan
 * fieldDefs in list order and compare names exactly. getFieldNames builds fieldNames and
 * fieldTypes together from fieldDefs on first use, and getListFields falls back to that same
 * array. setFieldDefs clears these cached arrays so the next call rebuilds them. PTabRefInfo
 * records one parent link: the parent table name, a reference name, the child-side fields and,
 * optionally, the parent's own DBTableInfor.
 */
package com.syvalor.dboperate.dbtable.define;

import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.util.DBOperUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 表相关信息。<br>
 * 此类为表的配置信息。
 *
 */
public final class DBTableInfor implements Serializable
{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * 父表信息。
	 */
	public final static class PTabRefInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Parent lookups in the outer class match on this value and call equals on it, so it must
		 * be non-null for every entry in ptabRefs.
		 */
		private String pTableName;
		private String refName;
		//关联的子表字段名。
		private String[] childRefFields;
		/**
		 * Kept apart from pTableName; the lookups by parent name read only pTableName, never this
		 * object.
		 */
		private DBTableInfor pTableInfo;
		
		/**
		 * 
		 * 外关联名称。
		 * @return 外关联名称。
		 */
		public String getRefName() {
			return refName;
		}

		/**
		 *
		 * 外关联名称。
		 * @param refName 外关联名称。
		 */
		public void setRefName(String refName) {
			this.refName = refName;
		}
		
		/**
		 * 
		 * 外关联字段名。
		 * @return 外关联字段名。
		 */
		public String[] getChildRefFields() {
			return childRefFields;
		}

		/**
		 *
		 * 外关联字段名。
		 * @param childRefFields 外关联字段名。
		 */
		public void setChildRefFields(String[] childRefFields) {
			this.childRefFields = childRefFields;
		}
		
		public String getPTableName() {
			return pTableName;
		}
		public void setPTableName(String tableName) {
			pTableName = tableName;
		}
		/**
		 * 获取父表信息。
		 * @return 父表信息。
		 */
		public DBTableInfor getPTableInfo() {
			return pTableInfo;
		}
		/**
		 * 设置父表信息。
		 * @param tableInfo 父表信息。
		 */
		public void setPTableInfo(DBTableInfor tableInfo) {
			pTableInfo = tableInfo;
		}
		
		
	}

	/**
	 * 数据库标识,依赖于GetConnection
	 */
	private String db;
	
	/**
	 * 表名。
	 */
	private String tableName;
	/**
	 * 表标签。
	 */
	private String tableLabel;
	
	/**
	 * 表空间ID
	 */
	private int tablespaceId;
	
	/**
	 * 表ID
	 */
	private int tableId;
	
	/**
	 * key生成策略。
	 */
	private int keyGen = -1;
	
	/**
	 * key生成策略参数。
	 */
	private String keyGenParam;
	
	/**
	 * 表主键。
	 */
	private String[] keyFields;
	/**
	 * 其下所有字段的名称。
	 */
	private String[] fieldNames;
	/**
	 * 查询语句所用字段。默认等于fieldNames。
	 */
	private String[] listFields;
	/**
	 * 字段类型。
	 */
	private int[] fieldTypes;
	/**
	 * 表下所有字段定义。
	 */
	private List<TabFieldDef> fieldDefs;
	
	/**
	 * 父表信息。
	 */
	private List<PTabRefInfo> ptabRefs;//父表
	/**
	 * 子表信息。
	 */
	private List<DBTableInfor> childTabs;//子表
	
	/**
	 * 是否为虚表（sql形成的视图表）。
	 */
	private boolean virtual=false;
	
	/**
	 * 构建虚表使用的sql语句。
	 */
	private String sql;
	
	public String getSql() {
		return sql;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
	/**
	 * 默认构建函数。
	 */
	public DBTableInfor()
	{
		// Starts as an empty list, so before setFieldDefs the name lookups give -1 or null instead
		// of failing.
		fieldDefs=new ArrayList<TabFieldDef>();
	}
	
	/**
	 * 获取字段名对应的下标，若对应字段名无则返回-1.
	 * @param fieldName 字段名
	 * @return 字段下标，-1 表示无。
	 */
	public int indexOfNoThrow(String fieldName)
	{
		// The first match wins: for defs named [id, name, id], "id" gives 0. A null argument gives
		// -1, because String.equals(null) is false.
		int index=-1;
		for(int i=0;i<fieldDefs.size();i++)
		{
			String s=fieldDefs.get(i).getFieldName();
			if(s.equals(fieldName))
			{
				index=i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * 获取字段名对应的下标，<br>
	 * 若对应字段名无则抛出{@link NoSuchElementException}.
	 * @param fieldName 字段名
	 * @return 字段下标。
	 */
	public int getFieldIndex(String fieldName)
	{
		// The index counts positions in fieldDefs, including calculate and future fields. It can
		// therefore differ from the position in getFieldNames: for defs [a, c(calculate), b], "b"
		// gives 2 here but sits at 1 in getFieldNames.
		int index=indexOfNoThrow(fieldName);
		if(index==-1)
		{
			throw new NoSuchElementException("在表"+tableName+"中没有发现字段："+fieldName);
		}
		return index;
	}
	/**
	 * 获取此表下的所有字段。
	 * @return 此表下的所有字段。
	 */
	public synchronized String[] getFieldNames()
	{
		// fieldNames and fieldTypes are built together once and then kept. setFieldDefs clears
		// them; other later changes to fieldDefs do not update them.
		if(fieldNames==null)
		{
			ArrayList<String> lst=new ArrayList<String>(fieldDefs.size());
			ArrayList<Integer> lstType=new ArrayList<Integer>(fieldDefs.size());
			for(int i=0;i<fieldDefs.size();i++)
			{
				TabFieldDef fldDef=fieldDefs.get(i);
				String type=fldDef.getType();
				// Fields of type calculate or future are left out of both arrays. For defs [a,
				// c(calculate), b], fieldNames is [a, b].
				if(type.equals("calculate")||type.equals("future"))
				{
					continue;
				}
				lst.add(fldDef.getFieldName());
				lstType.add(new Integer(fldDef.getFieldType()));
			}
			// fieldTypes is parallel to fieldNames, so index i in one describes the same field as
			// index i in the other.
			fieldNames=lst.toArray(new String[0]);
			fieldTypes=new int[lstType.size()];
			for (int i = 0; i < fieldTypes.length; i++) {
				fieldTypes[i]=lstType.get(i).intValue();
			}
		}
		return fieldNames;
	}
	/**
	 * 此表下面字段类型，值取自{@link java.sql.Types}。
	 * @return 字段类型。
	 */
	public synchronized int[] getFieldTypes() {
		if(fieldTypes==null)
		{
			// Both arrays are filled by one call. Re-entering the synchronized getFieldNames is
			// allowed because the lock on this is reentrant.
			getFieldNames();
		}
		return fieldTypes;
	}

	public String getTableName()
	{
		return tableName;
	}
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}
	public String toString()
	{
		// The listFields line calls getListFields, so printing can fill the listFields and
		// fieldNames caches as a side effect.
		String s="Table's Name:"+tableName+"("+tableLabel+")"+(virtual?("\tVirtual Table:\nsql:"+sql):"")+"\n";
		s+="KeyField:"+DBOperUtil.combString(keyFields,",")+"\tKeyGen:"+keyGen+"\tKeyParam:"+keyGenParam+"\n";
		s+="listFields:"+DBOperUtil.combString(getListFields(),",")+"\n";
		for(int i=0;i<fieldDefs.size();i++)
		{
			s+=fieldDefs.get(i).toString()+"\n";
		}
		if(ptabRefs!=null)
		{
			s+="Parent Table:";
			for(int i=0;i<ptabRefs.size();i++)
			{
				PTabRefInfo ptab=ptabRefs.get(i);
				s+=ptab.getPTableName()+"\t";
			}
			s+="\n";
		}
		if(childTabs!=null)
		{
			s+="Child Table:";
			for(int i=0;i<childTabs.size();i++)
			{
				DBTableInfor ctab=childTabs.get(i);
				s+=ctab.getTableName()+"\t";
			}
			s+="\n";
		}
		return s;
	}
	public List<TabFieldDef> getFieldDefs()
	{
		return fieldDefs;
	}
	public synchronized void setFieldDefs(List<TabFieldDef> fieldDefs)
	{
		this.fieldDefs = fieldDefs;
		// This compares identity, not contents. listFields is dropped only when it is still the
		// default array taken from fieldNames; an array given to setListFields is kept across new
		// field definitions.
		if(listFields==fieldNames)
		{
			listFields=null;
		}
		fieldNames=null;
		fieldTypes=null;
	}
	public String[] getKeyFields()
	{
		return keyFields;
	}
	public void setKeyFields(String[] keyFields)
	{
		this.keyFields = keyFields;
	}
	public List<DBTableInfor> getChildTabs()
	{
		return childTabs;
	}
	public void setChildTabs(List<DBTableInfor> childTabs)
	{
		this.childTabs = childTabs;
	}
	public List<PTabRefInfo> getPtabRefs()
	{
		return ptabRefs;
	}
	public void setPtabRefs(List<PTabRefInfo> ptabRefs)
	{
		this.ptabRefs = ptabRefs;
	}
	
	/**
	 * 获取指定的字段。
	 * @param fieldName 字段名
	 * @return 对应的字段定义,null 表示无。
	 */
	public TabFieldDef getFieldDef(String fieldName)
	{
		if(fieldDefs==null)
		{
			return null;
		}
		for(int i=0;i<fieldDefs.size();i++)
		{
			TabFieldDef fldDef=fieldDefs.get(i);
			// Unlike getFieldNames, this searches every definition, so calculate and future fields
			// are found too.
			if(fldDef.getFieldName().equals(fieldName))
			{
				return fldDef;
			}
		}
		return null;
	}
	
	/**
	 * 获取指定的父表外关联。
	 * @param pTabName 父表名
	 * @return 外关联表连接信息,null 表示无。
	 */
	public PTabRefInfo getParentTabRefInfo(String pTabName)
	{
		if(ptabRefs!=null)
		{
			for(int i=0;i<ptabRefs.size();i++)
			{
				PTabRefInfo pTabRef=ptabRefs.get(i);
				// ptabRefs may hold several entries for one parent; only the first in list order
				// is returned. getParentTabRefInfos collects all of them.
				if(pTabRef.getPTableName().equals(pTabName))
				{
					return pTabRef;
				}
			}
			return null;
		}
		return null;
	}
	/**
	 * 获取指定父表的所有外关联。
	 * @param pTabName 父表名
	 * @return 外关联表连接信息,空数组表示无。
	 */
	public PTabRefInfo[] getParentTabRefInfos(String pTabName)
	{
		// The result is never null: it is an empty array when ptabRefs is null or nothing matches.
		ArrayList<PTabRefInfo> lst=new ArrayList<PTabRefInfo>(4);
		if(ptabRefs!=null)
		{
			for(int i=0;i<ptabRefs.size();i++)
			{
				PTabRefInfo pTabRef=ptabRefs.get(i);
				if(pTabRef.getPTableName().equals(pTabName))
				{
					lst.add(pTabRef);
				}
			}
		}
		return lst.toArray(new PTabRefInfo[0]);
	}
	
	public String getDb() {
		return db;
	}
	public void setDb(String db) {
		this.db = db;
	}
	public boolean isVirtual() {
		return virtual;
	}
	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	public String getTableLabel() {
		return tableLabel;
	}
	public void setTableLabel(String tableLabel) {
		this.tableLabel = tableLabel;
	}
	/**
	 * 数据库操作中使用的列，默认为 所有列 。如果只用部分列，则设置此属性。
	 * @return 数据库操作中使用的列。
	 */
	public String[] getListFields() {
		if(listFields==null){
			// Stores the very array held in fieldNames. setFieldDefs relies on this identity to
			// tell the default apart from a set value. The array is returned as is, so writing to
			// its elements changes the cached one.
			listFields=getFieldNames();
		}
		return listFields;
	}
	/**
	 * 数据库操作中使用的列，默认为 所有列 。如果只用部分列，则设置此属性。
	 * @param listFields 数据库操作中使用的列。
	 */
	public void setListFields(String[] listFields) {
		this.listFields = listFields;
	}

	/**
	 * key生成策略。
	 * @return key生成策略。
	 */
	public int getKeyGen() {
		// Stays -1 until setKeyGen is called.
		return keyGen;
	}

	/**
	 * key生成策略。
	 * @param keyGen key生成策略。
	 */
	public void setKeyGen(int keyGen) {
		this.keyGen = keyGen;
	}

	/**
	 * key生成策略参数。
	 * @return key生成策略参数。
	 */
	public String getKeyGenParam() {
		return keyGenParam;
	}

	/**
	 * key生成策略参数。
	 * @param keyGenParam key生成策略参数。
	 */
	public void setKeyGenParam(String keyGenParam) {
		this.keyGenParam = keyGenParam;
	}

	/**
	 * 表空间id
	 * @return 表空间id
	 */
	public int getTablespaceId() {
		return tablespaceId;
	}

	/**
	 * 表空间id
	 * @param tablespaceId 表空间id
	 */
	public void setTablespaceId(int tablespaceId) {
		this.tablespaceId = tablespaceId;
	}

	/**
	 * 表ID
	 * @return 表ID
	 */
	public int getTableId() {
		return tableId;
	}

	/**
	 * 表ID
	 * @param tableId 表ID
	 */
	public void setTableId(int tableId) {
		this.tableId = tableId;
	}
}
