/*
 * Handles calls on a connection proxy that DBConnectFactory gives out for one DBID. close hands
 * the proxy back to the factory instead of closing the delegate, and finalize force-closes a
 * delegate that was left open. Any other call is forwarded; if it fails, the factory is told
 * through signConnOrigClose before the cause is rethrown.
 */
package com.syvalor.dboperate.dbconnect;

import com.syvalor.dboperate.ConnectionCfg;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

public class DBConnInvHandler implements InvocationHandler {
	private String DBID;
	private DBConnectFactory factory ;
	private Connection delegate;

	DBConnInvHandler(String dbid, DBConnectFactory factory, Connection delegate) {
		this.DBID = dbid;
		this.factory = factory;
		this.delegate = delegate;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		String methodName = method.getName();
		if (methodName.equals("close")) {
			ConnectionCfg connCfg = factory.getConnectionCfg(DBID);
			if (connCfg.getSqlLogger() != null){
				connCfg.getSqlLogger().debug(
						new StringBuilder().append("DBID:").append(DBID)
								.append(";proxyConn(").append(delegate.hashCode()).append(") back to pool").toString());
			}
			// A false result means the factory does not know this proxy, and that is raised as an
			// error rather than ignored.
			if(factory.closeConnectionInner(DBID, (Connection) proxy, false) ){
				return null;
			}else{
				throw new RuntimeException(new StringBuilder().append("DBID:").append(DBID)
				.append(";proxyConn(").append(delegate.hashCode()).append(") is not found").toString());
			}
		}
		//for 连接泄露检测 
		if (methodName.equals("finalize")) {
			if( ! delegate.isClosed() ){
				ConnectionCfg connCfg = factory.getConnectionCfg(DBID);
				if (connCfg.getSqlLogger() != null){
					connCfg.getSqlLogger().warn(
							new StringBuilder().append("DBID:").append(DBID)
									.append(";proxyConn(").append(delegate.hashCode()).append(") is not closed,connection leak,force close it!").toString());
				}
				delegate.close();
			}
			return method.invoke(delegate, args);
		}
		try{
			return method.invoke(delegate, args);
		}catch(Throwable e){
			factory.signConnOrigClose(DBID, (Connection)proxy);
			if (e instanceof InvocationTargetException) {
				throw ((InvocationTargetException) e).getTargetException();
			}
			throw e;
		}
	}
}
