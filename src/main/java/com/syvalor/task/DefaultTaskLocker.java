/*
 * Keeps one row per task name in the T_SYS_HTCZYWSDB table of the default schema, so that
 * processes sharing the database run a given task one at a time. lockTask opens a connection and
 * takes an exclusive table lock inside a transaction, then reads the row and decides whether this
 * process may run the task. If so, it writes SFSD='1' with the fire time and this host's IP, and
 * commits. unlockTask writes SFSD='0' and stamps TRIGGERSJ with the current time; triggerTask only
 * stamps TRIGGERSJ. Each public method gets its own connection from getGetConnection and closes it
 * before returning, and the logger must be set before lockTask reaches one of its warning paths.
 */
package com.syvalor.task;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import javax.sql.RowSet;

/**
 * 缺省的任务锁定器，通过数据库表记录任务的锁定状态
 */
public class DefaultTaskLocker implements TaskLocker {

    /**
     * Injected through setLogger; lockTaskImpl calls it directly on every path that refuses the
     * task or takes over a stale lock.
     */
    private AbstractLogger logger;

    /**
     * 实际任务锁住
     *
     * @param connCfg
     * @param conn
     * @param taskInfo
     * @return
     * @throws java.sql.SQLException
     */
    private boolean lockTaskImpl(ConnectionCfg connCfg, Connection conn, AbstractTask taskInfo) throws SQLException {
        // Starts true, so a missing row, an unlocked row with no interval to wait out, or a stale
        // lock all let this caller run.
        boolean canDo = true;

        // Auto-commit is turned off so the LOCK TABLE below holds until commit or rollback, which
        // keeps the read, the check and the write atomic against other servers.
        conn.setAutoCommit(false);
        try {
            // The IP is stored in OPEROBJ so that the warnings can show which host holds or last
            // took the lock.
            String ip = CommonUtil.getIpAddress();
            String dftSchema = connCfg.getDftSchema();
            String lockSql = new StringBuilder("LOCK TABLE ").append(dftSchema)
                    .append(".T_SYS_HTCZYWSDB IN EXCLUSIVE MODE").toString();
            PreParamStatement lockPpst = new PreParamStatement(lockSql);
            // The exclusive lock makes a second server block here until this transaction ends, so
            // two servers cannot both see SFSD='0' and both claim the task.
            DBOperImpl.executePreSQL(conn, lockPpst, connCfg);
            // Column order matters for the reads below: 1 is the lock flag SFSD, 2 is OPEROBJ, 3
            // is STARTSJ and 4 is TRIGGERSJ.
            String sql = new StringBuilder("SELECT SFSD,OPEROBJ,STARTSJ,TRIGGERSJ FROM ")
                    .append(dftSchema).append(".T_SYS_HTCZYWSDB WHERE YWLB=?").toString();
            PreParamStatement ppst = new PreParamStatement(sql, 1);
            ppst.setTypeAndData(1, Types.VARCHAR, taskInfo.getTaskName());

            RowSet rs = DBOperImpl.executeAllPreQuery(conn, ppst, connCfg);
            if (rs.next()) {
                if (rs.getString(1).equals("0")) { //表示该任务现在没被设定正在操作
                    //获取间隔时间
                    int interval = taskInfo.getIntervalTime();
                    // A negative interval skips the spacing check. Zero compares the last trigger
                    // time directly with this fire time.
                    if (interval >= 0) {
                        // A null TRIGGERSJ means no trigger time was recorded yet, so nothing is
                        // waited out.
                        Timestamp ts = rs.getTimestamp(4);
                        if (ts != null) {
                            Calendar cal = taskInfo.getLastFireTime();
                            Calendar lastcal = Calendar.getInstance();
                            lastcal.setTime(ts);
                            // The interval is in milliseconds. For example, with TRIGGERSJ at
                            // 10:00:00.000 and an interval of 5000, lastcal becomes 10:00:05.000.
                            // A fire at 10:00:03 is refused, and so is one at exactly 10:00:05
                            // because before() is strict; a fire at 10:00:06 proceeds.
                            if (interval > 0) {
                                lastcal.add(Calendar.MILLISECOND, interval);
                            }
                            //判断当前时间是否已经过了上次触发时间和间隔时间
                            if (!lastcal.before(cal)) {
                                String msg = new StringBuilder("this task:").append(taskInfo.getTaskName())
                                        .append(" @ ").append(rs.getString(2)).append(" at ").append(rs.getString(4))
                                        .append(" trigger，not reach interval:").append(interval).append("ms").toString();
                                logger.warn(msg);
                                //还没达到间隔时间
                                canDo = false;
                            }
                        }
                    }
                } else { //表示该任务现在被设定正在操作
                    // The row is locked by someone. Elapsed time is this fire time minus
                    // TRIGGERSJ, in milliseconds.
                    Timestamp ts = rs.getTimestamp(4);
                    Calendar lastcal = Calendar.getInstance();
                    lastcal.setTime(ts);
                    Calendar cal = taskInfo.getLastFireTime();
                    int deadTime = taskInfo.getCheckDeadTime();
                    // A positive deadTime lets a stuck lock be taken over. For example, TRIGGERSJ
                    // at 10:00, a fire at 10:30 and a deadTime of 1800000 give exactly 1800000, so
                    // canDo stays true. A deadTime of zero or less never takes over.
                    if (deadTime > 0 && (cal.getTime().getTime() - lastcal.getTime().getTime()) >= deadTime) {
                        String msg = new StringBuilder("this task:").append(taskInfo.getTaskName())
                                .append(" @ ").append(rs.getString(2)).append(" at ").append(rs.getString(4))
                                .append(" lock too long,this maybe error,redo it").toString();
                        //锁住的时间超出设定的检查时间
                        logger.warn(msg);
                    } else {
                        String msg = new StringBuilder("this task:").append(taskInfo.getTaskName())
                                .append(" @ ").append(rs.getString(2)).append(" at ").append(rs.getString(4))
                                .append(" trigger").toString();
                        //没超出设定的检查时间，直接跳过执行此次操作
                        logger.warn(msg);
                        canDo = false;
                    }
                }

                // Both STARTSJ and TRIGGERSJ get the task's last fire time rather than the wall
                // clock. The next interval check is measured from TRIGGERSJ, which unlockTask
                // later overwrites.
                if (canDo) {
                    //置任务为执行中
                    sql = new StringBuilder("UPDATE ").append(dftSchema)
                            .append(".T_SYS_HTCZYWSDB SET SFSD='1',STARTSJ=?,TRIGGERSJ=?,OPEROBJ=? WHERE YWLB=?").toString();
                    ppst = new PreParamStatement(sql, 4);
                    Timestamp ts = new Timestamp(taskInfo.getLastFireTime().getTimeInMillis());
                    ppst.setTypeAndData(1, Types.TIMESTAMP, ts);
                    ppst.setTypeAndData(2, Types.TIMESTAMP, ts);
                    ppst.setTypeAndData(3, Types.VARCHAR, ip);
                    ppst.setTypeAndData(4, Types.VARCHAR, taskInfo.getTaskName());
                    DBOperImpl.executePreSQL(conn, ppst, connCfg);
                }
            } else { //不存在
                //记录该任务并置为执行中
                sql = new StringBuilder("INSERT INTO ").append(dftSchema)
                        .append(".T_SYS_HTCZYWSDB (YWLB,SFSD,STARTSJ,TRIGGERSJ,OPEROBJ)VALUES(?,'1',?,?,?)").toString();
                ppst = new PreParamStatement(sql, 4);
                Timestamp ts = new Timestamp(taskInfo.getLastFireTime().getTimeInMillis());
                ppst.setTypeAndData(1, Types.VARCHAR, taskInfo.getTaskName());
                ppst.setTypeAndData(2, Types.TIMESTAMP, ts);
                ppst.setTypeAndData(3, Types.TIMESTAMP, ts);
                ppst.setTypeAndData(4, Types.VARCHAR, ip);
                DBOperImpl.executePreSQL(conn, ppst, connCfg);
            }
            // The commit also runs when canDo is false, so the table lock is released even though
            // nothing was written.
            conn.commit();

            return canDo;
        } catch (Exception e) {
            // Rolling back releases the table lock and discards a half-done update or insert.
            // SQLExceptions propagate unchanged and anything else is wrapped.
            conn.rollback();
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            // Auto-commit is restored before the caller closes or returns the connection, so the
            // connection goes back in its usual mode.
            conn.setAutoCommit(true);
        }
    }

