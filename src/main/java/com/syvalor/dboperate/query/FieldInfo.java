/*
 * Holds one column's metadata: its SQL name, display name, result alias, optional
 * value-replacement config, java.sql.Types code, format string and display width.
 * AbstractQrySQLGen reads the name and alias to build the select list, and it fills in a missing
 * alias during setup. QrySQLGenUtil turns the replacement config into a replacer for each column.
 * Each overloaded constructor sets a different subset of fields, and the fields it skips keep
 * their default of null or 0.
 */
package com.syvalor.dboperate.query;

import com.syvalor.dboperate.dbtable.replacedata.RDCfg;

/**
 * 字段
 */
public class FieldInfo
{
    /**
     * 字段名
     */
    private String fieldName;
    /**
     * 字段中文名
     */
    private String fieldZhName;

    /**
     * 字段别名（通常为 fieldName 的后半部分）
     */
    private String fieldAlias;

    /**
     * 字段值替换所用类
     */
    private RDCfg rdCfg;

    /**
     * 值类型，为 Types （java.sql.Types）
     */
    private int type;

    /**
     * 格式化字段所用字符串
     */
    private String formatStr;

    /**
     * 字段显示的宽度
     */
    private int width;

    /**
     * The only constructor that sets type; every other overload leaves it at 0.
     */
    public FieldInfo(String fieldName
            , String fieldZhName
            , String fieldAlias
            , int type
            , String formatStr
            , int width
            , RDCfg rdCfg)
    {
        this.fieldName = fieldName;
        this.fieldZhName = fieldZhName;
        this.fieldAlias = fieldAlias;
        this.type = type;
        this.formatStr = formatStr;
        this.width = width;
        this.rdCfg = rdCfg;
    }

    /**
     * Leaves type and width at 0 and rdCfg null.
     */
    public FieldInfo(String fieldName
            , String fieldZhName
            , String fieldAlias
            , String formatStr)
    {
        this.fieldName = fieldName;
        this.fieldZhName = fieldZhName;
        this.fieldAlias = fieldAlias;
        this.formatStr = formatStr;
    }

    /**
     * Differs from the four-String overload by the int width placed before formatStr. Leaves type
     * at 0 and rdCfg null.
     */
    public FieldInfo(String fieldName
            , String fieldZhName
            , String fieldAlias
            , int width
            , String formatStr)
    {
        this.fieldName = fieldName;
        this.fieldZhName = fieldZhName;
        this.fieldAlias = fieldAlias;
        this.width = width;
        this.formatStr = formatStr;
    }

    /**
     * Leaves type at 0 and formatStr null.
     */
    public FieldInfo(String fieldName
            , String fieldZhName
            , String fieldAlias
            , int width
            , RDCfg rdCfg)
    {
        this.fieldName = fieldName;
        this.fieldZhName = fieldZhName;
        this.fieldAlias = fieldAlias;
        this.width = width;
        this.rdCfg = rdCfg;
    }

    /**
     * The alias stays null here and in the overloads below until AbstractQrySQLGen.initInfo
     * derives it from the field name.
     */
    public FieldInfo(String fieldName, String fieldZhName, int width)
    {
        this.fieldName = fieldName;
        this.fieldZhName = fieldZhName;
        this.width = width;
    }

    public FieldInfo(String fieldName, String fieldZhName)
    {
        this.fieldName = fieldName;
        this.fieldZhName = fieldZhName;
    }

    public FieldInfo(String fieldName, String fieldZhName, int width, RDCfg rdCfg)
    {
        this.fieldName = fieldName;
        this.fieldZhName = fieldZhName;
        this.width = width;
        this.rdCfg = rdCfg;
    }

    public FieldInfo(String fieldName, String fieldZhName, RDCfg rdCfg)
    {
        this.fieldName = fieldName;
        this.fieldZhName = fieldZhName;
        this.rdCfg = rdCfg;
    }

    public String getFieldAlias()
    {
        return fieldAlias;
    }

    /**
     * initInfo calls this when the alias is empty. The alias becomes the AS name in the generated
     * select list.
     */
    public void setFieldAlias(String fieldAlias)
    {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public String getFieldZhName()
    {
        return fieldZhName;
    }

    public void setFieldZhName(String fieldZhName)
    {
        this.fieldZhName = fieldZhName;
    }

    public String getFormatStr()
    {
        return formatStr;
    }

    public void setFormatStr(String formatStr)
    {
        this.formatStr = formatStr;
    }

    /**
     * When non-null, QrySQLGenUtil calls makeIt on it to attach a value replacer to the matching
     * result column.
     */
    public RDCfg getRdCfg()
    {
        return rdCfg;
    }

    public void setRdCfg(RDCfg rdCfg)
    {
        this.rdCfg = rdCfg;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

}
