/*
 * Table object whose primary key comes from a database sequence: it fixes keyGenerateKind to 3
 * with the sequence name in keyGenParam, and its overrides throw DBException on any call that
 * would change the generator.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.DBException;

/**
 * 通过序列(SEQUENCE)生成主键
 * 
 *
 */
public class DBSeqTabObject extends DBTableObject
{
	private static final long serialVersionUID = 1L;

	public DBSeqTabObject()
	{
		// Defaults to key field "ID" with no sequence name, which setSeqName can supply later.
		this("ID", null);
	}

	/**
	 * 通过序列产生主键
	 * 
	 * @param sKey 主键字段名
	 * @param seqName 序列名
	 */
	public DBSeqTabObject(String sKey, String seqName)
	{
		keyField = sKey;
		keyGenParam = seqName;
		keyGenerateKind = 3;
	}

	public void setSeqName(String seqName)
	{
		keyGenParam = seqName;
	}

	public String getSeqName()
	{
		return (String)keyGenParam;
	}

	/**
	 * 此子类采用固定主键产生方式,不能指定 
	 */
	public void setKeyGenerateKind(int keyGenerateKind)
	{
		throw new DBException("此子类固定主键产生器,不能指定!");
	}

	public void setKeyFieldGenerator(String fieldName, int kind)
	{
		throw new DBException("此子类固定主键产生器,不能指定!");
	}

}
