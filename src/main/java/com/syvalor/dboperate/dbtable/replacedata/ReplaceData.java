/*
 * Abstract key/value replacement table with lookups by key and, for ordered implementations, by
 * position. Static factories build a ReplaceDataStatic from string pairs or from a query result.
 * The query factories fetch DBTableOper from ObjFactory, run the SQL against the given database
 * id, and copy field 0 of each row as the key and field 1 as the value.
 */
package com.syvalor.dboperate.dbtable.replacedata;

import com.syvalor.dboperate.PreParam;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.util.obj.ObjFactory;

import java.io.Serializable;

/**
 * A subclass may throw UnsupportedOperationException from the positional methods, as
 * ReplaceDataDynamic does.
 */
public abstract class ReplaceData implements Cloneable,Serializable{
   /* 一般来说，如果该类中的属性有修改，才需要修改
    此serialVersionUID值。但是如果这个类的父类的属性
    修改了，该serialVersionUID值则无需更改。*/
	private static final long serialVersionUID = 1L;
	public abstract void put(String key,String value);
	public abstract void put(int index, String key,String value);
	public abstract int indexOf(String key);
	public abstract void remove(String key);
	public abstract String get(String key);
	public abstract int size();
	public abstract String getKey(int index);
	public abstract String get(int index);
	public abstract void setKey(int index,String str);
	public abstract void setValue(int index,String str);
	/**
	 * Each row supplies strs[i][0] as the key and strs[i][1] as the value; capacity equals the row
	 * count, so no growth happens.
	 */
	public static ReplaceDataStatic newDataFromStrings(String[][] strs){
		final ReplaceDataStatic rd=new ReplaceDataStatic(strs.length);
		for(int i=0;i<strs.length;i++){
			rd.put(strs[i][0],strs[i][1]);
		}
		return rd;
	}
	public static ReplaceDataStatic newDataFromTabObj(DBTableObject objs){
		final ReplaceDataStatic rd=new ReplaceDataStatic(objs.size());
		objs.reset();
		while(objs.next()){
			rd.put(objs.getFieldValue(0), objs.getFieldValue(1));
		}
		return rd;
	}
	/**
	 * The string pairs go in before the table rows. ReplaceDataStatic.indexOf returns the first
	 * match, so a key present in both sources resolves to the strs value here and to the row value
	 * in the next overload.
	 */
	public static ReplaceDataStatic newDataFromTabObj(String[][] strs,
			DBTableObject objs){
		final ReplaceDataStatic rd=new ReplaceDataStatic(strs.length+objs.size());
		for(int i=0;i<strs.length;i++){
			rd.put(strs[i][0],strs[i][1]);
		}
		objs.reset();
		while(objs.next()){
			rd.put(objs.getFieldValue(0), objs.getFieldValue(1));
		}
		return rd;
	}
	public static ReplaceDataStatic newDataFromTabObj(
			DBTableObject objs,String[][] strs){
		final ReplaceDataStatic rd=new ReplaceDataStatic(strs.length+objs.size());
		objs.reset();
		while(objs.next()){
			rd.put(objs.getFieldValue(0), objs.getFieldValue(1));
		}
		for(int i=0;i<strs.length;i++){
			rd.put(strs[i][0],strs[i][1]);
		}
		return rd;
	}
	public static ReplaceDataStatic newDataFromTabObj(String DBID,String preSql,
			PreParam[] pps){
		DBTableOper tabOper=(DBTableOper) ObjFactory.getInstance().getObjectByKey("DBTableOper");
		DBTableObject objs=tabOper.getTableObjectByPreSQL(DBID, preSql, pps,null).getTabobj();
		return newDataFromTabObj(objs);		
	}
	public static ReplaceDataStatic newDataFromTabObj(String DBID,String sql){
		DBTableOper tabOper=(DBTableOper) ObjFactory.getInstance().getObjectByKey("DBTableOper");
		DBTableObject objs=tabOper.getTableObjectBySQL(DBID, sql,null).getTabobj();
		return newDataFromTabObj(objs);		
	}
}
