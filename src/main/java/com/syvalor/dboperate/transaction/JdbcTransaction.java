/*
 * Runs a database transaction on one JDBC connection taken from getConn. onBeginImpl fetches that
 * connection and turns auto-commit off, the commit and rollback hooks act on it directly, and the
 * after-hooks hand it back through resetJdbcConnection. getProxyConnection gives callers wrapped
 * views of the same connection in which commit, rollback, savepoint and auto-commit calls do
 * nothing, so only this class ends the transaction. While an outer proxy is open, the after-hooks
 * keep the connection, and closing that proxy releases it instead. After a rollback, the
 * rollbacked flag makes commit, and every statement run through a proxy, throw DBException.
 */
package com.syvalor.dboperate.transaction;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.sqlwrapper.ConnectionWrapper;
import com.syvalor.dboperate.sqlwrapper.ExecSqlAction;
import com.syvalor.util.log.AbstractLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

public class JdbcTransaction extends DBOperTransaction {
	/**
	 * Raw driver connection; null before onBeginImpl and again after resetJdbcConnection.
	 */
	private Connection conn;

	/**
	 * Proxy handed out while this object was the current transaction. While it is non-null, the
	 * after-hooks leave the connection open, and the proxy's close clears this field.
	 */
	private Connection outterProxyConn;

	/**
	 * Created on the first inner request and reused for all later ones.
	 */
	private Connection innerProxyConn;

	/**
	 * Volatile so that statement hooks on other threads see a rollback; once true it is never set
	 * back to false.
	 */
	private volatile boolean rollbacked = false;

	/**
	 * Age for the timeout checks is measured from construction, not from begin.
	 */
	private long createTime;

	private int timeout;

	private static int WARN_TIME = 30;

	/**
	 * Timeout in seconds comes from the query timeout when that is positive, otherwise 120; for
	 * example, a getQryTimeout of 0 gives 2 * 60 = 120.
	 */
	public JdbcTransaction(GetConnection getConn, ConnectionCfg connCfg) {
		this.getConn = getConn;
		this.connCfg = connCfg;

		this.createTime = System.currentTimeMillis();
		if (connCfg.getQryTimeout() > 0) {
			this.timeout = connCfg.getQryTimeout();
		}
		else {
			this.timeout = 2 * 60;
		}
	}

	@Override
	public boolean supportedTimeOut() {
		return true;
	}

	public String getDBID() {
		return this.connCfg.getDBID();
	}

	@Override
	public void setTimeout(int seconds) {
		// Negative values are ignored. A value of 0 is kept, and then any proxy request from one
		// second of age on rolls the transaction back.
		if (seconds >= 0)
		{
			this.timeout = seconds;
		}
	}
	@Override
	public int getTimeout() {
		return this.timeout;
	}

	public Connection getOrigConnection() {
		return conn;
	}

	@Override
	protected void onBeginImpl() throws Exception {
		this.conn = this.getConn.getConnection(connCfg.getDBID());
		this.conn.setAutoCommit(false);
		this.logDebug("jdbcTransaction begin!");
	}

	/**
	 * setAutoCommit(true) runs first, but the finally block still closes the connection and nulls
	 * conn if it throws. Any exception is logged rather than rethrown, so callers of commit or
	 * rollback do not see release failures.
	 */
	void resetJdbcConnection() {
		try {
			if (this.conn != null) {
				try {
					this.conn.setAutoCommit(true);
				}
				finally {
					this.getConn.closeConnection(this.conn, this.connCfg);
					this.conn = null;
				}
				this.logDebug("jdbcTransaction's connection reset!");
			}
			else
			{
				this.logWarn("conn is null when jdbcTransaction's connection reset!");
			}
		}
		catch (Exception e) {
			AbstractLogger.errorMsg(this.connCfg.getSqlLogger(),"jdbcTransaction's connection reset error", e);
		}
	}

	@Override
	protected void onCommitImpl() throws Exception {
		// After a rollback, commit is refused with DBException instead of reaching the driver.
		if (!this.rollbacked) {
			this.conn.commit();
			this.logDebug("jdbcTransaction commit!");
		}
		else {
			throw new DBException("this transaction is rollbacked!");
		}
	}

	@Override
	protected void onAfterCommit() {
		// With an outer proxy still open, the connection stays with whoever holds that proxy, and
		// the proxy's close releases it.
		if (this.outterProxyConn == null) {
			this.resetJdbcConnection();
		}
	}

	@Override
	protected void onRollbackImpl() throws Exception {
		// Set before the driver call so the flag holds even if rollback throws.
		this.rollbacked = true;
		this.conn.rollback();
		this.logDebug("jdbcTransaction rollback!");
	}

	@Override
	protected void onAfterRollback() {
		if (this.outterProxyConn == null) {
			this.resetJdbcConnection();
		}
	}

	/**
	 * Statement hook installed on each proxy: beforeExecSql throws DBException once the
	 * transaction is rolled back and otherwise lets the statement run; the other two hooks do
	 * nothing.
	 */
	private class ProxyExecSqlAction implements ExecSqlAction {
		public boolean beforeExecSql(Statement stmt, String method, Object[] args) {
			if (JdbcTransaction.this.rollbacked) {
				throw new DBException("this transaction is rollbakced!");
			}
			return true;
		}

