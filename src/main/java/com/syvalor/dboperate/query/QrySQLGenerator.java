/*
 * Contract for building a query from a servlet request. Implementations describe the tables,
 * fields and query fields, and the append methods assemble the statement that generateSQL returns.
 */
package com.syvalor.dboperate.query;

import javax.servlet.ServletRequest;

/**
 * 生成查询sql，用于查询。
 * 
 */
public interface QrySQLGenerator
{
    /**
     * Request parameter holding the comma-separated field names to select. The constant below
     * names the request parameter for the ORDER BY string.
     */
    public final static String PARAMNAME_VIEWFLDS = "_view_fields";

    public final static String PARAMNAME_ORDERSTR = "_order_str";

    TableInfo[] getTableInfos();

    FieldInfo[] getFieldInfos();

    QryFieldInfo[] getQryFieldInfos();

    TableInfo getMainTableInfo();

    String[] getMainId();

    String getDftViewFields();

    String getViewFields(ServletRequest req);

    FieldInfo[] analyseViewFields(String viewFieldStr);

    void appenTables(QrySQLInfo qrySql);

    void appendRegularCondition(QrySQLInfo qrySql, ServletRequest req);

    void appendSpecialCondition(QrySQLInfo qrySql, ServletRequest req);

    void appendOrderCondition(QrySQLInfo qrySql, ServletRequest req);

    /**
     * 生成查询sql
     * 
     * @param req
     *            查询的参数包括排序串、视图中的列
     * 
     * @return 返回sql相关信息
     */
    QrySQLInfo generateSQL(ServletRequest req);

}
