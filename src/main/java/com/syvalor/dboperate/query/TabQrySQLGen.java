package com.syvalor.dboperate.query;

import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.DBOper;
import com.syvalor.util.obj.ObjFactory;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.ServletRequest;

/**
 * Query generator over one table, as set in objFactory.xml: its columns (read from the database
 * through ObjFactory key "DBOper") are the fields, each one queried by the request parameter of
 * the column's name, and all are shown by default.
 */
public class TabQrySQLGen extends AbstractQrySQLGen
{
    private TableInfo[] tableInfos;

    private FieldInfo[] fieldInfos;

    private QryFieldInfo[] qryFieldInfos;

    private String dftViewFields;

    public TabQrySQLGen(String tabName)
    {
        DBOper dbOper = (DBOper) ObjFactory.getInstance().getObjectByKey(DBOper.DEFAULT_KEYNAME);
        try
        {
            ResultSetMetaData meta = dbOper.executeAllQuery("SELECT * FROM " + tabName + " WHERE 1=0").getMetaData();
            int colCnt = meta.getColumnCount();
            fieldInfos = new FieldInfo[colCnt];
            qryFieldInfos = new QryFieldInfo[colCnt];
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < colCnt; i++)
            {
                String colName = meta.getColumnName(i + 1);
                int type = meta.getColumnType(i + 1);
                fieldInfos[i] = new FieldInfo(colName, colName, colName, type, null, 0, null);
                qryFieldInfos[i] = new QryFieldInfo(colName, colName, type);
                sb.append(i > 0 ? "," : "").append(colName);
            }
            dftViewFields = sb.toString();
        }
        catch (SQLException e)
        {
            throw new DBException(e);
        }
        tableInfos = new TableInfo[] { new TableInfo(tabName, null, null) };
        initInfo();
    }

    /**
     * The super constructor calls this before the fields are read, so it waits until they are.
     */
    @Override
    protected void initInfo()
    {
        if (tableInfos != null)
        {
            super.initInfo();
        }
    }

    public TableInfo[] getTableInfos()
    {
        return tableInfos;
    }

    public FieldInfo[] getFieldInfos()
    {
        return fieldInfos;
    }

    public QryFieldInfo[] getQryFieldInfos()
    {
        return qryFieldInfos;
    }

    public String[] getMainId()
    {
        return null;
    }

    public String getDftViewFields()
    {
        return dftViewFields;
    }

    public void appendSpecialCondition(QrySQLInfo qrySql, ServletRequest req)
    {
    }
}
