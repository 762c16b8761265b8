/*
 * Builds a parameterized SELECT from servlet request parameters, using table, field and
 * query-field metadata that subclasses supply. generateSQL runs the steps in a fixed order, and
 * each step appends to the one StringBuffer held in a QrySQLInfo: select list, FROM with joins, a
 * WHERE 1=1 base, regular and special conditions, then an optional ORDER BY. Request condition
 * values never enter the SQL text; each becomes a ? placeholder, with a PreParam added in
 * placeholder order.
 */
package com.syvalor.dboperate.query;

import com.syvalor.dboperate.PreParam;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import javax.servlet.ServletRequest;

public abstract class AbstractQrySQLGen implements QrySQLGenerator
{
    protected TableInfo mainTabInfo;

    /**
     * Operators that appendRegularCondition accepts from the request. Any other operator throws,
     * except IS NULL and IS NOT NULL, which are handled before this check.
     */
    private static final List<String> COMPARE_OPERS = Arrays.asList(
            "=", "<>", "!=", "<", "<=", ">", ">=", "LIKE", "NOT LIKE", "IN", "NOT IN");

    /**
     * initInfo runs before any subclass constructor body, so getTableInfos and getFieldInfos are
     * already called at that point.
     */
    protected AbstractQrySQLGen()
    {
        initInfo();
    }

    public TableInfo getMainTableInfo()
    {
        return mainTabInfo;
    }

    protected final boolean isAvailable(String str)
    {
        return (str != null && !"".equals(str));
    }

    /**
     * Writes the main table, then one join clause per other table, in getTableInfos order. For
     * main t_user alias u and a table t_dept alias d with LEFT JOIN and u.dept_id=d.id, the result
     * is "t_user AS u LEFT JOIN t_dept AS d ON u.dept_id=d.id ". Tables are compared with the main
     * table by name, so another entry with the same name is skipped.
     */
    public void appenTables(QrySQLInfo qrySql)
    {
        StringBuffer sbf = qrySql.getSql();
        sbf.append(mainTabInfo.getTabName());
        if (this.isAvailable(mainTabInfo.getTabAlias()))
        {
            sbf.append(" AS ").append(mainTabInfo.getTabAlias()).append(' ');
        }
        else
        {
            sbf.append(' ');
        }
        TableInfo[] tabs = getTableInfos();

        for (int i = 0; i < tabs.length; i++)
        {
            if (!tabs[i].getTabName().equals(mainTabInfo.getTabName()))
            {
                sbf.append(tabs[i].getAssociatedStyle()).append(' ').append(tabs[i].getTabName());
                if (this.isAvailable(tabs[i].getTabAlias()))
                {
                    sbf.append(" AS ").append(tabs[i].getTabAlias());
                }
                sbf.append(" ON ").append(tabs[i].getAssociatedStr()).append(" ");
            }
        }

    }

    public void appendOrderCondition(QrySQLInfo qrySql, ServletRequest req)
    {
        StringBuffer sbf = qrySql.getSql();
        String orderStr = req.getParameter(QrySQLGenerator.PARAMNAME_ORDERSTR);
        // An order string that fails validation is dropped silently, which leaves the query
        // unsorted rather than failing.
        if (this.isAvailable(orderStr) && isValidOrderStr(orderStr))
        {
            sbf.append(" \nORDER BY ").append(orderStr);
        }
    }

    /**
     * Accepts comma-separated items, each a column plus an optional ASC or DESC in any case, e.g.
     * "name desc, u.id". Each column must exactly match a field name, a field alias or a main id
     * entry. A third word or an unknown column rejects the whole string.
     */
    private boolean isValidOrderStr(String orderStr)
    {
        String[] items = orderStr.split(",");
        for (int i = 0; i < items.length; i++)
        {
            String[] parts = items[i].trim().split("\\s+");
            if (parts.length == 0 || parts.length > 2 || !isOrderField(parts[0]))
            {
                return false;
            }
            if (parts.length == 2 && !"ASC".equalsIgnoreCase(parts[1])
                    && !"DESC".equalsIgnoreCase(parts[1]))
            {
                return false;
            }
        }
        return true;
    }

