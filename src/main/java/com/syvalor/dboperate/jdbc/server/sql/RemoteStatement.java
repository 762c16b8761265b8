package com.syvalor.dboperate.jdbc.server.sql;

import com.syvalor.dboperate.jdbc.server.JdbcRemoteObj;
import com.syvalor.dboperate.jdbc.transfer.RemoteObject;
import com.syvalor.dboperate.sqlwrapper.StatementWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Wraps a plain driver Statement created by RemoteConnection, taking that connection as parent
 * along with its SQL execution and filter actions. The result sets from executeQuery, getResultSet
 * and getGeneratedKeys come back as RemoteSerResultSet objects with this statement as parent.
 */
public class RemoteStatement extends StatementWrapper implements RemoteObject {

    private JdbcRemoteObj remoteInfo = new JdbcRemoteObj();

    public RemoteStatement(RemoteConnection pRemote, Statement origStmt) {
        super(origStmt);
        remoteInfo.setParentRemote(pRemote);
        setExecSqlAction(pRemote.getExecSqlAction());
        setFilterSqlAction(pRemote.getFilterSqlAction());
    }

    public String getServiceId() {
        // Builds the service identifier from the "stmt" key.
        return remoteInfo.getServiceId("stmt");
    }

    public RemoteObject getParentRemote() {
        return remoteInfo.getParentRemote();
    }

    public Object getRetObj() {
        return null;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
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
}
