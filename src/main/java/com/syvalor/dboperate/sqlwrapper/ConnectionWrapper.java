/*
 * Wraps a JDBC Connection and forwards each call to it, adding two optional hooks on the way. SQL
 * given to prepareStatement or prepareCall first passes through filterSql, which applies the
 * FilterSqlAction if one is set. Each statement the underlying connection returns is then wrapped
 * in a matching statement wrapper that carries both actions, but only when an ExecSqlAction is
 * set; otherwise the driver's own statement is returned. Many methods first call
 * checkOrigConnection, an empty hook that subclasses can override to check the connection. Both
 * actions are read when a statement is created, so changing them later leaves statements already
 * handed out as they were.
 */
package com.syvalor.dboperate.sqlwrapper;

import java.io.Serializable;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 代理Connection接口的操作
 */
public class ConnectionWrapper implements Connection {
    // 原始的Connection对象
    protected Connection origConn;
    /**
     * Acts as the switch for wrapping: while it is null, statements come back unwrapped and
     * filterSqlAction is not attached to them, though SQL text is still filtered at prepare time.
     */
    private ExecSqlAction execSqlAction;
    /**
     * Used by filterSql on SQL text before the driver prepares it, and also passed to every
     * statement wrapper.
     */
    protected FilterSqlAction filterSqlAction;

    /**
     * No null check here; close, getTransactionIsolation, getWarnings and clearWarnings cope with
     * a null origConn, while the other methods dereference it directly.
     */
    public ConnectionWrapper(Connection origConn) {
        this.origConn = origConn;
    }

    // 子类可覆盖此方法以校验原始连接
    protected void checkOrigConnection() {
    }

    /**
     * Java picks among these overloads by the declared type of the argument. Because
     * CallableStatement extends PreparedStatement, prepareCall resolves to the most specific
     * overload, so callers keep the interface type they asked for.
     */
    protected Statement wrapStatement(Statement stmt) {
        if (execSqlAction != null) {
            StatementWrapper pStmt = new StatementWrapper(stmt);
            pStmt.setExecSqlAction(execSqlAction);
            pStmt.setFilterSqlAction(filterSqlAction);
            return pStmt;
        }

        return stmt;
    }

    /**
     * Without this overload, prepareCall would match the PreparedStatement version, and its result
     * could not be returned as a CallableStatement.
     */
    protected CallableStatement wrapStatement(CallableStatement stmt) {
        if (execSqlAction != null) {
            CallableStatementWrapper pStmt = new CallableStatementWrapper(stmt);
            pStmt.setExecSqlAction(execSqlAction);
            pStmt.setFilterSqlAction(filterSqlAction);
            return pStmt;
        }

        return stmt;
    }

    /**
     * Both actions are copied onto the wrapper here, so it uses whatever values were set at the
     * moment the statement was prepared.
     */
    protected PreparedStatement wrapStatement(PreparedStatement stmt) {
        if (execSqlAction != null) {
            PreparedStatementWrapper pStmt = new PreparedStatementWrapper(stmt);
            pStmt.setExecSqlAction(execSqlAction);
            pStmt.setFilterSqlAction(filterSqlAction);
            return pStmt;
        }

        return stmt;
    }

    @Override
    public Statement createStatement() throws SQLException {
        // No SQL is given here, so nothing is filtered; SQL passed later to the statement's
        // execute methods does not go through this class's filterSql.
        checkOrigConnection();
        return wrapStatement(origConn.createStatement());
    }