    private boolean isOrderField(String name)
    {
        FieldInfo[] flds = getFieldInfos();
        for (int i = 0; i < flds.length; i++)
        {
            if (name.equals(flds[i].getFieldName()) || name.equals(flds[i].getFieldAlias()))
            {
                return true;
            }
        }
        String[] ids = getMainId();
        if (ids != null)
        {
            for (int i = 0; i < ids.length; i++)
            {
                if (name.equals(ids[i]))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Strips one surrounding pair of single quotes, so 'abc' becomes abc. A lone quote, or text
     * quoted on one side only, is returned unchanged.
     */
    private static String unquote(String value)
    {
        if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
        {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Creates the list only when a condition first needs it, sized to the number of query fields.
     * An existing list is kept, so earlier parameters stay in order.
     */
    protected void checkQrySQLParamList(QrySQLInfo qrySql)
    {
        if (qrySql.getParamList() == null)
        {
            qrySql.setParamList(new ArrayList<PreParam>(this.getQryFieldInfos().length));
        }
    }

    /**
     * For each query field, the request may carry a value under the field's parameter name and an
     * operator under that name plus _oper. Every clause starts with AND, which relies on the WHERE
     * 1=1 base that generateSQL writes.
     */
    public void appendRegularCondition(QrySQLInfo qrySql, ServletRequest req)
    {
        StringBuffer sbf = qrySql.getSql();
        QryFieldInfo[] qryFldInfos = getQryFieldInfos();
        for (int i = 0; i < qryFldInfos.length; i++)
        {
            QryFieldInfo qryFldTmp = qryFldInfos[i];
            String oper = req.getParameter(qryFldTmp.getParamterName() + "_oper");
            // These operators take no value, so the clause is added even when the value is empty,
            // and no PreParam is added.
            if ("IS NULL".equals(oper) || "IS NOT NULL".equals(oper))
            {
                sbf.append("AND ").append(qryFldTmp.getFieldName()).append(" ").append(oper).append(' ');
            }
            else
            {
                String val = req.getParameter(qryFldTmp.getParamterName());
                if (this.isAvailable(val))
                {
                    // Without an operator, VARCHAR and LONGVARCHAR fields default to LIKE and all
                    // other types to equality.
                    if (!isAvailable(oper))
                    {
                        if (qryFldTmp.getType() == Types.VARCHAR
                                || qryFldTmp.getType() == Types.LONGVARCHAR)
                        {
                            oper = "LIKE";
                        }
                        else
                        {
                            oper = "=";
                        }
                    }
                    if (!COMPARE_OPERS.contains(oper))
                    {
                        throw new IllegalArgumentException("unsupported operator:" + oper);
                    }
                    if ("IN".equals(oper) || "NOT IN".equals(oper))
                    {
                        sbf.append("AND ").append(qryFldTmp.getFieldName()).append(" ").append(oper);
                        sbf.append(" (");
                        this.checkQrySQLParamList(qrySql);
                        // A value of 'a', b yields IN (?,?) with parameters a and b: items are
                        // split on commas, then trimmed and unquoted.
                        String[] vals = val.split(",");
                        for (int j = 0; j < vals.length; j++)
                        {
                            if (j > 0)
                            {
                                sbf.append(',');
                            }
                            sbf.append('?');
                            qrySql.getParamList().add(new PreParam(unquote(vals[j].trim()), qryFldTmp.getType()));
                        }
                        sbf.append(") ");
                    }
                    else
                    {
                        sbf.append("AND ").append(qryFldTmp.getFieldName()).append(" ").append(oper).append(" ? ");
                        this.checkQrySQLParamList(qrySql);
                        // Only LIKE wraps the value in % for a contains-match. NOT LIKE and the
                        // other operators bind the value as sent.
                        if ("LIKE".equals(oper))
                        {
                            val = '%' + val + '%';
                        }
                        qrySql.getParamList().add(new PreParam(val, qryFldTmp.getType()));
                    }
                }
            }
        }
    }

    /**
     * The steps must run in this order because each one appends to the same buffer, and the
     * parameters must follow the placeholder order. The view fields are stored first because
     * appendFields reads them from qrySql. appendSpecialCondition has no body in this class, so
     * subclasses provide it.
     */
    public QrySQLInfo generateSQL(ServletRequest req)
    {
        StringBuffer sbf = new StringBuffer(100);
        QrySQLInfo qrySql = new QrySQLInfo();
        qrySql.setSql(sbf);
        sbf.append("SELECT ");
        FieldInfo[] viewFieldInfos = analyseViewFields(getViewFields(req));
        qrySql.setViewFieldInfos(viewFieldInfos);
        this.appendFields(qrySql);
        sbf.append("\nFROM ");
        this.appenTables(qrySql);
        sbf.append("\nWHERE 1=1 ");
        this.appendRegularCondition(qrySql, req);
        this.appendSpecialCondition(qrySql, req);
        this.appendOrderCondition(qrySql, req);

        return qrySql;
    }

    /**
     * Takes the first table with an empty associated string as the main table, and throws if no
     * table has one. A field without an alias gets the part of its name after the first dot, so
     * u.user_name becomes user_name and id stays id. The alias is set on the objects that
     * getFieldInfos returns.
     */
    protected void initInfo()
    {
        TableInfo[] tabs = getTableInfos();
        for (int i = 0; i < tabs.length; i++)
        {
            if (!this.isAvailable(tabs[i].getAssociatedStr()))
            {
                mainTabInfo = tabs[i];
                break;
            }
        }

        if (mainTabInfo == null)
        {
            throw new IllegalArgumentException("not found main table (AssociatedStr is null)");
        }

        FieldInfo[] flds = getFieldInfos();
        for (int i = 0; i < flds.length; i++)
        {
            if (!isAvailable(flds[i].getFieldAlias()))
            {
                int index = flds[i].getFieldName().indexOf('.');
                if (index != -1)
                {
                    flds[i].setFieldAlias(flds[i].getFieldName().substring(
                            index + 1));
                }
                else
                {
                    flds[i].setFieldAlias(flds[i].getFieldName());
                }
            }
        }
    }

    public String getViewFields(ServletRequest req)
    {
        String viewFlds = req.getParameter(QrySQLGenerator.PARAMNAME_VIEWFLDS);
        if (isAvailable(viewFlds))
        {
            return viewFlds;
        }
        else
        {
            return this.getDftViewFields();
        }
    }

    /**
     * Matches the full field name exactly, not the alias, and throws NoSuchElementException when
     * nothing matches.
     */
    protected FieldInfo findFieldInfo(String fieldName)
    {
        FieldInfo[] flds = getFieldInfos();
        for (int i = 0; i < flds.length; i++)
        {
            if (flds[i].getFieldName().equals(fieldName))
            {
                return flds[i];
            }
        }
        throw new NoSuchElementException("not found field:" + fieldName);
    }

    /**
     * Splits on commas without trimming, so "u.name,u.age" resolves but "u.name, u.age" fails on
     * the leading space. The result keeps the requested order, which fixes the positions of the
     * result columns.
     */
    public FieldInfo[] analyseViewFields(String viewFieldStr)
    {
        String[] viewFields = viewFieldStr.split(",");
        FieldInfo[] fieldInfos = new FieldInfo[viewFields.length];
        for (int i = 0; i < viewFields.length; i++)
        {
            String strTmp = viewFields[i];
            FieldInfo fieldInfo = findFieldInfo(strTmp);
            fieldInfos[i] = fieldInfo;
        }
        return fieldInfos;

    }

    /**
     * Writes each view field as name AS alias followed by a comma, then either overwrites the last
     * comma with a space or appends the main id. With view field u.name (alias name) and main id
     * {u.id, id}, the list reads "u.name AS name,u.id AS id ".
     */
    protected void appendFields(QrySQLInfo qrySql)
    {
        StringBuffer sbf = qrySql.getSql();
        // _view_fields
        FieldInfo[] fieldInfos = qrySql.getViewFieldInfos();
        for (int i = 0; i < fieldInfos.length; i++)
        {
            FieldInfo fieldInfo = fieldInfos[i];
            sbf.append(fieldInfo.getFieldName()).append(" AS ").append(
                    fieldInfo.getFieldAlias());
            sbf.append(",");
        }
        // default field
        String[] strs = getMainId();
        int len = strs == null ? 0 : strs.length;
        if (len == 0)
        {
            sbf.setCharAt(sbf.length() - 1, ' ');
        }
        else
        {
            if (len > 0)
            {
                sbf.append(strs[0]).append(' ');
            }
            if (len > 1)
            {
                sbf.append("AS ").append(strs[1]).append(' ');
            }
        }

    }

}
