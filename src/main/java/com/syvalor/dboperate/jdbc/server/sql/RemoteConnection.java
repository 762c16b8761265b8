/*
 * Wraps a JDBC connection for remote clients. It either holds a given driver connection or opens
 * one lazily through GetConnection, using the database name in DBUserInfo. Each method that needs
 * the driver first calls checkOrigConnection, then wraps what the driver returns in a Remote*
 * object with this connection as parent. SQL passed to prepareStatement or prepareCall goes
 * through filterSql first. canCloseOrig and shareConnection decide when the driver connection is
 * given up: setAutoCommit(false) pins it for a transaction, and setAutoCommit(true) unpins it and
 * lets closeOrigConnection release it, after which the next call opens a new one.
 */
package com.syvalor.dboperate.jdbc.server.sql;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.jdbc.server.DBUserInfo;
import com.syvalor.dboperate.jdbc.server.JdbcRemoteObj;
import com.syvalor.dboperate.jdbc.transfer.RemoteObject;
import com.syvalor.dboperate.sqlwrapper.ConnectionWrapper;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

public class RemoteConnection extends ConnectionWrapper implements RemoteObject {

    private JdbcRemoteObj remoteInfo = new JdbcRemoteObj();

    /**
     * Supplies the database name used when a connection has to be opened lazily.
     */
    protected DBUserInfo userInfo = null;

    /**
     * Source of lazily opened connections; it stays null when the first constructor is used.
     */
    private GetConnection getConn;

    /**
     * False while auto-commit is off, so an open transaction keeps its driver connection.
     */
    boolean canCloseOrig = true;

    boolean shareConnection = true;//是否每个用户共用同一连接

    /**
     * getConn stays null here, so closeOrigConnection leaves this driver connection open.
     */
    public RemoteConnection(Connection origConn, DBUserInfo userInfo) {
        super(origConn);
        this.userInfo = userInfo;
    }

    /**
     * Starts with no driver connection; the first call that needs one opens it.
     */
    public RemoteConnection(GetConnection getConn, boolean shareConnection, DBUserInfo userInfo) {
        super(null);
        this.getConn = getConn;
        this.userInfo = userInfo;
        this.shareConnection = shareConnection;
    }

    @Override
    protected void checkOrigConnection() {
        // A connection is opened only when none is held, so later calls reuse it until
        // closeOrigConnection clears it.
        if (origConn == null) {
            origConn = getConn.getConnection(userInfo.getDbName());
        }
    }

    /**
     * Closes only when shareConnection is set, canCloseOrig is true and getConn can reopen the
     * connection. A failing close is
     * ignored, and origConn is still cleared, so the next call opens a new connection.
     */
    public void closeOrigConnection() {
        if (shareConnection && canCloseOrig && origConn != null && getConn != null) {
            try {
                origConn.close();
            } catch (SQLException e) {
            }
            origConn = null;
        }
    }

    public String getServiceId() {
        return remoteInfo.getServiceId("conn");
    }

    public RemoteObject getParentRemote() {
        return remoteInfo.getParentRemote();
    }

    public Object getRetObj() {
        return null;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Turning auto-commit on while no connection is held only resets the flag and makes no
        // driver call.
        if (autoCommit) {
            canCloseOrig = true;
            if (origConn != null) {
                origConn.setAutoCommit(autoCommit);
                // closeOrigConnection decides whether the connection is actually released.
                // canCloseOrig is set back to true above, so the transaction no longer pins it.
                closeOrigConnection();
            }
        } else {
            // Turning auto-commit off opens a connection first, because the transaction must run
            // on one connection that stays open until auto-commit is turned back on.
            checkOrigConnection();
            origConn.setAutoCommit(autoCommit);
            // autoCommit is false in this branch, so this pins the connection.
            canCloseOrig = autoCommit;
        }
    }


    @Override
    public Statement createStatement() throws SQLException {
        this.checkOrigConnection();

        Statement stmt = origConn.createStatement();

        return new RemoteStatement(this, stmt);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        this.checkOrigConnection();
        // The SQL is filtered before the driver prepares it. createStatement takes no SQL, so
        // nothing is filtered there.
        return new RemotePreparedStatement(this, origConn.prepareStatement(filterSql(sql)));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        this.checkOrigConnection();
        return new RemoteCallableStatement(this, origConn.prepareCall(filterSql(sql)));
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        this.checkOrigConnection();
        return new RemoteDatabaseMetaData(this, origConn.getMetaData());
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        this.checkOrigConnection();
        return new RemoteStatement(this, origConn.createStatement(resultSetType, resultSetConcurrency));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        this.checkOrigConnection();
        return new RemotePreparedStatement(this, origConn.prepareStatement(filterSql(sql), resultSetType, resultSetConcurrency));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        this.checkOrigConnection();
        return new RemoteCallableStatement(this, origConn.prepareCall(filterSql(sql), resultSetType, resultSetConcurrency));
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        this.checkOrigConnection();
        // Driver savepoints are wrapped here so that rollback and releaseSavepoint can unwrap them
        // again.
        return new RemoteSavepoint(this, origConn.setSavepoint());
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        this.checkOrigConnection();
        return new RemoteSavepoint(this, origConn.setSavepoint(name));
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        this.checkOrigConnection();
        // The savepoint must come from this class's setSavepoint. Any other Savepoint
        // implementation fails the cast with a ClassCastException.
        origConn.rollback(((RemoteSavepoint) savepoint).getOrigObj());
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        this.checkOrigConnection();
        origConn.releaseSavepoint(((RemoteSavepoint) savepoint).getOrigObj());
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        this.checkOrigConnection();
        return new RemoteStatement(this, origConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        this.checkOrigConnection();
        return new RemotePreparedStatement(this, origConn.prepareStatement(filterSql(sql), resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        this.checkOrigConnection();
        return new RemoteCallableStatement(this, origConn.prepareCall(filterSql(sql), resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        this.checkOrigConnection();
        return new RemotePreparedStatement(this, origConn.prepareStatement(filterSql(sql), autoGeneratedKeys));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        this.checkOrigConnection();
        return new RemotePreparedStatement(this, origConn.prepareStatement(filterSql(sql), columnIndexes));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        this.checkOrigConnection();
        return new RemotePreparedStatement(this, origConn.prepareStatement(filterSql(sql), columnNames));
    }
}