    protected String filterSql(String sql) {
        // A null filter returns the input unchanged, so "select 1" stays "select 1". With a filter
        // set, the driver prepares whatever onFilter returns.
        return (this.filterSqlAction != null ? this.filterSqlAction.onFilter(sql) : sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOrigConnection();
        // Filtering happens before the driver sees the text, so the statement is compiled from the
        // filtered SQL, not from the caller's original.
        return wrapStatement(origConn.prepareStatement(filterSql(sql)));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        checkOrigConnection();
        return wrapStatement(origConn.prepareCall(filterSql(sql)));
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        checkOrigConnection();
        // Passed through unfiltered, so the result reflects the caller's text rather than what
        // prepareStatement would send to the driver.
        return origConn.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOrigConnection();
        origConn.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkOrigConnection();
        return origConn.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        // commit and rollback skip checkOrigConnection and go straight to the driver.
        origConn.commit();
    }

    @Override
    public void rollback() throws SQLException {
        origConn.rollback();
    }

    @Override
    public void close() throws SQLException {
        // Null-safe; each call delegates again, and repeated closes are left to the driver's
        // handling.
        if (origConn != null) {
            origConn.close();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return origConn.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOrigConnection();
        return origConn.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOrigConnection();
        origConn.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        checkOrigConnection();
        return origConn.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOrigConnection();
        origConn.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        checkOrigConnection();
        return origConn.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOrigConnection();
        origConn.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        if (origConn != null) {
            return origConn.getTransactionIsolation();
        }
        // With no underlying connection, this reports read-committed instead of throwing.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        if (origConn != null) {
            return origConn.getWarnings();
        }
        // In JDBC, a null result means no warnings, so a missing connection looks like a
        // connection with no warnings.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        if (origConn != null) {
            origConn.clearWarnings();
        }
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOrigConnection();
        return wrapStatement(origConn.createStatement(resultSetType, resultSetConcurrency));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOrigConnection();
        return wrapStatement(origConn.prepareStatement(filterSql(sql), resultSetType, resultSetConcurrency));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOrigConnection();
        return wrapStatement(origConn.prepareCall(filterSql(sql), resultSetType, resultSetConcurrency));
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        checkOrigConnection();
        Map<String, Class<?>> typeMap = origConn.getTypeMap();
        // A Serializable map from the driver is returned as is, so the caller shares it. Any other
        // map is copied into a HashMap, so changes to the copy never reach the driver; setTypeMap
        // must be used to change the mapping.
        if (typeMap instanceof Serializable) {
            return typeMap;
        }
        return new HashMap<String, Class<?>>(typeMap);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        checkOrigConnection();
        origConn.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        checkOrigConnection();
        origConn.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        checkOrigConnection();
        return origConn.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        checkOrigConnection();
        return origConn.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        // Unlike setSavepoint(), the named variant and the two savepoint methods below do not call
        // checkOrigConnection.
        return origConn.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        origConn.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        origConn.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkOrigConnection();
        return wrapStatement(origConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        checkOrigConnection();
        return wrapStatement(origConn.prepareStatement(filterSql(sql), resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        checkOrigConnection();
        return wrapStatement(origConn.prepareCall(filterSql(sql), resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        checkOrigConnection();
        return wrapStatement(origConn.prepareStatement(filterSql(sql), autoGeneratedKeys));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        checkOrigConnection();
        return wrapStatement(origConn.prepareStatement(filterSql(sql), columnIndexes));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        checkOrigConnection();
        return wrapStatement(origConn.prepareStatement(filterSql(sql), columnNames));
    }

    public ExecSqlAction getExecSqlAction() {
        // Returns the action that decides whether new statements get wrapped.
        return execSqlAction;
    }

    public void setExecSqlAction(ExecSqlAction execSqlAction) {
        // Affects only statements created after this call. Setting null stops wrapping for new
        // statements.
        this.execSqlAction = execSqlAction;
    }

    public FilterSqlAction getFilterSqlAction() {
        return filterSqlAction;
    }

    public void setFilterSqlAction(FilterSqlAction filterSqlAction) {
        // Affects SQL filtering on later prepare calls and the filter given to later wrappers;
        // statements already created keep the earlier value.
        this.filterSqlAction = filterSqlAction;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Delegates straight to the driver connection, so asking for this wrapper's own type is
        // answered by the driver, not by this object.
        return origConn.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return origConn.isWrapperFor(iface);
    }

    @Override
    public Clob createClob() throws SQLException {
        // This method and those after it forward without calling checkOrigConnection.
        return origConn.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return origConn.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return origConn.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return origConn.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return origConn.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Only SQLClientInfoException can be thrown here, matching the interface, so any driver
        // failure reaches the caller unchanged.
        origConn.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        origConn.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return origConn.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return origConn.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        // Elements are passed to the driver as given; any type conversion is done by the driver.
        return origConn.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return origConn.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        origConn.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return origConn.getSchema();
    }

    @Override
    public void abort(java.util.concurrent.Executor executor) throws SQLException {
        // The executor is handed to the driver, which runs the abort work on it.
        origConn.abort(executor);
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
        // The timeout in milliseconds is passed through unchanged, so the driver's own rules apply
        // to zero or negative values.
        origConn.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        // Reports the driver's current value, including any value set through the method above.
        return origConn.getNetworkTimeout();
    }
}
