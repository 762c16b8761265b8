/*
 * Wraps a driver ResultSet as a remote object whose parent can be any RemoteObject. Row access
 * goes through ResultSetWrapper. getMetaData returns a SerRowSetMetaData copy of the driver's
 * metadata instead of the driver's own object.
 */
package com.syvalor.dboperate.jdbc.server.sql;

import com.syvalor.dboperate.RowSetWrapper;
import com.syvalor.dboperate.jdbc.server.JdbcRemoteObj;
import com.syvalor.dboperate.jdbc.transfer.RemoteObject;
import com.syvalor.dboperate.jdbc.transfer.SerRowSetMetaData;
import com.syvalor.dboperate.sqlwrapper.ResultSetWrapper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.sql.RowSetMetaData;

public class RemoteResultSet extends ResultSetWrapper implements RemoteObject {


    /**
     * Marked transient, so Java serialization of this object leaves out the parent link and
     * service data.
     */
    private transient JdbcRemoteObj remoteInfo = new JdbcRemoteObj();

    public RemoteResultSet(RemoteObject pRemote, ResultSet origResultSet) {
        super(origResultSet);
        remoteInfo.setParentRemote(pRemote);
    }

    public String getServiceId() {
        // Uses the same "rstset" key as RemoteSerResultSet.
        return remoteInfo.getServiceId("rstset");
    }

    public RemoteObject getParentRemote() {
        return remoteInfo.getParentRemote();
    }

    public Object getRetObj() {
        return null;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        ResultSetMetaData rsmd = origResultSet.getMetaData();
        RowSetMetaData rowSetMetaData = new SerRowSetMetaData();
        RowSetWrapper.initMetaData(rowSetMetaData, rsmd);
        return rowSetMetaData;
    }


}
