/*
 * Static helpers that look up a named query generator in ObjFactory and run it against a request.
 * They execute the resulting SQL and its parameters through a DBTableOper and render cell values
 * with any configured replacement.
 */
package com.syvalor.dboperate.query;

import com.syvalor.dboperate.RecPageInfor;
import com.syvalor.dboperate.dbtable.DBTabAndPageInfo;
import com.syvalor.dboperate.dbtable.DBTableColumn;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.dboperate.dbtable.replacedata.RDCfg;
import com.syvalor.dboperate.dbtable.replacedata.ReplaceData;
import com.syvalor.util.obj.ObjFactory;

import javax.servlet.ServletRequest;

public class QrySQLGenUtil
{
    /**
     * The key must map to a QrySQLGenerator; any other object fails the cast with
     * ClassCastException.
     */
    public static QrySQLGenerator getQrySQLGenerator(String qryName)
    {
        Object obj = ObjFactory.getInstance().getObjectByKey(qryName);
        return (QrySQLGenerator) obj;
    }

    public static QrySQLInfo getQrySQLInfo(String qryName, ServletRequest req)
    {
        QrySQLGenerator gen = getQrySQLGenerator(qryName);
        return gen.generateSQL(req);
    }

    public static DBTableObject getDBTableObject(QrySQLInfo qsi, RecPageInfor rpi)
    {
        return getDBTableObject(null, qsi, rpi);
    }

    public static DBTableObject getDBTableObject(DBTableOper tabOper, QrySQLInfo qsi, RecPageInfor rpi)
    {
        if (tabOper == null)
        {
            // Falls back to the DBTableOper registered under its simple class name.
            tabOper = (DBTableOper) ObjFactory.getInstance().getObjectByKey(DBTableOper.class.getSimpleName());
        }
        DBTabAndPageInfo obj = tabOper.getTableObjectByPreSQL(qsi.getSql().toString(), qsi.getParamList(), rpi);
        if (rpi != null)
        {
            // Copies the paging state returned by the query back into the caller's object.
            rpi.assign(obj.getRpi());
        }
        DBTableObject tabObj = obj.getTabobj();
        FieldInfo[] viewFlds = qsi.getViewFieldInfos();
        DBTableColumn tabCol = tabObj.getColInfor();
        // Column i is taken to be view field i. This holds because appendFields writes the view
        // fields first and the main id columns after them.
        for (int i = 0; i < viewFlds.length; i++)
        {

            RDCfg rdCfg = viewFlds[i].getRdCfg();
            if (rdCfg != null)
            {
                tabCol.getColumnInfo(i).setRd(rdCfg.makeIt());
            }
        }
        return tabObj;
    }

    public static String getHTMLViewString(DBTableObject tabObj, int fieldIndex)
    {
        DBTableColumn tabCol = tabObj.getColInfor();
        ReplaceData rd = tabCol.getColumnInfo(fieldIndex).getRd();
        String tmp = tabObj.getFieldValue(fieldIndex);
        if (rd != null)
        {
            tmp = rd.get(tmp);
        }
        // A null value, before or after replacement, becomes an empty string.
        return (tmp != null) ? tmp : "";
    }

}
