/*
 * Runs one transfer on a pool thread. The static factory picks the flow-control subclass from the
 * source configuration, and the constructor picks the target-side handler from the transfer mode.
 * doItImpl drives the order: result start, notify start, beforeTransfer, transferAllData,
 * endTransfer, then result end and notify end in finally. Errors are counted and logged through
 * logTransferException, whose return value, taken from the notify when present, decides whether
 * row iteration goes on. Failures inside the notify's start and end callbacks are logged and do
 * not stop the run.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.transfer.SourceData;
import com.syvalor.dboperate.transfer.SourceDataCfg;
import com.syvalor.dboperate.transfer.TransferConfig;
import com.syvalor.dboperate.transfer.TransferContext;
import com.syvalor.dboperate.transfer.TransferFlowCtl;
import com.syvalor.dboperate.transfer.TransferNotify;
import com.syvalor.dboperate.transfer.TransferOnTarget;
import com.syvalor.dboperate.transfer.TransferResult;
import com.syvalor.task.ThreadPool;
import com.syvalor.util.log.AbstractLogger;

/**
 * <p>Description: 控制传输过程</p>
 *
 */
public class GeneralTransferFlowCtl implements TransferFlowCtl, Runnable {
    /**
     * volatile so a flag set by one thread is seen by doIt called from another.
     */
    private volatile boolean alreadyRun = false;
    protected TransferOnTarget transferOnTarget;
    protected TransferContext transferContext;

    /**
     * SQL sources get SqlSourceTransferFlowCtl and DB2 log sources get DB2LogTransferFlowCtl; any
     * other or null config throws.
     */
    public static TransferFlowCtl getTransferFlowCtl(TransferContext
        transferContext) {
        TransferConfig transferCfg = transferContext.getTransferCfg();
        SourceDataCfg sourceDataCfg = transferCfg.getSourceDataCfg();
        GeneralTransferFlowCtl transferFlowCtl;
        if (sourceDataCfg instanceof SourceDataCfg.SqlSourceDataCfg) {
            transferFlowCtl = new SqlSourceTransferFlowCtl(transferContext);
        }
        else if (sourceDataCfg instanceof SourceDataCfg.DB2LogSourceDataCfg) {
            transferFlowCtl = new DB2LogTransferFlowCtl(transferContext);
        }
        else {
            throw new IllegalArgumentException("unspported source type:" +
                                               (sourceDataCfg !=
                                                null ?
                                                sourceDataCfg.getClass() :
                                                null));
        }
        return transferFlowCtl;
    }

    /**
     * Insert and replace share one handler class, insert-or-update and insert-or-skip share
     * another; an unknown mode throws before the object is usable.
     */
    public GeneralTransferFlowCtl(TransferContext transferContext) {
        this.transferContext = transferContext;
        int mode = this.transferContext.getTransferCfg().getTransferMode();
        switch (mode) {
            case TransferConfig.TRANSFER_DB_INSERT:
            case TransferConfig.TRANSFER_DB_REPLACE:
                this.transferOnTarget = new DBInsertReplaceTransfer(
                    transferContext);
                break;
            case TransferConfig.TRANSFER_DB_INSERTORUPDATE:
            case TransferConfig.TRANSFER_DB_INSERTORSKIP:
                this.transferOnTarget = new DBInsertOrUpdSkipTransfer(
                    transferContext);
                break;
            case TransferConfig.TRANSFER_DB_PROGCTL:
                this.transferOnTarget = new DBProgramCtlTransfer(
                    transferContext);
                break;
            default:
                throw new IllegalArgumentException(
                    "unsupport transfer mode[" + mode + "]");
        }
    }

    /**
     * One-shot: a second call throws. It starts the default pool if needed, queues this Runnable
     * and returns without waiting for the transfer.
     */
    public void doIt() {
        if (alreadyRun) {
            throw new IllegalStateException("already run it!");
        }
        alreadyRun = true;
        ThreadPool threadPool = ThreadPool.getDefaultInstance();
        if (!threadPool.isRunning()) {
            threadPool.startup();
        }
        threadPool.run(this);
    }

    /**
     * Skips the run-once check and does not start the pool, so the default pool must already be
     * running.
     */
    public void forceDoIt() {
        alreadyRun = true;
        ThreadPool threadPool = ThreadPool.getDefaultInstance();
        threadPool.run(this);
    }