    /**
     * 锁住当前的任务
     *
     * @param task
     * @return
     */
    @Override
    public boolean lockTask(AbstractTask task) {
        // A null task is rejected before any connection is taken.
        if (task != null) {
            GetConnection getCon = getGetConnection();
            ConnectionCfg connCfg = getCon.getConnectionCfg(null);
            Connection conn = getCon.getConnection();
            try {
                return lockTaskImpl(connCfg, conn, task);
            } catch (SQLException e) {
                // Checked SQL failures, including those already rolled back in lockTaskImpl,
                // surface to the work thread as unchecked exceptions.
                throw new RuntimeException(e);
            } finally {
                // The connection is closed whether the lock was granted, refused or failed.
                getCon.closeConnection(conn, connCfg);
            }
        } else {
            throw new IllegalArgumentException("task is null");
        }
    }

    /**
     * The connection source is looked up through ObjFactory under the key "GetConnectionImpl" on
     * every call; subclasses can override this hook to supply another source.
     */
    protected GetConnection getGetConnection() {
        return (GetConnection) ObjFactory.getInstance().getObjectByKey("GetConnectionImpl");
    }

    @Override
    public void triggerTask(AbstractTask task) {
        if (task != null) {
            GetConnection getCon = getGetConnection();
            // Only TRIGGERSJ changes, to the current wall-clock time; SFSD is left as it is. No
            // row is created when the task has none, so the update then changes nothing.
            String sql = new StringBuilder("UPDATE ").append(getCon.getDftSchema())
                    .append(".T_SYS_HTCZYWSDB SET TRIGGERSJ=? WHERE YWLB=?").toString();
            PreParamStatement ppst = new PreParamStatement(sql);
            ppst.setTypeAndData(1, Types.TIMESTAMP, new Timestamp(System.currentTimeMillis()));
            ppst.setTypeAndData(2, Types.VARCHAR, task.getTaskName());
            ConnectionCfg connCfg = getCon.getConnectionCfg(null);
            Connection conn = getCon.getConnection();
            try {
                //数据库中更新该任务的触发时间
                DBOperImpl.executePreSQL(conn, ppst, connCfg);
            } finally {
                getCon.closeConnection(conn, connCfg);
            }
        } else {
            throw new IllegalArgumentException("task is null");
        }
    }

