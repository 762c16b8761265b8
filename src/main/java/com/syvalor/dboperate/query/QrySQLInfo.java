/*
 * Carries one generated query: the SQL text buffer, the PreParam values for its ? placeholders in
 * order, and the view fields that map to the leading result columns.
 */
package com.syvalor.dboperate.query;

import com.syvalor.dboperate.PreParam;

import java.util.ArrayList;

/**
 * 保存sql相关信息
 * 
 */
public class QrySQLInfo
{
    /**
     * 查询的字段参数列表
     */
    private ArrayList<PreParam> paramList;

    /**
     * 查询语句
     */
    private StringBuffer sql;

    /**
     * 视图的字段信息
     */
    private FieldInfo[] viewFieldInfos;

    /**
     * Null until a condition adds its first parameter.
     */
    public ArrayList<PreParam> getParamList()
    {
        return paramList;
    }

    public void setParamList(ArrayList<PreParam> paramList)
    {
        this.paramList = paramList;
    }

    public StringBuffer getSql()
    {
        return sql;
    }

    public void setSql(StringBuffer sql)
    {
        this.sql = sql;
    }

    public FieldInfo[] getViewFieldInfos()
    {
        return viewFieldInfos;
    }

    public void setViewFieldInfos(FieldInfo[] viewFieldInfos)
    {
        this.viewFieldInfos = viewFieldInfos;
    }

}