    /**
     * Increments the error count and logs to the configured logger. A stack trace is printed only
     * when there is neither a logger nor a notify. For row errors the message includes the current
     * source row.
     */
    protected boolean logTransferException(Exception ex, boolean isTransferRow) {
        TransferResult transferResult = transferContext.getTransferResult();
        TransferNotify transferNotify = transferContext.getTransferNotify();
        transferResult.IncErrorCnt();
        AbstractLogger logger = transferContext.getTransferCfg().
                                getTransferLogger();
        String msg = null;
        if (isTransferRow) {
            msg = "[" + getTransferName() + "] transfer tabRow:" +
                transferContext.getSourceData().currData() + ";error";
        }
        else {
            msg = "[" + getTransferName() + "] transfer error";
        }
        if (logger != null) {
            logger.error(msg, ex);
        }
        else if (transferNotify == null) {
            ex.printStackTrace();
        }
        if (transferNotify != null) {
            try {
                // The notify's answer is returned: false asks transferAllData to stop.
                return transferNotify.transferException(transferContext, ex);
            }
            catch (Throwable th) {
                msg = "[" + getTransferName() +
                    "] transferNotify.transferException error:";
                if (logger != null) {
                    logger.error(msg, th);
                }
                else {
                    th.printStackTrace();
                }
            }
        }

        // Reached with no notify or when the notify itself threw; true means keep going.
        return true;
    }

    protected void doItImpl() {
        TransferResult transferResult = transferContext.getTransferResult();
        TransferNotify transferNotify = transferContext.getTransferNotify();
        try {
            transferResult.startTransfer();
            if (transferNotify != null) {
                try {
                    transferNotify.transferStart(transferContext);
                }
                catch (Exception ex) {
                    AbstractLogger logger = transferContext.getTransferCfg().
                        getTransferLogger();
                    if (logger != null) {
                        logger.error("[" + getTransferName() +
                                     "] transferNotify.transferStart error", ex);
                    }
                    else {
                        ex.printStackTrace();
                    }
                }
            }
            // If beforeTransfer or the row loop throws, endTransfer is skipped and the error goes
            // to logTransferException with its result ignored.
            transferOnTarget.beforeTransfer();
            transferAllData();
            transferOnTarget.endTransfer();
        }
        catch (Exception ex) {
            logTransferException(ex, false);
        }
        finally {
            // Runs on success and failure alike, so the end time is recorded and the notify always
            // sees the end.
            transferResult.endTransfer();
            if (transferNotify != null) {
                try {
                    transferNotify.transferEnd(transferContext);
                }
                catch (Exception ex) {
                    AbstractLogger logger = transferContext.getTransferCfg().
                        getTransferLogger();
                    if (logger != null) {
                        logger.error("[" + getTransferName() +
                                     "] transferNotify.transferEnd error", ex);
                    }
                    else {
                        ex.printStackTrace();
                    }
                }
            }
        }

    }

    public void run() {
        doItImpl();
    }

    protected String getTransferName() {
        return transferContext.getTransferCfg().getTransferName();
    }

    /**
     * Returns false only when the handler's transferARow returns false. When logTransferException
     * answers false, the loop also stops but returns true. doItImpl ignores the return value.
     */
    protected boolean transferAllData() {
        SourceData sourceData = transferContext.getSourceData();
        while (sourceData.next()) {
            try {
                boolean isTransferOk = transferOnTarget.transferARow();
                if (!isTransferOk) {
                    AbstractLogger logger = transferContext.getTransferCfg().
                        getTransferLogger();
                    if (logger != null) {
                        logger.warn("[" + getTransferName() +
                                    "] transferARow return false,so jump from transferAllData!");
                    }
                    return false;
                }
            }
            catch (Exception ex) {
                boolean process = logTransferException(ex, true);
                if (!process) {
                    AbstractLogger logger = transferContext.getTransferCfg().
                        getTransferLogger();
                    if (logger != null) {
                        logger.warn("[" + getTransferName() +
                                    "] logTransferException return false,so jump from transferAllData!");
                    }
                    return true;
                }
            }
        }
        return true;
    }


    /**
     * Has no body, so calling it does not interrupt a running transfer.
     */
    public void requestToStop() {

    }

    public TransferOnTarget getTransferOnTarget() {
        return transferOnTarget;
    }

}
