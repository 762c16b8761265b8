package com.syvalor.dboperate.sqlwrapper;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Pass-through decorator over a JDBC Savepoint.
 */
public class SavepointWrapper implements Savepoint {

    /**
     * The driver savepoint that receives every call.
     */
    protected Savepoint origObj;

    public SavepointWrapper(Savepoint origObj) {
        this.origObj = origObj;
    }

    @Override
    public int getSavepointId() throws SQLException {
        return origObj.getSavepointId();
    }

    @Override
    public String getSavepointName() throws SQLException {
        return origObj.getSavepointName();
    }
}