		public void afterExecSql(Statement stmt, String method, long cost,
				Object[] args) {

		}

		public boolean onException(Statement stmt, String method, Object[] args,
				Throwable th) {
			return false;
		}
	};

	/**
	 * Wrapper over the conn held at construction. Its transaction-control methods only log and
	 * return, so code given a proxy cannot commit, roll back or toggle auto-commit.
	 */
	private class ProxyConnection extends ConnectionWrapper {
		private final boolean isOutter;

		ProxyConnection (boolean isOutter) {
			super(JdbcTransaction.this.conn);
			this.isOutter = isOutter;
			this.setExecSqlAction(new ProxyExecSqlAction());
		}

		private void logInvokeTransMethod(String methodName) {
			// The message is only built when the check passes, which avoids string work otherwise.
			if (JdbcTransaction.this.isLogEnableFor(1)) {
				JdbcTransaction.this.logDebug(
						(isOutter ? "Outter" : "Inner") + "ProxyConnection(JdbcTransaction)'s methods("
						+ methodName + ") skip!");
			}
		}

		@Override
		public void commit() throws SQLException {
			this.logInvokeTransMethod("commit()");
			return;
		}

		@Override
		public void rollback() throws SQLException {
			this.logInvokeTransMethod("rollback()");
			return;
		}

		@Override
		public void rollback(Savepoint savepoint)
				throws SQLException {
			this.logInvokeTransMethod("rollback(savepoint)");
			return;
		}

		@Override
		public void setAutoCommit(boolean autoCommit) throws SQLException {
			this.logInvokeTransMethod("setAutoCommit(autoCommit)");
			return;
		}

		@Override
		public Savepoint setSavepoint() throws SQLException {
			this.logInvokeTransMethod("setSavepoint()");
			// No savepoint is created; callers get null.
			return null;
		}

		@Override
		public Savepoint setSavepoint(String name) throws SQLException {
			this.logInvokeTransMethod("setSavepoint(name)");
			return null;
		}

		@Override
		public void releaseSavepoint(Savepoint savepoint)
				throws SQLException {
			this.logInvokeTransMethod("releaseSavepoint(savepoint)");
			return;
		}

		@Override
		public void close() throws SQLException {
			// An outer proxy may be closed once, and a second close throws. Clearing the field
			// lets later after-hooks release the connection themselves.
			if (this.isOutter) {
				if (JdbcTransaction.this.outterProxyConn == null) {
					throw new DBException(
							"OutterProxyConnection is closed!");
				}
				JdbcTransaction.this.outterProxyConn = null;

				DBOperTransaction trans = JdbcTransaction.getCurrentTransaction();
				// If no transaction is current, the connection is released here, because the
				// after-hooks skipped that step while this proxy was open.
				if (trans == null) {
					JdbcTransaction.this
							.logDebug("OutterProxyConnection(JdbcTransaction) close orig connection");
					JdbcTransaction.this.resetJdbcConnection();
				}
			}
			else {
				// Closing an inner proxy is ignored, and the connection stays in use.
				JdbcTransaction.this
						.logDebug("InnerProxyConnection(JdbcTransaction)'s methods(close) skip!");
			}
		}
	}

	/**
	 * Requires begin, then checks the transaction's age in whole seconds before picking a proxy.
	 * For example, with a timeout of 120 and a creation 121500 ms ago, time is 121, so it logs,
	 * rolls back with the exception as cause and throws it. At 45 s it only warns, since 45 >
	 * WARN_TIME of 30.
	 */
	public Connection getProxyConnection() {

		if (this.conn == null) {
			throw new DBException(
					"jdbcTranscation is not begin!can't invoke getProxyConnection()");
		}

		int time = (int) (System.currentTimeMillis() - this.createTime) / 1000;
		if (time > this.timeout) {
			String msg = "JdbcTransaction is too long (" + time
					+ "s),rollback it!";
			logError(msg,null);
			DBException e = new DBException(msg);
			this.rollback(e);

			throw e;
		}

		if (time > WARN_TIME)
		{
			String msg = "JdbcTransaction is too long (" + time
					+ "s)";
			logWarn(msg);
		}

		boolean isOutter = false;

		// Only one outer proxy exists at a time. A new one is made only when none is open and this
		// object is the current transaction; every other request gets the shared inner proxy.
		if (this.outterProxyConn == null) {
			DBOperTransaction transTmp = getCurrentTransaction();
			isOutter = (transTmp == this);
		}

		if (isOutter) {
			this.outterProxyConn = new ProxyConnection(true);
			this.logDebug("OutterProxyConnection(JdbcTransaction) is instanced!");
			return this.outterProxyConn;
		}

		if (this.innerProxyConn == null) {
			this.innerProxyConn = new ProxyConnection(false);
			this.logDebug("InnerProxyConnection(JdbcTransaction) is instanced!");
		}

		this.logDebug("InnerProxyConnection(JdbcTransaction) is return!");
		return this.innerProxyConn;
	}



}
