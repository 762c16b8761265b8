/*
 * Base connection provider holding ConnectionCfg entries keyed by DB id. getConnection resolves
 * the id, raises the config's use counter, and returns the current JDBC transaction's connection
 * when the ids match. Otherwise it asks the subclass's newConnection for a connection and prepares
 * it in afterNewConnection, retrying as configured. closeConnection resets the connection and
 * lowers the counter before closing it, which keeps the counter balanced. The class can also start
 * or stop an NIOJdbcServer bound to this provider. The user/password, log-writer and login-timeout
 * methods throw UnsupportedOperationException.
 */
package com.syvalor.dboperate;

import com.syvalor.dboperate.jdbc.server.NIOJdbcServer;
import com.syvalor.dboperate.sqlwrapper.ConnectionWrapper;
import com.syvalor.dboperate.sqlwrapper.ExecSqlAction;
import com.syvalor.dboperate.transaction.ClientTransaction;
import com.syvalor.dboperate.transaction.DBOperTransaction;
import com.syvalor.dboperate.transaction.JdbcTransaction;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;

public abstract class AbstractGetConnection implements GetConnection {
	protected String dftDBID = null;

	public String getDftDBID() {
		return dftDBID;
	}

	public void setDftDBID(String dftDBID) {
		this.dftDBID = dftDBID;
	}

	protected volatile boolean jdbcProxy = false;
	/**
	 * The port is read only when setJdbcProxy(true) creates the server, so changing it later does
	 * not move a running server.
	 */
	protected volatile int jdbcProxyPort = 1040;
	private volatile NIOJdbcServer jdbcProxyServer = null;

	/**
	 * The map is keyed by getDBID(), so setConnectionCfg replaces any earlier entry with the same
	 * id.
	 */
	protected HashMap<String, ConnectionCfg> dbConnCfgMap = new HashMap<String, ConnectionCfg>();

	protected AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();

	/**
	 * A null or "" id falls back to dftDBID. An id not in the map throws DBException "<id> not
	 * exist", giving "null not exist" when no default is set.
	 */
	public ConnectionCfg getConnectionCfg(String ID) {
		if (ID == null || "".equals(ID)) {
			ID = getDftDBID();
		}
		if (dbConnCfgMap.containsKey(ID)) {
			return dbConnCfgMap.get(ID);
		}
		else {
			throw new DBException(new StringBuilder(String.valueOf(ID)).append(" not exist").toString());	
		}
	}
	
	public void setConnectionCfg(ConnectionCfg cfg) {
		dbConnCfgMap.put(cfg.getDBID(), cfg);
	}
	
	public String[] getDBIDArray() {
		// The result is a snapshot of the keys in HashMap order, which is unspecified.
		String[] dbIdArr = new String[dbConnCfgMap.size()];
		dbIdArr = dbConnCfgMap.keySet().toArray(dbIdArr);
		return dbIdArr;
	}

	public void removeConnectionCfg(String ID){
		dbConnCfgMap.remove(ID);
	}
	
	public void removeAllConnectionCfg(){
		dbConnCfgMap.clear();
	}
	
	public void setInitSql(String DBID, String sql) {
		ConnectionCfg cfg = getConnectionCfg(DBID);
		cfg.setInitSql(sql);
	}

	public void setCtrlTransMode(String DBID, int ctrlTransMode) {
		ConnectionCfg cfg = getConnectionCfg(DBID);
		cfg.setCtrlTransMode(ctrlTransMode);
	}

	public String getDBProduct(String DBID) {
		ConnectionCfg cfg = getConnectionCfg(DBID);
		return cfg.getDbProduct();
	}

	public String getDBProduct() {
		return getDBProduct(dftDBID);
	}

	public int getJ2eeServerType() {
		return getJ2eeServerType(dftDBID);
	}

	public int getJ2eeServerType(String DBID) {
		ConnectionCfg cfg = getConnectionCfg(DBID);
		return cfg.getJ2eeServerType();
	}

	public String getDftSchema(String DBID) {
		ConnectionCfg cfg = getConnectionCfg(DBID);
		return cfg.getDftSchema();
	}

	public String getDftSchema() {
		return getDftSchema(dftDBID);
	}

