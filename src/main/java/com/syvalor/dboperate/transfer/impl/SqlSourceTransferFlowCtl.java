/*
 * Runs a transfer whose source is a SQL query. The constructor puts a result-set-backed source
 * data object into the context. transferAllData then executes the configured source statement
 * through a DBOper callback on the source database. Inside the callback the result set is attached
 * to that source data and the inherited row loop runs over it.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.DBOperResultSetCB;
import com.syvalor.dboperate.transfer.SourceDataCfg;
import com.syvalor.dboperate.transfer.TransferContext;
import com.syvalor.util.obj.ObjFactory;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>Description: 控制通过Sql源传输</p>
 *
 */
public class SqlSourceTransferFlowCtl extends GeneralTransferFlowCtl {
    private SourceDataCfg.SqlSourceDataCfg sqlSourceDataCfg;

    class DoTransferInDBCallBack extends DBOperResultSetCB {
        public String getDBID() {
            return sqlSourceDataCfg.getSourceDbid();
        }

        /**
         * Receives the open result set from DBOper and runs the whole row loop before returning.
         */
        public void doIt(ResultSet resultSet) throws SQLException {
            DBResultSetSourceData sqlSrcData = (DBResultSetSourceData)
                                               transferContext.getSourceData();
            sqlSrcData.setResultSet(resultSet);
            transferContext.setSourceData(sqlSrcData);
            // Calls the parent loop directly, because calling transferAllData here would re-enter
            // the override and run the query again.
            superTransferAllData();
        }
    }

    public SqlSourceTransferFlowCtl(TransferContext transferContext) {
        super(transferContext);
        sqlSourceDataCfg = (SourceDataCfg.SqlSourceDataCfg) this.transferContext.
                           getTransferCfg().getSourceDataCfg();
        DBResultSetSourceData sqlSrcData = new DBResultSetSourceData(
            sqlSourceDataCfg);
        this.transferContext.setSourceData(sqlSrcData);
    }

    protected boolean superTransferAllData() {
        return super.transferAllData();
    }

    protected boolean transferAllData() {
        DBOper dbOper = (DBOper) ObjFactory.getInstance().getObjectByKey(
            "DBOper");
        DoTransferInDBCallBack transferImplCB = new DoTransferInDBCallBack();
        dbOper.doCallback(sqlSourceDataCfg.getSourcePpst(), transferImplCB);
        // Returns true whatever the inner row loop returned.
        return true;
    }
}
