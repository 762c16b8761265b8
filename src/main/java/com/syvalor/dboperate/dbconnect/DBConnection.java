/*
 * Wraps a physical JDBC Connection so that close() hands it back to its DBConnectPool instead of
 * closing it, looking up the pool and logger on the factory by DBID at each call. finalize closes
 * the physical connection if a wrapper is collected while that connection is still open.
 */
package com.syvalor.dboperate.dbconnect;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.sqlwrapper.ConnectionWrapper;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库连接对象封装.主要是close()方法,将本连接对象,归还给连接池
 * 
 * 
 */
public class DBConnection extends ConnectionWrapper
{
	final private String DBID;
	final private DBConnectFactory factory;
	
	public DBConnection(final Connection origConn, final String DBID, final DBConnectFactory factory)
	{
		super(origConn);
		// The null check follows super(origConn) because Java requires the super call first; a
		// null connection still fails construction.
		if(origConn==null){
			throw new IllegalArgumentException("origConn is null!");
		}
		this.factory = factory;
		this.DBID = DBID;
	}
	
	/**
	 * 重载Connection的close()方法,这里不是真正关闭连接,而是将连接归还到连接池
	 */
	@Override
	public void close() throws SQLException
	{
		ConnectionCfg connCfg = factory.getConnectionCfg(DBID);
		if(connCfg.getSqlLogger()!=null){
			connCfg.getSqlLogger().debug(new StringBuilder().append("DBID:").append(DBID).append(";origConn(").append(origConn.hashCode()).append(") back to pool").toString());
		}
		// The pool is resolved on every close, so a DBID with no registered pool throws
		// DBException and nothing is returned.
		DBConnectPool pool = factory.getDBConnectPool(DBID);
		if (pool == null)
		{
			throw new DBException(new StringBuilder().append("Database ID:").append(DBID).append(" is not found")
					.toString());
		}
		// forceOrig is false, yet the pool still closes the physical connection if the factory is
		// stopping or the entry was flagged nextClose.
		pool.closeConnection(this,false);
	}
	
	/**
	 * 原始连接未关闭时,强制关闭,防止连接泄漏
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if(!origConn.isClosed()){
			ConnectionCfg connCfg = factory.getConnectionCfg(DBID);
			if(connCfg.getSqlLogger()!=null){
				connCfg.getSqlLogger().warn(new StringBuilder().append("DBID:").append(DBID).append(";origConn(").append(origConn.hashCode()).append(") is not closed,connection leak,force close it!").toString());
			}
			try{
				origConn.close();
			}catch(Exception e){
				connCfg.getSqlLogger().error(new StringBuilder().append("origConn(").append(origConn.hashCode()).append(") close error:").append(e.toString()).toString());
			}
		}
	}
	
}
