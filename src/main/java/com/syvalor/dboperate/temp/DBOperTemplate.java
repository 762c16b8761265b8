/*
 * Exposes a no-argument constructor, a constructor taking a GetConnection, and a setSelfCtrlTrans
 * setter, all with empty bodies, so neither the connection nor the flag is stored.
 */
package com.syvalor.dboperate.temp;

import com.syvalor.dboperate.GetConnection;

/**
 * 功能：数据库操作类
 */
public class DBOperTemplate{
	public DBOperTemplate() {}
	public DBOperTemplate(GetConnection getConn){}
	/**
	 * 
	 * @param selfCtrlTrans boolean
	 */
	public void setSelfCtrlTrans(boolean selfCtrlTrans){
		
	}
}
