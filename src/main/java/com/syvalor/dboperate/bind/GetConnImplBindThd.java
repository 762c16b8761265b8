/*
 * Wraps another GetConnection and binds one connection to the current thread while ConnTransCtrl
 * holds a ConnTransInfo. In that state getConnection creates a proxy once, stores it and the raw
 * connection in static ThreadLocals, and returns the same proxy on later calls. Because
 * ConnInvkHandler ignores close on that proxy, reset must close the raw connection and clear both
 * slots. Without a ConnTransInfo each call yields a fresh proxy that forwards everything, close
 * included, and most other methods delegate to the wrapped GetConnection.
 */
package com.syvalor.dboperate.bind;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.util.log.AbstractLogger;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class GetConnImplBindThd implements GetConnection {
	private AbstractLogger logger;

	/**
	 * Pairs a raw connection with a flag saying whether its proxy runs under thread control;
	 * ConnInvkHandler reads both on every call.
	 */
	public static class ConnInfo {
		private Connection conn;
		private boolean inConnTransCtrl;

		public Connection getConn() {
			return conn;
		}

		public void setConn(Connection conn) {
			this.conn = conn;
		}

		public boolean isInConnTransCtrl() {
			return inConnTransCtrl;
		}

		public void setInConnTransCtrl(boolean inConnTransCtrl) {
			this.inConnTransCtrl = inConnTransCtrl;
		}

	}

	/**
	 * Static, so every instance on a thread sees the same bound proxy and raw connection.
	 */
	private static ThreadLocal tlProxy = new ThreadLocal();
	private static ThreadLocal tlOrig = new ThreadLocal();
	private GetConnection innerGetConn;

	GetConnImplBindThd(GetConnection getConn) {
		this.innerGetConn = getConn;
	}

	/**
	 * Gets a raw connection, sets auto-commit on, and wraps it in a ConnInvkHandler proxy. With
	 * inCtrl true a ConnTransInfo must already exist. The connection is then bound to the thread,
	 * and when connAndTrans is set a transaction is opened at the current stack depth.
	 */
	protected Connection newConnProxy(boolean inCtrl) {
		Connection conn = innerGetConn.getConnection();
		try {
			// Every proxy starts with auto-commit on, whatever state the inner source returned.
			if (conn.getAutoCommit() != true) {
				conn.setAutoCommit(true);
			}
		} catch (SQLException e1) {
			throw new RuntimeException(e1);
		}
		ConnTransInfo ct = ConnTransCtrl.getCurrConnTransInfo();
		if (inCtrl && ct == null) {
			throw new RuntimeException(
					"at this time Connection must ctrl in ConnTrans");
		}
		ConnInfo ci = new ConnInfo();
		ci.setConn(conn);
		ci.setInConnTransCtrl(inCtrl);
		ConnInvkHandler handler = new ConnInvkHandler(ci, logger);
		Connection connProxy = (Connection) Proxy.newProxyInstance(conn
				.getClass().getClassLoader(), new Class[] { Connection.class },
				handler);
		if (inCtrl) {
			tlOrig.set(conn);
			tlProxy.set(connProxy);
			if (logger != null)
				logger.info(new StringBuilder("ConnTransInfo in GetConnect--->")
						.append(ct.toString()).toString());
			ct.setStartConnStack(ct.getStackDepth());
			ct.setHasConn(true);
			if (ct.isConnAndTrans()) {
				try {
					// This is called on the raw connection rather than the proxy, because the
					// controlled proxy would refuse setAutoCommit.
					conn.setAutoCommit(false);
					ct.setStartTransStack(ct.getStackDepth());
					ct.setHasTrans(true);
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return connProxy;
	}

	public String getDftDBID() {
		return innerGetConn.getDftDBID();
	}

	/**
	 * Inside control, the first call creates and binds the proxy and later calls on the same
	 * thread get that proxy back. Outside control, every call creates a new one.
	 */
	public Connection getConnection() {
		ConnTransInfo ct = ConnTransCtrl.getCurrConnTransInfo();
		if (ct != null) {
			if (logger != null)
				logger.info("get connection in ctrl...");
			Connection conn = (Connection) tlProxy.get();
			if (conn == null) {
				if (logger != null)
					logger.info("ready to create connection proxy...");
				conn = newConnProxy(true);
			}
			return conn;
		} else {
			if (logger != null)
				logger.info("get connection not in ctrl...");
			return newConnProxy(false);
		}
	}

	public Connection getConnection(int transIsolation) {
		throw new UnsupportedOperationException();
	}

	public Connection getConnection(String DBID) {
		// A null or empty DBID, or the default DBID, maps to the single connection source. For
		// example "" returns getConnection(), while any other ID throws.
		if ((DBID == null) || ("".equals(DBID))) {
			return getConnection();
		}
		if (DBID.equals(getDftDBID())) {
			return getConnection();
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * True only while a controlled proxy is bound to this thread, since uncontrolled proxies are
	 * not stored.
	 */
	public boolean existsConnection() {
		Connection conn = (Connection) tlProxy.get();
		if (conn != null)
			return true;
		else
			return false;
	}

	public Connection getOrigConnection() {
		return (Connection) tlOrig.get();
	}

	/**
	 * Needs a raw connection bound on this thread. It closes that connection directly because the
	 * proxy's close is ignored under control, then clears both slots so the next controlled
	 * getConnection opens a new one.
	 */
	public void reset() {
		if (logger != null)
			logger.info("GetConnecion reset...");
		try {
			getOrigConnection().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		tlOrig.set(null);
		tlProxy.set(null);
	}

	public Connection getConnection(String ID, int transIsolation) {
		throw new UnsupportedOperationException();
	}

	/**
	 * When cfg asks for self-controlled query isolation, the isolation level is set back to
	 * READ_COMMITTED before closing. The finally block closes the connection even if reading or
	 * setting isolation fails, and any SQLException surfaces as DBException.
	 */
	public void closeConnection(Connection conn, ConnectionCfg cfg) {
		try {
			try {
				if ((cfg != null) && (cfg.isSelfCtrlQryTransIso())) {
					if (conn
							.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
						conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
					}
				}
			} finally {
				conn.close();
			}
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	public String getDBProduct() {
		return innerGetConn.getDBProduct();
	}

	public String getDBProduct(String DBID) {
		if ((DBID == null) || ("".equals(DBID))) {
			return getDBProduct();
		}
		if (DBID.equals(getDftDBID())) {
			return getDBProduct();
		}
		throw new UnsupportedOperationException();
	}

	public String getDftSchema() {
		return innerGetConn.getDftSchema();
	}

	public String getDftSchema(String DBID) {
		if ((DBID == null) || ("".equals(DBID))) {
			return getDftSchema();
		}
		if (DBID.equals(getDftDBID())) {
			return getDftSchema();
		}
		throw new UnsupportedOperationException();
	}

	public void setInitSql(String DBID, String sql) {
		throw new UnsupportedOperationException();
	}

	public ConnectionCfg getConnectionCfg(String ID) {
		return innerGetConn.getConnectionCfg(ID);
	}

	public void setConnectionCfg(ConnectionCfg cfg) {
		innerGetConn.setConnectionCfg(cfg);
	}

	public String[] getDBIDArray() {
		return innerGetConn.getDBIDArray();
	}

	public AbstractLogger getLogger() {
		return this.logger;
	}

	public void setLogger(AbstractLogger logger) {
		this.logger = logger;
	}

	@Override
	public void setCtrlTransMode(String DBID, int ctrlTransMode) {
		innerGetConn.setCtrlTransMode(DBID, ctrlTransMode);
	}

	public void forceConnection(Connection conn, ConnectionCfg cfg) {
		innerGetConn.forceConnection(conn, cfg);
	}

	public int getJ2eeServerType() {
		return innerGetConn.getJ2eeServerType();
	}

	public int getJ2eeServerType(String DBID) {
		return innerGetConn.getJ2eeServerType(DBID);
	}

	public Connection getConnection(String user, String pwd) throws SQLException {
		return innerGetConn.getConnection(user, pwd);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return innerGetConn.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		innerGetConn.setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		innerGetConn.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException {
		return innerGetConn.getLoginTimeout();
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return innerGetConn.getParentLogger();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException();
	}
}
