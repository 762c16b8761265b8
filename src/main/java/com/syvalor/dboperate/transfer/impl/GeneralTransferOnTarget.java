/*
 * Base target handler: it looks up the database and table operators from the object factory by
 * key, and asks the notify about each row. transferARow here does no writing and only returns the
 * notify's decision; the before and end hooks do nothing. Subclasses use the operator lookups to
 * build and run their statements.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.dboperate.transfer.TransferConfig;
import com.syvalor.dboperate.transfer.TransferContext;
import com.syvalor.dboperate.transfer.TransferNotify;
import com.syvalor.dboperate.transfer.TransferOnTarget;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactory;

/**
 * <p>Description: 传输处理基类</p>
 *
 */
public class GeneralTransferOnTarget implements TransferOnTarget {
    protected TransferContext transferContext;

    public GeneralTransferOnTarget(TransferContext transferContext) {
        this.transferContext = transferContext;
    }

    protected DBOper getDBOper() {
        return (DBOper) ObjFactory.getInstance().getObjectByKey("DBOper");
    }

    protected DBTableOper getDBTableOper() {
        return (DBTableOper) ObjFactory.getInstance().getObjectByKey(
            "DBTableOper");
    }

    /**
     * Returns true when no notify is set, otherwise the notify's answer. A notify that throws is
     * logged and treated as true, so one callback failure does not stop the flow.
     */
    protected boolean onTransferARow() {
        TransferNotify transferNotify = transferContext.getTransferNotify();
        if (transferNotify == null) {
            return true;
        }
        try {
            return transferNotify.
                transferARow(transferContext);
        }
        catch (Exception ex) {
            TransferConfig transferCfg = transferContext.getTransferCfg();
            AbstractLogger logger = transferContext.getTransferCfg().
                                    getTransferLogger();
            if (logger != null) {
                logger.error("[" + transferCfg.getTransferName() +
                             "] transferNotify.transferARow error",
                             ex);
            }
            else {
                ex.printStackTrace();
            }
            return true;
        }
    }

    public boolean transferARow() {
        return onTransferARow();
    }

    public void beforeTransfer() {

    }

    public void endTransfer() {

    }

}
