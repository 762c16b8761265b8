/*
 * Describes a table in the FROM clause, with its alias and how it joins the main table. The join
 * style constants are written as they stand before the table name.
 */
package com.syvalor.dboperate.query;

public class TableInfo
{
    public final static String ASSO_STYLE_LEFT = "LEFT JOIN";
    
    public final static String ASSO_STYLE_RIGHT = "RIGHT JOIN";
    
    public final static String ASSO_STYLE_INNER = "INNER JOIN";

    /**
     * 表英文名称
     */
    private String tabName;

    /**
     * 表英文简写
     */
    private String tabAlias;
    
    /**
     * Text written before the table name, such as one of the constants above; it is not written
     * for the main table.
     */
    private String associatedStyle;
    
    /**
     * Condition written after ON. A null or empty value marks the main table, and initInfo takes
     * the first such table.
     */
    private String associatedStr;

    /**
     * Defaults the join to INNER JOIN.
     */
    public TableInfo(String tabName, String tabAlias, String associatedStr)
    {
        this(tabName,tabAlias,ASSO_STYLE_INNER,associatedStr);
    }

    public TableInfo(String tabName, String tabAlias, String associatedStyle,
            String associatedStr)
    {
        this.tabName = tabName;
        this.tabAlias = tabAlias;
        this.associatedStr = associatedStr;
        this.associatedStyle = associatedStyle;
    }

    public String getAssociatedStr()
    {
        return associatedStr;
    }

    public void setAssociatedStr(String associatedStr)
    {
        this.associatedStr = associatedStr;
    }

    public String getTabAlias()
    {
        return tabAlias;
    }

    public void setTabAlias(String tabAlias)
    {
        this.tabAlias = tabAlias;
    }

    public String getTabName()
    {
        return tabName;
    }

    public void setTabName(String tabName)
    {
        this.tabName = tabName;
    }

    public String getAssociatedStyle()
    {
        return associatedStyle;
    }

    public void setAssociatedStyle(String associatedStyle)
    {
        this.associatedStyle = associatedStyle;
    }

}
