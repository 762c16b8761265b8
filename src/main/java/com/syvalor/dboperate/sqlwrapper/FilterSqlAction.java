package com.syvalor.dboperate.sqlwrapper;

/**
 * filter {@link java.sql.Statement#execute}, {@link java.sql.Statement#executeQuery}, {@link java.sql.Statement#executeUpdate} action.
 *
 */
public interface FilterSqlAction {

    /**
     * before exec {@link java.sql.Statement#execute}, {@link java.sql.Statement#executeQuery}, {@link java.sql.Statement#executeUpdate}.
     *
     * @param sql sql without params
     * @return filtered sql
     */
    String onFilter(String sql);

}
