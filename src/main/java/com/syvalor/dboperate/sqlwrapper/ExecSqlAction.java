package com.syvalor.dboperate.sqlwrapper;

import java.sql.Statement;

/**
 * exec {@link Statement#execute}, {@link Statement#executeQuery}, {@link Statement#executeUpdate} action.
 *
 */

public interface ExecSqlAction {

    /**
     * before exec {@link Statement#execute}, {@link Statement#executeQuery}, {@link Statement#executeUpdate}.
     *
     * @param statement statement
     * @param sql sql without params
     * @param paramArr params
     * @return <code>true</code> if continue, <code>false</code> for break
     */
    boolean beforeExecSql(Statement statement, String sql, Object[] paramArr);

    /**
     * after exec {@link Statement#execute}, {@link Statement#executeQuery}, {@link Statement#executeUpdate}.
     *
     * @param statement statement
     * @param sql sql without params
     * @param cost cost
     * @param paramArr params
     */
    void afterExecSql(Statement statement, String sql, long cost, Object[] paramArr);

    /**
     * when exec {@link Statement#execute}, {@link Statement#executeQuery}, {@link Statement#executeUpdate} encounters exceptions.
     *
     * @param statement statement
     * @param sql sql without params
     * @param paramArr params
     * @param e exception
     * @return <code>true</code> if continue, <code>false</code> for break
     */
    boolean onException(Statement statement, String sql, Object[] paramArr, Throwable e);

}
