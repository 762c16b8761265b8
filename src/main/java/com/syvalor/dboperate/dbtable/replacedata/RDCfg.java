/*
 * Base configuration for a source of key/value replacement data. It holds the database id, the
 * RDKIND constants name the source kinds, and each subclass shown overrides makeIt to build its
 * data.
 */
package com.syvalor.dboperate.dbtable.replacedata;

import java.io.Serializable;

//连续替换对象的配置
public class RDCfg implements Serializable{
   /* 一般来说，如果该类中的属性有修改，才需要修改
    此serialVersionUID值。但是如果这个类的父类的属性
    修改了，该serialVersionUID值则无需更改。*/
	private static final long serialVersionUID = 1L;
	//配置的数据库ID
	private String db;
	//替换数据的种类
	//替换值来自执行一个预定义过参数的SQL
	public static final String RDKIND_PRESQL="preSql";
	//替换值来自一个参数常量
	public static final String RDKIND_CONST="const";
	//动态取替换值，从数据库中动态取值，而且以批量的方式取
	public static final String RDKIND_DYNAMIC="dynamic";
	//产生一个连续替换的对象
	public ReplaceData makeIt(){
		// Calling makeIt on a plain RDCfg always fails, so only subclasses produce data.
		throw new UnsupportedOperationException();
	}
	public String getDb() {
		return db;
	}
	public void setDb(String db) {
		this.db = db;
	}
}
