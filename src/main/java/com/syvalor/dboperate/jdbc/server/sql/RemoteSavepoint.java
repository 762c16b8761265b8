/*
 * Wraps a driver Savepoint created by RemoteConnection so that it can be addressed remotely.
 * RemoteConnection unwraps it through getOrigObj to roll back to it or release it.
 */
package com.syvalor.dboperate.jdbc.server.sql;

import com.syvalor.dboperate.jdbc.server.JdbcRemoteObj;
import com.syvalor.dboperate.jdbc.transfer.RemoteObject;
import com.syvalor.dboperate.sqlwrapper.SavepointWrapper;

import java.sql.SQLException;
import java.sql.Savepoint;

public class RemoteSavepoint extends SavepointWrapper implements RemoteObject {
    private JdbcRemoteObj remoteInfo = new JdbcRemoteObj();

    public RemoteSavepoint(RemoteConnection conn, Savepoint origObj) {
        super(origObj);
        remoteInfo.setParentRemote(conn);
    }

    public String getServiceId() {
        return remoteInfo.getServiceId("savepoint");
    }

    public RemoteObject getParentRemote() {
        return remoteInfo.getParentRemote();
    }

    public Object getRetObj() {
        return null;
    }

    /**
     * Package-private, so only classes in this package, such as RemoteConnection, can reach the
     * driver savepoint.
     */
    Savepoint getOrigObj() {
        return origObj;
    }

    /**
     * Does nothing, so closing the wrapper leaves the driver savepoint as it is.
     */
    public void close() throws SQLException {

    }
}