	/**
	 * Init SQL takes priority, and test SQL runs only when no init SQL is set. The "SELECT" prefix
	 * check is case-sensitive, so "select 1" goes through executePreSQL. When an ExecSqlAction is
	 * configured, the connection is returned inside a ConnectionWrapper.
	 */
	protected Connection afterNewConnection(String DBID, Connection conn) {
		ConnectionCfg cfg = getConnectionCfg(DBID);
		String sql = cfg.getInitSql();
		String testSql = cfg.getTestSql();
		boolean needTestConn = (testSql != null && testSql.length() > 0);
		if (sql != null && !"".equals(sql)) {
			if (!sql.startsWith("SELECT")) {
				DBOperImpl.executePreSQL(conn, PreParamStatement.newInstance(sql), null);
			}
			else {
				DBOperImpl.executeAllPreQuery(conn, PreParamStatement.newInstance(sql), null);
			}
		}
		else if (needTestConn) {
			if (!testSql.startsWith("SELECT")) {
				DBOperImpl.executePreSQL(conn, PreParamStatement.newInstance(testSql), null);
			}
			else {
				DBOperImpl.executeAllPreQuery(conn, PreParamStatement.newInstance(testSql), null);
			}
		}
		ExecSqlAction execAction = cfg.getExecSqlAction();
		if (execAction != null) {
			ConnectionWrapper newConn = new ConnectionWrapper(conn);
			newConn.setExecSqlAction(execAction);
			return newConn;
		}
		else {
			return conn;
		}
	}

	protected abstract Connection newConnection(String DBID);

	public final Connection getConnection(String DBID) {
		if (DBID == null || "".equals(DBID)) {
			DBID = this.dftDBID;
		}
		ConnectionCfg connCfg = this.getConnectionCfg(DBID);
		// Each later path that does not hand out a connection lowers this counter again, directly
		// or through forceConnection. A connection that is handed out is balanced later by
		// closeConnection.
		connCfg.getDboperMonitor().IncUseConnCnt();

		DBOperTransaction trans = null;
		trans = DBOperTransaction.getCurrentTransaction();
		if (trans != null) {
			if (trans instanceof ClientTransaction) {
				// A client transaction is unwrapped so the JDBC check below sees its inner
				// transaction.
				trans = ((ClientTransaction) trans).getInnerTrans();
			}
			
			if (trans instanceof JdbcTransaction) {
				JdbcTransaction jdbcTrans = (JdbcTransaction) trans;
				// The same DB id shares the transaction's proxy connection. For another DB id, a
				// config whose mode is not TRANSMODE_NONE is rejected, while TRANSMODE_NONE falls
				// through to a fresh connection.
				if (jdbcTrans.getDBID().equals(DBID)) {
					return jdbcTrans.getProxyConnection();
				}
				else if (connCfg.getCtrlTransMode() != ConnectionCfg.TRANSMODE_NONE) {
					connCfg.getDboperMonitor().DecUseConnCnt();
					throw new DBException("multi datasource transaction control is error!need to config datasource transaction ctlmode!");
				}
			}
		}

		// Failures from newConnection are rethrown without retry; only afterNewConnection failures
		// retry. With getTryNewConnCnt 3 there are up to three attempts, and after the third
		// failure newConnTimes is 3, which is not below 3, so the error is rethrown.
		int newConnTimes = 0;
		int maxNewConn = connCfg.getTryNewConnCnt();
		while (true) {
			Connection conn;
			try {
				conn = newConnection(DBID);
			}
			catch (RuntimeException e) {
				connCfg.getDboperMonitor().DecUseConnCnt();
				throw e;
			}
			newConnTimes++;
			try {
				conn = afterNewConnection(DBID, conn);
				return conn;
			}
			catch (RuntimeException e) {
				AbstractLogger logger = connCfg.getSqlLogger();
				try {
					// Close errors are only logged, so the original afterNewConnection error is
					// the one that propagates.
					forceConnection(conn, connCfg);
				}
				catch(Exception ex) {
					if (logger != null) {
						logger.error(new StringBuilder("close connection when after new connection error:").append(ex.toString()).append(";ignore it!").toString());
					}
				}
				if (newConnTimes < maxNewConn) {
					// This increment is needed because forceConnection already lowered the counter
					// through beforeCloseConnection.
					connCfg.getDboperMonitor().IncUseConnCnt();
					if (logger != null) {
						logger.error(new StringBuilder("after new connection[").append(newConnTimes).append(" times] error:").append(e.toString()).append(";try to new connection again!").toString());
					}
				}
				else {
					throw (e);
				}
			}
		}
	}

	public final Connection getConnection() {
		return getConnection(dftDBID);
	}

	public Connection getConnection(String user, String pwd) {
		throw new UnsupportedOperationException();
	}

	public PrintWriter getLogWriter() {
		throw new UnsupportedOperationException();
	}

	public void setLogWriter(PrintWriter out) {
		throw new UnsupportedOperationException();
	}

