/*
 * Builds the prepared SQL statements for a database target table: insert, update by key, delete by
 * key and count by key. It also turns a source row into the value for one target field. Each
 * builder reads the table definition through the table operator from the parent class and writes
 * the SQL text. It then registers a JDBC type for every "?" placeholder in order, numbered from 1.
 * Field maps in database-function mode write their expression text straight into the SQL and get
 * no placeholder, so getTargetValue throws for that mode. One expression context is shared: "this"
 * is set once and "source" is reset for each evaluated row.
 */
package com.syvalor.dboperate.transfer.impl;

import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.dboperate.dbtable.DBTableRow;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.jdbc.ser.DBBlob;
import com.syvalor.dboperate.transfer.TransferConfig;
import com.syvalor.dboperate.transfer.TransferContext;
import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.util.DBOperUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * <p>Description: DB表传输</p>
 *
 */
public abstract class DBTransfer extends GeneralTransferOnTarget {
    /**
     * One context is reused for every row, so the "source" variable holds only the row of the most
     * recent getTargetValue call.
     */
    protected ExpContext expContext = new ExpContext();

    public DBTransfer(TransferContext transferContext) {
        super(transferContext);
        // Lets field expressions reach this transfer object under the variable name "this".
        expContext.setVarValue("this", this);
    }

    /**
     * Column list and VALUES list both follow the field map order, so position N of each refers to
     * the same map.
     */
    protected PreParamStatement newInsertPpst() {
        TransferConfig transferCfg = transferContext.getTransferCfg();
        DBTableOper tabOper = getDBTableOper();
        DBTableInfor tabInfo = tabOper.getTabInfor(
            transferCfg.getTargetDbid(), transferCfg.getTargetTableName());
        List<TransferConfig.FieldMap> fldMapList = transferCfg.getFieldMapList();
        // Capacity is only a sizing hint, 16 chars per field plus 64 for fixed text; for 5 maps
        // that is 144, and the buffer grows if the SQL is longer.
        StringBuffer sbf = new StringBuffer(fldMapList.size() * 16 + 64);
        PreParamStatement insertPpst = new PreParamStatement();
        // paramIndex counts only placeholders: with maps A (direct), B (db function), C
        // (expression) the SQL gets VALUES (?,<B text>,?) and the types go to indexes 1 and 2.
        int paramIndex = 1;
        sbf.append("INSERT INTO ").
            append(tabOper.getFullTableName(transferCfg.getTargetDbid(),
            transferCfg.
            getTargetTableName())).append("(");
        for (int i = 0; i < fldMapList.size(); i++) {
            TransferConfig.FieldMap fldMap = fldMapList.get(i);
            if (i > 0) {
                sbf.append(",");
            }
            sbf.append(fldMap.getTargetFieldName());
        }
        sbf.append(") VALUES (");

        for (int i = 0; i < fldMapList.size(); i++) {
            TransferConfig.FieldMap fldMap = fldMapList.get(i);
            if (i > 0) {
                sbf.append(",");
            }
            // map mode 3: the expression text is written into the SQL as is
            if (fldMap.getMapMode() != TransferConfig.FieldMap.MAP_DB_FN) {
                sbf.append("?");
                // The bound type comes from the target column definition, not from the source
                // field.
                int type = tabInfo.getFieldDef(fldMap.getTargetFieldName()).
                    getFieldType();
                insertPpst.setType(paramIndex++, type);
            }
            else {
                sbf.append(fldMap.getSourceFieldOrExp());
            }
        }
        sbf.append(")");
        insertPpst.setPreSql(sbf.toString());
        return insertPpst;
    }

    /**
     * Sets every mapped non-key field and matches on all key fields of the target table, with key
     * parameters numbered after all SET parameters. For maps ID, NAME, AGE with key ID it gives
     * "UPDATE t SET NAME=?,AGE=? WHERE ID=?" with types at 1, 2 and 3.
     */
    protected PreParamStatement newUpdatePpst() {
        TransferConfig transferCfg = transferContext.getTransferCfg();
        DBTableOper tabOper = getDBTableOper();
        DBTableInfor tabInfo = tabOper.getTabInfor(
            transferCfg.getTargetDbid(), transferCfg.getTargetTableName());
        List<TransferConfig.FieldMap> fldMapList = transferCfg.getFieldMapList();
        StringBuffer sbf = new StringBuffer(fldMapList.size() * 16 + 64);
        String[] keyFlds = tabInfo.getKeyFields();
        // The WHERE clause is built only from key fields, so a table without keys is rejected
        // here.
        if (keyFlds == null || keyFlds.length == 0) {
            throw new RuntimeException("table[" + transferCfg.getTargetTableName() +
                                       "] have no key fields");
        }
        PreParamStatement updPpst = new PreParamStatement();
        int paramIndex = 1;
        sbf.append("UPDATE ").
            append(tabOper.getFullTableName(transferCfg.getTargetDbid(),
            transferCfg.
            getTargetTableName())).append(" SET ");
        int updFldCnt = 0;
        for (int i = 0; i < fldMapList.size(); i++) {
            TransferConfig.FieldMap fldMap = fldMapList.get(i);
            // Key fields are left out of SET because they are bound in WHERE instead.
            if (DBOperUtil.indexOf(fldMap.getTargetFieldName(), keyFlds) != -1) {
                continue;
            }
            // Counting written items, not loop index, keeps the comma correct when the leading
            // maps were skipped as keys.
            if ( ++updFldCnt > 1) {
                sbf.append(",");
            }
            sbf.append(fldMap.getTargetFieldName()).append("=");
            if (fldMap.getMapMode() != TransferConfig.FieldMap.MAP_DB_FN) {
                sbf.append("?");
                int type = tabInfo.getFieldDef(fldMap.getTargetFieldName()).
                    getFieldType();
                updPpst.setType(paramIndex++, type);
            }
            else {
                sbf.append(fldMap.getSourceFieldOrExp());
            }
        }
        // If every mapped field is a key, or there are no maps, SET would be empty and the SQL
        // invalid.
        if (updFldCnt == 0) {
            throw new RuntimeException("have no update field");
        }

        sbf.append(" WHERE ");
        // Keys come from the table definition, not the field maps, so the caller must bind each
        // key value whether or not it is mapped.
        for (int i = 0; i < keyFlds.length; i++) {
            if (i > 0) {
                sbf.append(" AND ");
            }
            sbf.append(keyFlds[i]).append("=?");
            int type = tabInfo.getFieldDef(keyFlds[i]).getFieldType();
            updPpst.setType(paramIndex++, type);
        }
        updPpst.setPreSql(sbf.toString());
        return updPpst;
    }

