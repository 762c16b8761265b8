/*
 * Contract for key generators: each produces a key as a String or a long, optionally on a
 * caller-supplied Connection. The int constants are the factory's slot indexes for the built-in
 * generators, and DFTGENERATORCOUNT is the number of presized slots.
 */
package com.syvalor.dboperate.dbtable.keygenerator;

import java.io.Serializable;
import java.sql.Connection;

/**
 * 
 * 功能说明：主键产生器<br>
 */
public interface IdentifierGenerator {
	/**
	 * 产生一个主键ID的值
	 * 
	 * @param obj
	 *            对象
	 * @return 产生的值
	 */
	public String generate(Serializable obj);
	public String generate(Connection conn, Serializable obj);
	
	public long generateLong(Serializable obj);
	public long generateLong(Connection conn, Serializable obj);
	
	public static int UUIDGENERATOR = 0;      //UUID主键产生器
	public static int INCGENERATOR = 1;       //	INC主键产生器
	public static int FIELDINCGENERATOR = 2;  //FIELD主键产生器
	public static int DBSEQGENERATOR = 3;     //数据库序列产生器
	public static int DFTGENERATORCOUNT = 4;  //默认实现的令牌产生器
}
