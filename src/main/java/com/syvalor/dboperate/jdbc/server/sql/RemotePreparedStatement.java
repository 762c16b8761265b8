/*
 * Wraps a driver PreparedStatement so a remote client can use it through its parent
 * RemoteConnection. The constructor takes the connection's SQL execution and filter actions. Both
 * executeQuery forms, getResultSet and getGeneratedKeys return a RemoteSerResultSet with this
 * statement as parent. getMetaData and getParameterMetaData return copies held in
 * RowSetMetaDataImpl and SerParameterMetaData.
 */
package com.syvalor.dboperate.jdbc.server.sql;

import com.syvalor.dboperate.RowSetWrapper;
import com.syvalor.dboperate.jdbc.server.JdbcRemoteObj;
import com.syvalor.dboperate.jdbc.transfer.RemoteObject;
import com.syvalor.dboperate.jdbc.transfer.SerParameterMetaData;
import com.syvalor.dboperate.sqlwrapper.PreparedStatementWrapper;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.sql.RowSetMetaData;
import javax.sql.rowset.RowSetMetaDataImpl;

public class RemotePreparedStatement extends PreparedStatementWrapper implements RemoteObject {
    private JdbcRemoteObj remoteInfo = new JdbcRemoteObj();

    public RemotePreparedStatement(RemoteConnection conn, PreparedStatement origObj) {
        super(origObj);
        remoteInfo.setParentRemote(conn);
        setExecSqlAction(conn.getExecSqlAction());
        setFilterSqlAction(conn.getFilterSqlAction());
    }

    public String getServiceId() {
        // Builds the service identifier from the "prestmt" key.
        return remoteInfo.getServiceId("prestmt");
    }

    public Object getRetObj() {
        return null;
    }

    public RemoteObject getParentRemote() {
        return remoteInfo.getParentRemote();
    }


    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // The result is wrapped at once, and the RemoteSerResultSet constructor reads the result
        // metadata right away.
        return new RemoteSerResultSet(this, super.executeQuery(sql));
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // When the driver has no current result set, for example after an update, this returns
        // null instead of wrapping one.
        ResultSet rs = origObj.getResultSet();
        return rs == null ? null : new RemoteSerResultSet(this, rs);
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return new RemoteSerResultSet(this, (origObj.getGeneratedKeys()));
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // The result-column metadata of the prepared query is copied into a new
        // RowSetMetaDataImpl, so the driver's object is not handed out.
        ResultSetMetaData rsmd = ((PreparedStatement) origObj).getMetaData();
        RowSetMetaData rowSetMetaData = new RowSetMetaDataImpl();
        RowSetWrapper.initMetaData(rowSetMetaData, rsmd);
        return rowSetMetaData;
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Parameter metadata is returned as a SerParameterMetaData filled from the driver's
        // object.
        ParameterMetaData pmd = ((PreparedStatement) origObj).getParameterMetaData();
        SerParameterMetaData spmd = new SerParameterMetaData();
        spmd.populate(pmd);
        return spmd;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return new RemoteSerResultSet(this, super.executeQuery());
    }
}