    @Override
    public void unlockTask(AbstractTask task) {
        if (task != null) {
            GetConnection getCon = getGetConnection();
            ConnectionCfg connCfg = getCon.getConnectionCfg(null);

            // Clearing SFSD and setting TRIGGERSJ to the time of unlocking means lockTaskImpl's
            // interval is counted from when the last run finished.
            String sql = new StringBuilder("UPDATE ").append(connCfg.getDftSchema())
                    .append(".T_SYS_HTCZYWSDB SET SFSD='0',TRIGGERSJ=? WHERE YWLB=?").toString();
            PreParamStatement ppst = new PreParamStatement(sql);
            ppst.setTypeAndData(1, Types.TIMESTAMP, new Timestamp(System.currentTimeMillis()));
            ppst.setTypeAndData(2, Types.VARCHAR, task.getTaskName());
            Connection conn = getCon.getConnection();
            try {
                //数据库中设置该任务状态为未锁定
                DBOperImpl.executePreSQL(conn, ppst, connCfg);
            } finally {
                // The connection is closed even if the update throws, so a failed unlock does not
                // leak it.
                getCon.closeConnection(conn, connCfg);
            }
        } else {
            throw new IllegalArgumentException("task is null");
        }
    }

    /**
     * @return the logger
     */
    public AbstractLogger getLogger() {
        return logger;
    }

    /**
     * @param logger the logger to set
     */
    public void setLogger(AbstractLogger logger) {
        this.logger = logger;
    }
}
