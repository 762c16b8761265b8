package com.syvalor.dboperate.query;

/**
 * A query condition: the request parameter "paramterName" (with "paramterName_oper" for its
 * operator) is compared with the field fieldName, its value bound as java.sql.Types type.
 */
public class QryFieldInfo
{
    /**
     * 请求参数名
     */
    private String paramterName;

    /**
     * 字段名（可带表别名，如 a.user_name）
     */
    private String fieldName;

    /**
     * 值类型，为 Types （java.sql.Types）
     */
    private int type;

    public QryFieldInfo(String paramterName, String fieldName, int type)
    {
        this.paramterName = paramterName;
        this.fieldName = fieldName;
        this.type = type;
    }

    public String getParamterName()
    {
        return paramterName;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public int getType()
    {
        return type;
    }
}