	public void setLoginTimeout(int seconds) {
		throw new UnsupportedOperationException();
	}

	public int getLoginTimeout() {
		throw new UnsupportedOperationException();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException();
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * When the config asks for a reset, isolation returns to READ_COMMITTED (if supported),
	 * auto-commit is turned on and warnings are cleared. A null cfg only prints a stack trace. The
	 * counter is lowered in finally, even if a reset call throws.
	 */
	protected void beforeCloseConnection(Connection conn, ConnectionCfg cfg) {
		try {
			if (cfg != null) {
				if (cfg.isResetConnWhenClose()) {
					if (cfg.isSupportSetTransactionIso()) {
						int resetTransIso = Connection.TRANSACTION_READ_COMMITTED;
						if (conn.getTransactionIsolation() != resetTransIso) {
							conn.setTransactionIsolation(resetTransIso);
						}
					}
					if (!conn.getAutoCommit()) {
						conn.setAutoCommit(true);
					}
					conn.clearWarnings();
				}
			}
			else {
				Exception e = new Exception("closeConnection ,ConnectionCfg is null!");
				e.printStackTrace();
			}
		}
		catch (SQLException e) {
			throw new DBException(e);
		}
		finally {
			if (cfg != null) {
				cfg.getDboperMonitor().DecUseConnCnt();
			}
		}
	}

	/**
	 * If both the reset and close() throw, the DBException from close() replaces the reset's
	 * exception.
	 */
	public void closeConnection(Connection conn, ConnectionCfg cfg) {
		// conn.close() runs even if the reset throws.
		try {
			beforeCloseConnection(conn, cfg);
		}
		finally {
			try {
				conn.close();
			}
			catch (SQLException e) {
				throw new DBException(e);
			}
		}
	}

	public void forceConnection(Connection conn, ConnectionCfg cfg) {
		// In this class forceConnection behaves exactly like closeConnection.
		closeConnection(conn, cfg);
	}

	/**
	 * The logger reaches only the configs present now and a running proxy server; configs added
	 * later keep their own logger.
	 */
	public void setAllLogger(AbstractLogger logger) {
		this.logger = logger;

		String[] dbIdArr = getDBIDArray();
		for (int i = 0; i < dbIdArr.length; i++) {
			getConnectionCfg(dbIdArr[i]).setSqlLogger(logger);
		}

		if (jdbcProxyServer != null) {
			jdbcProxyServer.setLogger(logger);
		}
	}
	
	public AbstractLogger getAllLogger() {
		return logger;
	}

	public void setAllJ2eeServerType(int j2eeServerType) {
		String[] dbIdArr = getDBIDArray();
		for (int i = 0; i < dbIdArr.length; i++) {
			getConnectionCfg(dbIdArr[i]).setJ2eeServerType(j2eeServerType);
		}
	}

	public void setQueryTimeout(String DBID, int timeout) {
		ConnectionCfg cfg = getConnectionCfg(DBID);
		cfg.setQryTimeout(timeout);
	}

	public void setAllQueryTimeout(int timeout) {
		String[] dbIdArr = getDBIDArray();
		for (int i = 0; i < dbIdArr.length; i++) {
			getConnectionCfg(dbIdArr[i]).setQryTimeout(timeout);
		}
	}

	public boolean isJdbcProxy() {
		return jdbcProxy;
	}

	/**
	 * Enabling the proxy starts a server only if none exists, configured through string arguments
	 * with the current port and non-interactive mode. Disabling it stops the server and clears the
	 * reference, so a later enable builds a new one.
	 */
	public void setJdbcProxy(boolean jdbcProxy) {
		this.jdbcProxy = jdbcProxy;

		if (this.jdbcProxy) {
			if (jdbcProxyServer == null) {
				jdbcProxyServer = new NIOJdbcServer(logger);
				String[] args = new String[] { new StringBuilder("-DlistenPort=").append(jdbcProxyPort).toString(), "-Dinteractive=false" };
				ObjUtil.setObjPropByStringArr(jdbcProxyServer, args, null, false, System.out);
				jdbcProxyServer.setGetConn(this);
				jdbcProxyServer.start();
			}
		}
		else {
			if (jdbcProxyServer != null) {
				jdbcProxyServer.stop();
				jdbcProxyServer = null;
			}
		}
	}

	public int getJdbcProxyPort() {
		return jdbcProxyPort;
	}

	public void setJdbcProxyPort(int jdbcProxyPort) {
		this.jdbcProxyPort = jdbcProxyPort;
	}

	public NIOJdbcServer getJdbcProxyServer() {
		return jdbcProxyServer;
	}
}
