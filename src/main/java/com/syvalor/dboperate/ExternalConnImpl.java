/*
 * Wraps another GetConnection so a caller can hand the current thread its own Connection. A static
 * per-thread CurrConnInfor, created by the first setConnection or getConnection on that thread,
 * records whether the connection came from outside. If it did, getConnection returns that
 * connection, and closeConnection only logs instead of closing it. If not, requests and closes go
 * to the wrapped instance, as do all configuration and metadata calls. The per-thread record is
 * shared by every instance on the thread and stays there once set.
 */
package com.syvalor.dboperate;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * 包装GetConnection，允许由外部为当前线程传入连接
 */
public class ExternalConnImpl implements GetConnection {
	// 内部实际获取连接者
	private GetConnection getConnInner;
	// 是否可以自己管理
	private boolean canSelfMgr = true;

	public ExternalConnImpl(GetConnection getConn) {
		getConnInner = getConn;
	}

	@Override
	public void setInitSql(String DBID, String sql) {
		getConnInner.setInitSql(DBID, sql);
	}

	@Override
	public String getDftDBID() {
		return getConnInner.getDftDBID();
	}

	@Override
	public void closeConnection(Connection conn, ConnectionCfg cfg) {
		// Closing needs the thread's record, so getConnection or setConnection must have run on
		// this thread first.
		CurrConnInfor cci = connTl.get();
		if (cci == null) {
			throw new RuntimeException("没有发现运行时的数据链接管理信息");
		}
		if (cci.external) {
			if (cfg.getSqlLogger() != null)
				cfg.getSqlLogger().info(
						conn + " is to be closed,but is external,not close it!");
		} else
			getConnInner.closeConnection(conn, cfg);
	}

	private static class CurrConnInfor {
		Connection conn;
		boolean external;

		CurrConnInfor(Connection conn, boolean external) {
			this.conn = conn;
			this.external = external;
		}
	}

	private static ThreadLocal<CurrConnInfor> connTl = new ThreadLocal<CurrConnInfor>();

	/**
	 * The first call marks the thread as external; later calls replace its connection. It is
	 * refused once getConnection has made the thread self-managed.
	 */
	public void setConnection(Connection conn) {
		if (conn == null) {
			throw new IllegalArgumentException("conn must be not null!");
		}
		CurrConnInfor cci = connTl.get();
		if (cci == null) {
			cci = new CurrConnInfor(conn, true);
			connTl.set(cci);
		} else {
			if (cci.external) {
				cci.conn = conn;
			} else {
				throw new RuntimeException("当前链接自己创建，不能外部传入！");
			}
		}
	}
	@Override
	public Connection getConnection() {
		Connection conn = null;
		CurrConnInfor cci = connTl.get();
		if (cci == null) {
			// When false, each thread must call setConnection before asking for a connection.
			if(!canSelfMgr){
				throw new RuntimeException("调用getConnection前，必须设置setConnection");
			}
			// The record keeps no connection for a self-managed thread, so every later call asks
			// the wrapped instance again.
			cci = new CurrConnInfor(null, false);
			conn = getConnInner.getConnection();
			connTl.set(cci);
		} else {
			if (cci.external) {
				conn = cci.conn;
			} else {
				conn = getConnInner.getConnection();
			}
		}
		return conn;
	}
	public Connection getConnection(int transIsolation) {
		throw new UnsupportedOperationException();
	}
	@Override
	public Connection getConnection(String DBID) {
		// Only the default database is served here: null, empty or the default DBID go to
		// getConnection(), and any other DBID is rejected.
		if(DBID == null || "".equals(DBID)){
			return getConnection();
		}
		if(DBID.equals(getDftDBID())){
			return getConnection();
		}
		throw new UnsupportedOperationException();
	}
	public Connection getConnection(String ID, int transIsolation) {
		throw new UnsupportedOperationException();
	}
	@Override
	public String getDBProduct() {
		// Passes a null DBID through to the wrapped instance.
		return this.getDBProduct(null);
	}
	@Override
	public String getDBProduct(String DBID) {
		return getConnInner.getDBProduct(DBID);
	}
	@Override
	public String getDftSchema() {
		return getConnInner.getDftSchema();
	}
	@Override
	public String getDftSchema(String DBID) {
		return getConnInner.getDftSchema(DBID);
	}
	@Override
	public ConnectionCfg getConnectionCfg(String ID) {
		return getConnInner.getConnectionCfg(ID);
	}
	@Override
	public void setConnectionCfg(ConnectionCfg cfg) {
		getConnInner.setConnectionCfg(cfg);
	}
	@Override
	public String[] getDBIDArray() {
		return getConnInner.getDBIDArray();
	}
	@Override
	public void setCtrlTransMode(String DBID, int ctrlTransMode) {
		getConnInner.setCtrlTransMode(DBID, ctrlTransMode);
	}
	@Override
	public int getJ2eeServerType() {
		return getConnInner.getJ2eeServerType();
	}
	@Override
	public int getJ2eeServerType(String DBID) {
		return getConnInner.getJ2eeServerType(DBID);
	}
	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		return getConnInner.getConnection(username, password);
	}
	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return getConnInner.getLogWriter();
	}
	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		getConnInner.setLogWriter(out);
		
	}
	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		getConnInner.setLoginTimeout(seconds);
	}
	@Override
	public int getLoginTimeout() throws SQLException {
		return getConnInner.getLoginTimeout();
	}
	@Override
	public void forceConnection(Connection conn, ConnectionCfg cfg) {
		getConnInner.forceConnection(conn, cfg);
	}
	/**
	 * Does not expose the wrapped instance: unwrap always throws and isWrapperFor always answers
	 * false.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException();
	}
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}
	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return getConnInner.getParentLogger();
	}
}
