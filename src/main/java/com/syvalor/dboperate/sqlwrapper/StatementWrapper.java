/*
 * Wraps a JDBC Statement so that SQL passed to any execute method or to addBatch first goes
 * through an optional FilterSqlAction. Execute-style calls can also run under optional
 * ExecSqlAction hooks. Each hooked call packs its arguments into an Object array and hands a
 * lambda to doExecSqlAction, which runs the hooks around the lambda and converts its result back
 * to the expected type. Every other Statement method forwards straight to the wrapped statement.
 * Both actions are plain fields set through setters, so they apply only to calls made after they
 * are set.
 */
package com.syvalor.dboperate.sqlwrapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class StatementWrapper implements Statement{
	/**
	 * The wrapped statement; calls not intercepted below go to it unchanged, and the hooked paths
	 * reach it through their callbacks.
	 */
	protected final Statement origObj;
	
	/**
	 * Optional hooks around execution; when null, the execute methods call the wrapped statement
	 * directly and skip doExecSqlAction entirely.
	 */
	protected  ExecSqlAction execSqlAction ;
	/**
	 * Optional rewriter for SQL text before execution or batching; when null the SQL passes
	 * through unchanged.
	 */
	protected  FilterSqlAction filterSqlAction;
	
	
	/**
	 * Runs cb under the execSqlAction hooks. If beforeExecSql returns false, cb is never run and
	 * null is returned. If onException returns true, the exception is swallowed and null is
	 * returned; for an Integer update count that is 0, for a Boolean false. afterExecSql runs
	 * only on success and gets the wall-clock time in ms.
	 */
	protected <A> A doExecSqlAction(ExecCallBack cb, 
			String method,
			Object[] args,
			Class<A> retType) throws SQLException{
		// Stays null when onException swallows a failure, which leads to the noResult value at the
		// end.
		Object retObj = null;
		if (this.execSqlAction != null) {
			if (!this.execSqlAction.beforeExecSql(this, method, args)) {
				return noResult(retType);
			}
			try {
				long lTime = System.currentTimeMillis();
				// cb reads its arguments from this same array, so an element a hook replaced in
				// beforeExecSql is what reaches the driver.
				retObj = cb.doIt(args);
				lTime = System.currentTimeMillis() - lTime;
				// Sits inside the try, so it is skipped when the call throws, and an exception
				// from afterExecSql itself is also offered to onException.
				this.execSqlAction.afterExecSql(this, method, lTime, args);
			} catch (SQLException e) {
				if (!this.execSqlAction.onException(this, method, args, e)) {
					throw e;
				}
			} catch (RuntimeException e) {
				if (!this.execSqlAction.onException(this, method, args, e)) {
					throw e;
				}
			}
		}else{
			retObj =cb.doIt(args);
		}
		// Guards the unchecked cast below: an Integer result requested as Boolean.class fails here
		// with a message naming both types, instead of a ClassCastException later at the caller's
		// unboxing.
		if (retObj!=null  && !retType.isAssignableFrom(retObj.getClass())) {
			throw new RuntimeException(
					new StringBuilder("can't return type[")
					.append(retType)
					.append("] from class[").append(retObj.getClass())
					.append("]").toString()
			);
		}
		return retObj != null ? (A)retObj : noResult(retType);
	}

	private static <A> A noResult(Class<A> retType) {
		// Gives unboxing callers something to unwrap: executeUpdate gets 0 and execute gets false
		// when the call was vetoed or its exception swallowed, so intValue() and booleanValue()
		// never see null; other types such as ResultSet or int[] yield null.
		return retType.cast(retType == Integer.class ? Integer.valueOf(0) : retType == Boolean.class ? Boolean.FALSE : null);
	}
	
	public StatementWrapper(Statement origObj) {
		this.origObj = origObj;
	}

    /**
     * Deferred call to the wrapped statement; it receives the args array given to doExecSqlAction
     * and returns the raw result, with primitives autoboxed.
     */
    protected interface ExecCallBack{
    	public Object doIt(Object[] args) throws SQLException;
    }


	private String filterSql(String sql){
		return null != this.filterSqlAction ? this.filterSqlAction.onFilter(sql): sql;
	}


	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// Filtering comes before the hook check, so both the hooks and the wrapped statement see
		// the rewritten SQL.
		sql = filterSql(sql);
		if (this.execSqlAction != null) {
			return doExecSqlAction(
					(args)->{
						return this.origObj.executeQuery((String)args[0]);
					},
					"executeQuery",new Object[] { sql },ResultSet.class);
		}
		return this.origObj.executeQuery(sql);
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		sql = filterSql(sql);
		if (this.execSqlAction != null) {
			return doExecSqlAction(
					(args)->{
						return this.origObj.executeUpdate((String)args[0]);
					},
					"executeUpdate",new Object[] { sql },Integer.class
			).intValue();
		}
		return this.origObj.executeUpdate(sql);
	}

	@Override
	public void close() throws SQLException {
		this.origObj.close();
		
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return this.origObj.getMaxFieldSize();
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		this.origObj.setMaxFieldSize(max);
		
	}

	@Override
	public int getMaxRows() throws SQLException {
		return this.origObj.getMaxRows();
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		this.origObj.setMaxRows(max);
		
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		this.origObj.setEscapeProcessing(enable);
		
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return this.origObj.getQueryTimeout();
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		this.origObj.setQueryTimeout(seconds);
		
	}

	@Override
	public void cancel() throws SQLException {
		this.origObj.cancel();
		
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return this.origObj.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		this.origObj.clearWarnings();
		
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		this.origObj.setCursorName(name);
		
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		sql = filterSql(sql);
		if (this.execSqlAction != null) {
			return doExecSqlAction(
					(args)->{
						return this.origObj.execute((String)args[0]);
					},
					"execute",new Object[] { sql },Boolean.class
			).booleanValue();
		}
		return this.origObj.execute(sql);
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		// Result sets returned here and by executeQuery come from the wrapped statement as-is;
		// nothing here wraps them.
		return this.origObj.getResultSet();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return this.origObj.getUpdateCount();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		 
		return this.origObj.getMoreResults();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		this.origObj.setFetchDirection(direction);
		
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return this.origObj.getFetchDirection();
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		this.origObj.setFetchSize(rows);
		
	}

	@Override
	public int getFetchSize() throws SQLException {
		return this.origObj.getFetchSize();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return this.origObj.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return this.origObj.getResultSetType();
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		// Batched SQL is filtered as it is added, but the hooks only see the batch as a whole in
		// executeBatch.
		sql = filterSql(sql);
		this.origObj.addBatch(sql);
	}

	@Override
	public void clearBatch() throws SQLException {
		this.origObj.clearBatch();
		
	}


	@Override
	public int[] executeBatch() throws SQLException {
		if (this.execSqlAction != null) {
			// Passes null as args, so the hooks get no argument array for a batch and the callback
			// ignores args; a vetoed or swallowed batch returns null.
			return doExecSqlAction(
					(args)->{
						return this.origObj.executeBatch();
					},
					"executeBatch",null,int[].class
			);
		}
		return this.origObj.executeBatch();
	}


	@Override
	public Connection getConnection() throws SQLException {
		// Returns the wrapped statement's connection as-is; no wrapper is applied to it here.
		return this.origObj.getConnection();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		return this.origObj.getMoreResults(current);
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return this.origObj.getGeneratedKeys();
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		sql = filterSql(sql);
		if (this.execSqlAction != null) {
			return doExecSqlAction(
					(args)->{
						return this.origObj.executeUpdate(
								(String)args[0],
								((Integer)args[1]).intValue()
						);
					},
					"executeUpdate",new Object[] { sql, autoGeneratedKeys },Integer.class
			).intValue();
		}
		return this.origObj.executeUpdate(sql, autoGeneratedKeys);
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		sql = filterSql(sql);
		if (this.execSqlAction != null) {
			return doExecSqlAction(
					(args)->{
						return this.origObj.executeUpdate(
								(String)args[0],
								(int[])args[1]
						);
					},
					"executeUpdate",new Object[] { sql, columnIndexes },Integer.class
			).intValue();
		}
		return this.origObj.executeUpdate(sql, columnIndexes);
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		sql = filterSql(sql);
		if (this.execSqlAction != null) {
			return doExecSqlAction(
					(args)->{
						return this.origObj.executeUpdate(
							(String)args[0],
							(String[])args[1]
							);
					},
					"executeUpdate",new Object[] { sql, columnNames },Integer.class
			).intValue();
		}
		return this.origObj.executeUpdate(sql, columnNames);
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		sql = filterSql(sql);
		if (this.execSqlAction != null) {
			return doExecSqlAction(
					(args)->{
						return this.origObj.execute(
								(String)args[0],
								((Integer)args[1]).intValue()
						);
					},
					"execute",new Object[] { sql, autoGeneratedKeys },Boolean.class
			).booleanValue();
		}
		return this.origObj.execute(sql, autoGeneratedKeys);
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes)
			throws SQLException {
		sql = filterSql(sql);
		if (this.execSqlAction != null) {
			return doExecSqlAction(
					(args)->{
						return this.origObj.execute(
								(String)args[0],
								(int[])args[1]
						);
					},
					"execute",new Object[] { sql, columnIndexes },Boolean.class
			).booleanValue();
		}
		return this.origObj.execute(sql, columnIndexes);
	}

	@Override
	public boolean execute(String sql, String[] columnNames)
			throws SQLException {
		sql = filterSql(sql);
		if (this.execSqlAction != null) {
			return doExecSqlAction(
					(args)->{
						return this.origObj.execute(
								(String)args[0],
								(String[])args[1]
						);
					},
					"execute",new Object[] { sql, columnNames },Boolean.class
			).booleanValue();
		}
		return this.origObj.execute(sql, columnNames);
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return this.origObj.getResultSetHoldability();
	}

	public ExecSqlAction getExecSqlAction() {
		return execSqlAction;
	}

	/**
	 * Affects only calls started after it is set, since each execute method reads the field at
	 * call time.
	 */
	public void setExecSqlAction(ExecSqlAction execSqlAction) {
		this.execSqlAction = execSqlAction;
	}

	public FilterSqlAction getFilterSqlAction() {
		return filterSqlAction;
	}

	public void setFilterSqlAction(FilterSqlAction filterSqlAction) {
		this.filterSqlAction = filterSqlAction;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		 
		// The wrapped statement alone answers unwrap and isWrapperFor, so this wrapper's own class
		// is never matched.
		return this.origObj.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		 
		return this.origObj.isWrapperFor(iface);
	}

	@Override
	public boolean isClosed() throws SQLException {
		 
		return this.origObj.isClosed();
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		 
		this.origObj.setPoolable(poolable);
	}

	@Override
	public boolean isPoolable() throws SQLException {
		 
		return this.origObj.isPoolable();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		this.origObj.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return this.origObj.isCloseOnCompletion();
	}
}