    /**
     * Deletes by the full key; the field map list is used only to size the buffer.
     */
    protected PreParamStatement newDeletePpst() {
        TransferConfig transferCfg = transferContext.getTransferCfg();
        DBTableOper tabOper = getDBTableOper();
        DBTableInfor tabInfo = tabOper.getTabInfor(
            transferCfg.getTargetDbid(), transferCfg.getTargetTableName());
        List<TransferConfig.FieldMap> fldMapList = transferCfg.getFieldMapList();
        StringBuffer sbf = new StringBuffer(fldMapList.size() * 16 + 64);
        String[] keyFlds = tabInfo.getKeyFields();
        if (keyFlds == null || keyFlds.length == 0) {
            throw new RuntimeException("table[" + transferCfg.getTargetTableName() +
                                       "] have no key fields");
        }
        PreParamStatement delPpst = new PreParamStatement();
        int paramIndex = 1;
        sbf.append("DELETE FROM ").
            append(tabOper.getFullTableName(transferCfg.getTargetDbid(),
            transferCfg.
            getTargetTableName()));

        sbf.append(" WHERE ");
        for (int i = 0; i < keyFlds.length; i++) {
            if (i > 0) {
                sbf.append(" AND ");
            }
            sbf.append(keyFlds[i]).append("=?");
            int type = tabInfo.getFieldDef(keyFlds[i]).getFieldType();
            delPpst.setType(paramIndex++, type);
        }
        delPpst.setPreSql(sbf.toString());
        return delPpst;
    }

    /**
     * Produces "SELECT COUNT(*) FROM t WHERE k1=? AND k2=?", with the same parameter layout as the
     * delete statement, so the same key values bind to either.
     */
    protected PreParamStatement newCheckPpst() {
        TransferConfig transferCfg = transferContext.getTransferCfg();
        DBTableOper tabOper = getDBTableOper();
        DBTableInfor tabInfo = tabOper.getTabInfor(
            transferCfg.getTargetDbid(), transferCfg.getTargetTableName());
        List<TransferConfig.FieldMap> fldMapList = transferCfg.getFieldMapList();
        StringBuffer sbf = new StringBuffer(fldMapList.size() * 16 + 64);
        String[] keyFlds = tabInfo.getKeyFields();
        if (keyFlds == null || keyFlds.length == 0) {
            throw new RuntimeException("table[" + transferCfg.getTargetTableName() +
                                       "] have no key fields");
        }
        PreParamStatement chkPpst = new PreParamStatement();
        int paramIndex = 1;
        sbf.append("SELECT COUNT(*) FROM ").
            append(tabOper.getFullTableName(transferCfg.getTargetDbid(),
            transferCfg.
            getTargetTableName()));

        sbf.append(" WHERE ");
        for (int i = 0; i < keyFlds.length; i++) {
            if (i > 0) {
                sbf.append(" AND ");
            }
            sbf.append(keyFlds[i]).append("=?");
            int type = tabInfo.getFieldDef(keyFlds[i]).getFieldType();
            chkPpst.setType(paramIndex++, type);
        }
        chkPpst.setPreSql(sbf.toString());
        return chkPpst;
    }

    /**
     * Direct mode reads the named source field, and expression mode evaluates the map's expression
     * with the row bound as "source".
     */
    protected Object getTargetValue(DBTableRow tabRow,
                                    TransferConfig.FieldMap fldMap) {
        Object tgtValue = null;
        int mapMode = fldMap.getMapMode();
        switch (mapMode) {
            case TransferConfig.FieldMap.MAP_DIRECT:
                tgtValue = tabRow.getFieldObject(fldMap.getSourceFieldOrExp());
                if (tgtValue instanceof DBBlob) {
                    DBBlob blob = (DBBlob)tgtValue;
                    try {
                        // JDBC blob positions start at 1, so this copies the whole blob into a
                        // byte array; a SQLException is rethrown unchecked.
                        tgtValue = blob.getBytes(1L, (int)blob.length());
                    }
                    catch (SQLException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                break;
            case TransferConfig.FieldMap.MAP_EXP:
                Expression exp = fldMap.getExpression();
                expContext.setVarValue("source", tabRow);
                tgtValue = exp.getResult(expContext);
                break;
            // Database-function fields have no placeholder, so no value should ever be asked for
            // them.
            case TransferConfig.FieldMap.MAP_DB_FN:
                throw new RuntimeException("impossible path!");
        }
        // A map mode not listed in the switch falls through and yields null.
        return tgtValue;
    }

}
