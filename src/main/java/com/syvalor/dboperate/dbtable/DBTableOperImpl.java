/*
 * Turns table-backed row objects into SQL and back. Writes build INSERT, UPDATE and DELETE text
 * from the fields each row actually carries and bind values through prepared statements. Reads
 * build SELECT text from a DBTableQueryInfor and decorate the result with table metadata. A write
 * passes from public executeTabObject (transaction, connection) to the private one, which runs
 * checkField to validate rows, generate keys and resolve insert-or-update, then executes row by
 * row. Builders and binders both classify columns with calcFieldSqlType, keeping placeholders and
 * bound values in step; a static reserved-word map per database product drives identifier quoting.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.ExeSqlResult;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.PreParam;
import com.syvalor.dboperate.PreParamStat;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.RecPageInfor;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.define.GetDBTableInfor;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.dboperate.dbtable.keygenerator.IdentifierGeneratorFactory;
import com.syvalor.dboperate.dbtable.replacedata.RDCfg;
import com.syvalor.dboperate.map.ResultSetExtractor;
import com.syvalor.dboperate.transaction.DBOperTransaction;
import com.syvalor.util.DBOperUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * DBTableOper的实现
 */
public class DBTableOperImpl implements DBTableOper {

    /**
     * Source of table metadata, full table names and RDCfg lookups; both constructors also take
     * the connection supplier from it, so every metadata and connection call depends on this one
     * object.
     */
    private GetDBTableInfor getTabInfor;
    /**
     * Supplies connections, ConnectionCfg objects and the default DBID; always the GetConnection
     * held by getTabInfor, set once in the constructor.
     */
    protected GetConnection getConn = null;

    // sqlKey hashMap key is DBProduct,value is this DBProduct sqlKey ArrayList
    private static HashMap<String, List<String>> sqlKeyMap = new HashMap<String, List<String>>();
    /**
     * When set, attached to each DBTableObject returned by getTableObject(Connection,
     * DBTableQueryInfor, ConnectionCfg) and by the DBID-based getTableObjectByPreSQL, so filtered
     * behaviour follows the object to its callers.
     */
    private DBTabObjFilter objFilter;// 如果定义了filter,必须将objFilter进行传播

    /**
     * calcFieldSqlType returns one of these three: SKIP leaves a column out of the statement,
     * PARAM writes a "?" and binds the value, SQL writes the DBSpecial value's toString() into the
     * statement text.
     */
    static final int FLDSQL_TYPE_SKIP = 0;// 不处理字段
    static final int FLDSQL_TYPE_PARAM = 1;// 作PreparedStatement参数处理
    static final int FLDSQL_TYPE_SQL = 2;//直接处理为sql文本
    
    /**
     * Looks the metadata source up in ObjFactory under "GetDBTableInfor"; the cast fails with
     * ClassCastException if something of another type is registered under that key.
     */
    protected DBTableOperImpl() {
    	getTabInfor =(GetDBTableInfor)ObjFactory.getInstance().getObjectByKey("GetDBTableInfor");
    	getConn = getTabInfor.getGetConnection();
    	
        // sqlKeyMap is static, so every construction reloads the reserved-word lists for all
        // instances, not just this one.
        initSqlKeyList();
    }

    
    /**
     * Takes the metadata source directly instead of from ObjFactory; the connection supplier still
     * comes from it.
     */
    public DBTableOperImpl(GetDBTableInfor getTabInfor) {
        this.getTabInfor = getTabInfor;
        this.getConn = this.getTabInfor.getGetConnection();
        
        initSqlKeyList();
    }

    // initialize sqlKeyList
    private void initSqlKeyList() {
        // can add more else if to support more data base DBProduct

        String[] dbProdArr = { "ORACLE", "ACCESS" };

        // One pass per product name; the product string is used both as the resource name prefix
        // and as the map key that doEntityNameBySqlKey later looks up, so "ORACLE" reads
        // "ORACLE.properties" and is stored under "ORACLE".
        for (int i = 0; i < dbProdArr.length; i++) {
            String dbProduct = dbProdArr[i];
            ArrayList<String> sqlKeyList = null;

            // A relative resource name resolves against the package of the runtime class, so a
            // subclass in another package looks for the properties beside itself rather than
            // beside DBTableOperImpl.
            InputStream is = this.getClass().getResourceAsStream(dbProduct + ".properties");
            if (is != null) {
                try {
                    Properties props = new Properties();
                    props.load(is);

                    // The sqlKey property is a comma-separated list taken verbatim: entries are
                    // not trimmed, so "A, B" stores " B" with a space, which will not match a
                    // field named "B".
                    String sqlKey = props.getProperty("sqlKey", "");
                    String keys[] = sqlKey.split(",");

                    sqlKeyList = new ArrayList<String>(keys.length);

                    for (int j = 0; j < keys.length; j++) {
                        sqlKeyList.add(keys[j]);
                    }

                } catch (IOException e) {
                    // A read failure aborts construction with an unchecked exception; the finally
                    // block still closes the stream first.
                    throw new RuntimeException(e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // A product whose resource is absent is stored with a null list, which
            // doEntityNameBySqlKey treats as "no reserved words", so names go out unquoted.
            sqlKeyMap.put(dbProduct, sqlKeyList);
        }
    }

    /**
     * Pure delegation; table metadata caching and DBID defaulting happen inside GetDBTableInfor.
     */
    public DBTableInfor getTabInfor(String DBID, String table) {
        return this.getTabInfor.getTabInfor(DBID, table);
    }

    public DBTableInfor getTabInfor(String table) {
        // Passes a null DBID and leaves the choice of database to the metadata source.
        return this.getTabInfor.getTabInfor(null, table);
    }

    public String getCacheTablesDesc() {
        return getTabInfor.getCacheTablesDesc();
    }

    public RDCfg getRDCfg(String repName) {
        return this.getTabInfor.getRDCfg(repName);
    }

    public RDCfg getRDCfg(String DBID, String repName) {
        return this.getTabInfor.getRDCfg(DBID, repName);
    }

    /**
     * append the full table name(like "DBName.tableName") to sbf
     */
    private void getFullTableName(StringBuffer sbf, String db, String table) {
        // Appends into the caller's buffer so the SQL builders can write the qualified table name
        // without an extra String.
        this.getTabInfor.getFullName(sbf, db, table);
    }

    public String getFullTableName(String db, String table) {
        return this.getTabInfor.getFullName(db, table);
    }

    // 获取指定sqlKey List
    private List<String> getSqlKeyList(String dbProduct) {
        // Null for any product other than ORACLE and ACCESS, and for those two when their
        // properties resource was not found.
        return sqlKeyMap.get(dbProduct);
    }

    /**
     * 根据sqlKey(关键字),对entityName进行转换
     * 
     * @param fieldName
     *            fieldName(实体标识名)
     * @return 如果是sqlKey,那么根据connCfg将fieldName用特殊符号(如[])包围住，否则直接返回fieldName
     */
    public String doEntityNameBySqlKey(String DBID, String fieldName) {
        // Resolves the connection configuration by DBID, then applies the product-specific quoting
        // below.
        ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
        return doEntityNameBySqlKey(connCfg, fieldName);
    }

    /**
     * Quotes only exact, case-sensitive matches against the product's list (List.indexOf uses
     * equals). With "LEVEL" in the ORACLE list, "LEVEL" becomes "\"LEVEL\"" while "level" is
     * returned unchanged; on ACCESS a listed name becomes "[NAME]". A null config or any other
     * product returns the name as given.
     */
    private final String doEntityNameBySqlKey(ConnectionCfg connCfg, String fieldName) {
        if (connCfg != null) {
            if ("ORACLE".equals(connCfg.getDbProduct())) {
                List<String> sqlKeyList = this.getSqlKeyList("ORACLE");

                if (sqlKeyList != null && sqlKeyList.indexOf(fieldName) != -1) {
                    return '"' + fieldName + '"';
                }
            }
            // 如果是access
            else if ("ACCESS".equals(connCfg.getDbProduct())) {
                List<String> sqlKeyList = this.getSqlKeyList("ACCESS");

                if (sqlKeyList != null && sqlKeyList.indexOf(fieldName) != -1) {
                    return '[' + fieldName + ']';
                }
            }
        }
        return fieldName;
    }

    /**
     * Classifies one column for the current row only, so rows of the same object can yield
     * different SQL. A field absent from the row gives SKIP; a DBSpecial whose sign is
     * SPEC_SIGN_FN gives SQL; any other value, including a DBSpecial with another sign, gives
     * PARAM.
     */
    private int calcFieldSqlType(DBTableObject tabobj,String fieldName) {
        DBTableRow tabRow = tabobj.getCurrRow();
        int i = tabobj.getColInfor().indexOfNoThrow(fieldName);
        
        // The row must contain the column index found above; a column the row does not carry never
        // reaches the statement.
        if(tabobj.getCurrRow().containsField(i)) {
            Object obj = tabRow.getFieldObject(i);
            if(obj instanceof DBTableObject.DBSpecial) {
                DBTableObject.DBSpecial dbSpe = (DBTableObject.DBSpecial)obj;
                if(dbSpe.getSign()!=DBTableObject.DBSpecial.SPEC_SIGN_FN) {
                    return FLDSQL_TYPE_PARAM;
                }else {
                    return FLDSQL_TYPE_SQL;
                }
            }
            return FLDSQL_TYPE_PARAM; 
        }else {
            return FLDSQL_TYPE_SKIP;
        }
    }
        
    /**
     * create the sql executing "insert" *
     * 
     * @param DBID
     * @return
     */
    private String createSQL_OneKey(String DBID, DBTableObject tabobj) {
        // Makes two passes over the same columns with the same classification, so the name list
        // and the VALUES list have equal length and order. Example: columns A, B, C where A holds
        // a plain value, B is absent from the row and C holds an FN DBSpecial give "INSERT INTO T
        // (A,C) VALUES (?,<C text>)"; insertData_OneKey then binds A as parameter 1.
        int tokenType;
        StringBuffer sbf = new StringBuffer(80);
        sbf.append("INSERT INTO ");

        getFullTableName(sbf, DBID, tabobj.getTableName());

        sbf.append(" ");

        DBTableColumn dbc = tabobj.getColInfor();

        sbf.append('(');

        for (int i = 0; i < dbc.size(); i++) {
            String fieldName = dbc.get(i);               
            tokenType = calcFieldSqlType(tabobj, fieldName);
            if(tokenType!=FLDSQL_TYPE_SKIP) {
                // Column names pass through reserved-word quoting; the value side below uses only
                // placeholders or function text.
                sbf.append(doEntityNameBySqlKey(DBID, dbc.get(i)))
                .append(',');
            }
            
        }

        // Removes the comma written after the last included column name.
        sbf.deleteCharAt(sbf.length() - 1);
        sbf.append(')');

        sbf.append(" VALUES (");

        for (int i = 0; i < dbc.size(); i++) {
            String fieldName = dbc.get(i);   
            tokenType = calcFieldSqlType(tabobj, fieldName);
            
            if(tokenType!=FLDSQL_TYPE_SKIP) {
                if(tokenType==FLDSQL_TYPE_PARAM) {
                    sbf.append("?,");
                }else if(tokenType==FLDSQL_TYPE_SQL){
                    // The FN value is emitted as SQL text, not bound, which is why
                    // insertData_OneKey skips it when numbering parameters.
                    DBTableObject.DBSpecial dbSpe = (DBTableObject.DBSpecial)tabobj.getFieldObject(fieldName);
                    sbf.append(dbSpe.toString()).append(",");
                }else {
                    throw new RuntimeException(
                            "unsupported tokenType:"+tokenType);
                }
            }
        }

        // Removes the comma after the last value token before closing the list.
        sbf.deleteCharAt(sbf.length() - 1);
        sbf.append(')');

        return sbf.toString();
    }

    /**
     * createSQL_MultiKey
     * 
     * @param DBID
     *            db identifier
     * @param tabobj
     *            DBTableObject_MultiKey
     * @return
     */
    private String createSQL_MultiKey(String DBID, DBTableObject_MultiKey tabobj) {
        // An insert lists every present column whatever the key count, so the multi-key insert
        // text is the single-key one.
        return this.createSQL_OneKey(DBID, tabobj);
    }

    /**
     * create the sql statement executing "insert"
     * 
     * @param DBID
     * @param tabobj
     * @return "insert" sql statement
     */
    String createSQL(String DBID, DBTableObject tabobj) {
        // Chooses the builder by runtime type; a DBTableObject_MultiKey is also a DBTableObject,
        // so the instanceof test must come before treating it as single-key.
        if (!(tabobj instanceof DBTableObject_MultiKey)) {
            return this.createSQL_OneKey(DBID, tabobj);
        } else {
            DBTableObject_MultiKey objMultiKey = (DBTableObject_MultiKey) tabobj;
            return this.createSQL_MultiKey(DBID, objMultiKey);
        }
    }

    /**
     * updateSQL for kind:DBTableObject.ONE_KEY DBTableObject Object *
     * 
     * @param DBID
     * @return
     */
    private String updateSQL_OneKey(String DBID, DBTableObject tabobj) {
        // Two WHERE forms. With a key field that the row carries: SET every other present column,
        // WHERE key=?. Otherwise: SET every column that is not a located field, WHERE each located
        // field =? joined by AND. Example: key ID, row fields ID and NAME, AGE absent, gives
        // "UPDATE T SET NAME=? WHERE ID=?".
        StringBuffer sbf = new StringBuffer(80);

        String keyfield = tabobj.getKeyField();
        if (keyfield != null && tabobj.containsField(keyfield)) {

            /**
             * updateSql using keyField(tabobj.getKeyField()) as the where
             * clause*
             */
            sbf.append("UPDATE ");
            getFullTableName(sbf, DBID, tabobj.getTableName());
            sbf.append(" SET ");

            DBTableColumn dbc = tabobj.getColInfor();

            int tokenType;
            for (int i = 0; i < dbc.size(); i++) {
                String s = dbc.get(i);

                // The key column is kept out of SET so it appears only in WHERE; updateData_OneKey
                // skips the same column via whereFields_OneKey, keeping parameter numbers aligned.
                if (!s.equals(keyfield)) {
                    tokenType = calcFieldSqlType(tabobj, s);
                    if(tokenType!=FLDSQL_TYPE_SKIP) {
                        sbf.append(doEntityNameBySqlKey(DBID, s)).append("=");
                        if(tokenType==FLDSQL_TYPE_PARAM) {
                            sbf.append("?").append(",");
                        }else if(tokenType==FLDSQL_TYPE_SQL){
                            DBTableObject.DBSpecial dbSpe = (DBTableObject.DBSpecial)tabobj.getFieldObject(s);
                            sbf.append(dbSpe.toString()).append(",");
                        }else {
                            throw new RuntimeException(
                                    "unsupported tokenType:"+tokenType);
                        }
                    }
                }
            }

            // remove the trailing ','
            sbf.deleteCharAt(sbf.length() - 1);

            // The single trailing parameter is bound last by setWhereValues_OneKey, after every
            // SET parameter.
            sbf.append(" WHERE ").append(keyfield).append("=?");
        } else {

            /**
             * updateSql using locatedFields(tabobj.getLocateFields()) as
             * the where clause*
             */

            String[] ss = tabobj.getLocateFields();

            sbf.append("UPDATE ");
            getFullTableName(sbf, DBID, tabobj.getTableName());

            sbf.append(" SET ");

            DBTableColumn dbc = tabobj.getColInfor();

            int tokenType;
            for (int i = 0; i < dbc.size(); i++) {
                String s = dbc.get(i);

                // Located fields only identify the row, so they are excluded from SET.
                if (DBOperUtil.indexOf(s, ss) == -1) {
                    tokenType = calcFieldSqlType(tabobj, s);
                    if(tokenType!=FLDSQL_TYPE_SKIP) {
                        sbf.append(doEntityNameBySqlKey(DBID, s)).append("=");
                        if(tokenType==FLDSQL_TYPE_PARAM) {
                            sbf.append("?").append(",");
                        }else if(tokenType==FLDSQL_TYPE_SQL){
                            DBTableObject.DBSpecial dbSpe = (DBTableObject.DBSpecial)tabobj.getFieldObject(s);
                            sbf.append(dbSpe.toString()).append(",");
                        }else {
                            throw new RuntimeException(
                                    "unsupported tokenType:"+tokenType);
                        }
                    }        
                }
            }

            // remove the trailing ','
            sbf.deleteCharAt(sbf.length() - 1);

            /**
             * build where clause,using tabobj.getLocateFields() as condition
             */
            sbf.append(" WHERE ");
            for (int i = 0; i < ss.length; i++) {
                // Each condition carries a trailing " AND " that is removed afterwards.
                sbf.append(ss[i]).append("=?").append(" AND ");
            }

            // delete the rightmost and
            int len = sbf.length();
            // " AND " is five characters. Example with located fields A and B: " WHERE A=? AND B=?
            // AND " loses its last five characters to give " WHERE A=? AND B=?".
            sbf.delete(len - 5, len);
        }

        return sbf.toString();
    }

    /**
     * updateSQL_MultiKey for kind:DBTableObject.MULTI_KEY DBTableObject Object
     * *
     * 
     * @param DBID
     * @return
     */
    private String updateSQL_MultiKey(String DBID, DBTableObject_MultiKey tabobj) {
        // Every key field is excluded from SET and joined into WHERE in getKeyFields order;
        // updateData_MultiKey binds SET values first and then the keys in that same order. Example
        // keys K1, K2 and field V: "UPDATE T SET V=? WHERE K1=? AND K2=?".
        StringBuffer sbf = new StringBuffer(80);

        String[] keyfields = tabobj.getKeyFields();
        /**
         * updateSql using keyFields(tabobj.getKeyFields()) as the where clause*
         */
        sbf.append("UPDATE ");
        getFullTableName(sbf, DBID, tabobj.getTableName());

        sbf.append(" SET ");

        DBTableColumn dbc = tabobj.getColInfor();
        int tokenType;
        for (int i = 0; i < dbc.size(); i++) {
            String s = dbc.get(i);
            if (DBOperUtil.indexOf(s, keyfields) == -1) {
                tokenType = calcFieldSqlType(tabobj, s);
                if(tokenType!=FLDSQL_TYPE_SKIP) {
                    sbf.append(doEntityNameBySqlKey(DBID, s)).append("=");
                    if(tokenType==FLDSQL_TYPE_PARAM) {
                        sbf.append("?").append(",");
                    }else if(tokenType==FLDSQL_TYPE_SQL){
                        DBTableObject.DBSpecial dbSpe = (DBTableObject.DBSpecial)tabobj.getFieldObject(s);
                        sbf.append(dbSpe.toString()).append(",");
                    }else {
                        throw new RuntimeException(
                                "unsupported tokenType:"+tokenType);
                    }
                }                
            }
        }

        // remove the trailing ','
        sbf.deleteCharAt(sbf.length() - 1);

        // The first key goes in without " AND ", each later key is prefixed with it, so no
        // trimming is needed.
        sbf.append(" WHERE ").append(keyfields[0]).append("=?");
        for (int i = 1; i < keyfields.length; i++) {
            sbf.append(" AND ").append(keyfields[i]).append("=?");
        }

        return sbf.toString();
    }

    /**
     * create the sql statement executing "update"
     * 
     * @param DBID
     * @param tabobj
     * @return "update" sql statement
     */
    String updateSQL(String DBID, DBTableObject tabobj) {
        if (!(tabobj instanceof DBTableObject_MultiKey)) {
            return this.updateSQL_OneKey(DBID, tabobj);
        } else {
            DBTableObject_MultiKey objMultiKey = (DBTableObject_MultiKey) tabobj;
            return this.updateSQL_MultiKey(DBID, objMultiKey);
        }
    }

    /**
     * create the sql statement executing "delete" for kind
     * DBTableObject.ONE_KEY
     * 
     * @param DBID
     * @return "delete" sql statement
     */
    private String deleteSQL_OneKey(String DBID, DBTableObject tabobj) {
        // Same choice as updateSQL_OneKey: the key field when defined and carried by the row,
        // otherwise the located fields; whereFields_OneKey repeats this choice so the bound values
        // match.
        StringBuffer sbf = new StringBuffer(50);

        if (tabobj.getKeyField() == null || !tabobj.containsField(tabobj.getKeyField())) {
            /**
             * using locatedFields i.e. tabobj.getLocateFields() as the where
             * clause
             */
            String[] ss = tabobj.getLocateFields();
            sbf.append("DELETE FROM ");
            getFullTableName(sbf, DBID, tabobj.getTableName());

            sbf.append(" WHERE ");
            for (int i = 0; i < ss.length; i++) {
                sbf.append(ss[i]).append("=? AND ");
            }

            // delete the rightmost and
            int len = sbf.length();
            // Drops the trailing " AND " (five characters), exactly as in the located-field
            // update.
            sbf.delete(len - 5, len);
        } else {
            /**
             * using keyField i.e. tabobj.getKeyField() as the where clause
             */
            sbf.append("DELETE FROM ");
            getFullTableName(sbf, DBID, tabobj.getTableName());

            sbf.append(" WHERE ").append(tabobj.getKeyField()).append("=?");
        }

        return sbf.toString();
    }

    /**
     * create the sql statement executing "delete" for kind
     * DBTableObject.MULTI_KEY
     * 
     * @param DBID
     * @return "delete" sql statement
     */
    private String deleteSQL_MultiKey(String DBID, DBTableObject_MultiKey tabobj) {
        // All key fields in getKeyFields order form the condition, the order in which
        // deleteData_MultiKey binds them.
        StringBuffer sbf = new StringBuffer(50);

        /**
         * using keyFields i.e. tabobj.getKeyFields() as the where clause
         */
        sbf.append("DELETE FROM ");
        getFullTableName(sbf, DBID, tabobj.getTableName());
        String[] keyFields = tabobj.getKeyFields();
        sbf.append(" WHERE ").append(keyFields[0]).append("=?");
        for (int i = 1; i < keyFields.length; i++) {
            sbf.append(" AND ").append(keyFields[i]).append("=?");
        }

        return sbf.toString();
    }

    /**
     * "delete" sql statement
     * 
     * @param DBID
     * @param tabobj
     * @return "delete" sql statement
     */
    String deleteSQL(String DBID, DBTableObject tabobj) {
        if (!(tabobj instanceof DBTableObject_MultiKey)) {
            return this.deleteSQL_OneKey(DBID, tabobj);
        } else {
            DBTableObject_MultiKey objMultiKey = (DBTableObject_MultiKey) tabobj;
            return this.deleteSQL_MultiKey(DBID, objMultiKey);
        }
    }

    /**
     * Defaults a null DBID, refuses a read-only database before opening anything, and closes the
     * connection in finally whether or not generation succeeds. The generated key is written into
     * the current row of the object passed in.
     */
    public DBTableObject forceGetKeyId(DBTableObject tabobj, String DBID) {
        if (DBID == null) {
            DBID = this.getConn.getDftDBID();
        }

        ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
        DBOperImpl.chkDBReadOnly(connCfg);

        Connection conn = this.getConn.getConnection(DBID);
        try {
            return forceGetKeyId(tabobj, conn, DBID);
        } finally {
            this.getConn.closeConnection(conn, connCfg);
        }
    }

    /**
     * Resolves the generator lazily: kind -1 means not yet known, so table metadata is loaded
     * through the given connection and its generator kind and parameter are copied into the
     * object. If the kind is still -1 afterwards, no key can be produced and the call fails.
     */
    private DBTableObject forceGetKeyId(DBTableObject tabobj, Connection conn, String DBID) {
        if (DBID == null) {
            DBID = this.getConn.getDftDBID();
        }

        if (tabobj.getKeyField() == null) {
            throw new DBException("please specify key field");
        }

        int keyGenerateKind = tabobj.getKeyGenerateKind();
        if (keyGenerateKind == -1) {
            DBTableInfor dbi = this.getTabInfor.getTabInfor(conn, DBID, tabobj.getTableName());
            tabobj.setTabInfo(dbi);

            tabobj.setKeyGenerateKind(dbi.getKeyGen());
            tabobj.setKeyGenParam(dbi.getKeyGenParam());
        }

        keyGenerateKind = tabobj.getKeyGenerateKind();
        Serializable keyGenParam = tabobj.getKeyGenParam();
        if (keyGenerateKind == -1) {
            throw new DBException("please specify key field value or generator");
        }

        Serializable obj = null;
        // The generator argument depends on the kind: kind 3 gets {DBID, parameter} with the
        // parameter cast to String; kind 2 gets {DBID, table, key field}, e.g. {"main", "ORDERS",
        // "ID"}; every other kind gets the stored parameter unchanged. getNextSeqValue builds the
        // same kind-3 shape from a sequence name.
        if (keyGenerateKind == 3) {
            obj = new String[] { DBID, (String) keyGenParam };
        } else if (keyGenerateKind == 2) {
            obj = new String[] { DBID, tabobj.getTableName(), tabobj.getKeyField() };
        } else {
            obj = keyGenParam;
        }

        IdentifierGeneratorFactory factry = (IdentifierGeneratorFactory) ObjFactory.getInstance().getObjectByKey(
                "IdentifierGeneratorFactory");
        String s;
        // With a connection the factory overload that takes it is used, so generation runs on the
        // caller's connection; without one the connectionless overload is called.
        if (conn == null) {
            s = factry.getNext(keyGenerateKind, obj);
        } else {
            s = factry.getNext(keyGenerateKind, conn, obj);
        }

        // The generated value is stored as a String in the key field of the current row, which is
        // why callers must have positioned the row first.
        tabobj.setFieldValue(tabobj.getKeyField(), s);

        return tabobj;
    }

    

    /**
     * 对tabobj ONE_KEY的情况，进行字段检查
     * 
     * @param tabobj
     * @param DBID
     */
    private void checkField_OneKey(DBTableObject tabobj, Connection conn, String DBID) {

        // Walks every row with reset/next and resets again at the end, because executeTabObject
        // starts its own next() loop from the first row.
        tabobj.reset();
        while (tabobj.next()) {
            switch (tabobj.getWillDo()) {
                case DBTableObject.TABINSERTDO:
                    /* insert */
                    String keyFld = tabobj.getKeyField();
                    if (keyFld != null) {
                        // A key counts as missing when it is null or empty; only then is one
                        // generated, so a caller-supplied key is kept.
                        String key = tabobj.getFieldDftValue_NotExist(keyFld, null);

                        if (key == null || "".equals(key)) {
                            forceGetKeyId(tabobj, conn, DBID);
                        }
                    }
                    break;
                // Update falls through to delete: both need an identifiable row, and update adds
                // only the check that it changes something.
                case DBTableObject.TABUPDATEDO:

                    /* update */
                case DBTableObject.TABDELETEDO:
                    /* delete */

                    if (tabobj.getKeyField() != null) {
                        if (tabobj.containsField(tabobj.getKeyField())) {
                            String s = tabobj.getFieldValue(tabobj.getKeyField());

                            // A key field present in the row but holding null cannot identify a
                            // record, so the row is rejected.
                            if (s == null) {
                                throw new DBException("key field value is not null");
                            }

                            if (tabobj.getWillDo() == DBTableObject.TABUPDATEDO) {
                                // An update row must carry at least one field besides the key:
                                // {ID} alone fails, {ID, NAME} passes. Insert-or-update rows below
                                // are treated more leniently.
                                if (tabobj.getCurrRow().fieldAmount() < 2) {
                                    throw new DBException(
                                            "update record,please specify updated fields(not key field)");
                                }
                            }

                        } else {
                            throw new DBException("please specify key field value");
                        }
                    } else {
                        // Without a key field the row is acceptable only if located fields are
                        // defined and the row carries every one of them.
                        boolean canDo = false;

                        String[] ss = tabobj.getLocateFields();
                        if (ss != null && ss.length > 0) {
                            if (tabobj.containsFields(ss)) {
                                canDo = true;
                            }
                        }

                        if (!canDo) {
                            throw new DBException("please specify key field");
                        }
                    }

                    break;
                // Insert-or-update is resolved here, before any SQL is built, by querying the
                // database: through the key field when the row carries it, otherwise through the
                // located fields. A match turns the row into an update, no match into an insert,
                // so executeTabObject never sees this kind.
                case DBTableObject.TABINSERTUPDATEDO:

                    /* insert or update */
                    if (tabobj.getKeyField() == null) {
                        throw new DBException("please specify key field");
                    }

                    if (!tabobj.containsField(tabobj.getKeyField())) {
                        String[] ss = tabobj.getLocateFields();

                        if (ss == null) {
                            throw new DBException("please specify located fields");
                        } else if (ss.length == 0) {
                            throw new DBException("please specify located fields");
                        } else if (!tabobj.containsFields(ss)) {
                            throw new DBException("please specify located fields value");
                        }
                    }

                    boolean forInsert = false;
                    if (tabobj.containsField(tabobj.getKeyField())) {
                        /* using Key field to check Record if exist */

                        DBTableQueryInfor qryInfor = new DBTableQueryInfor();
                        // Kind 1 is the single-key lookup in getTableObject; only the key column
                        // is selected because only existence matters.
                        qryInfor.setKind(1);
                        qryInfor.setDBID(DBID);
                        qryInfor.setTableName(tabobj.getTableName());
                        String keyField = tabobj.getKeyField();

                        qryInfor.setQryFields(new String[] { keyField });
                        qryInfor.setKeyField(keyField);
                        qryInfor.setKeyValue(tabobj.getFieldValue(keyField));

                        // The lookup runs on the same connection as the later writes.
                        DBTableObject tmp = this.getTableObject(conn, qryInfor, this.getConn
                                .getConnectionCfg(DBID));

                        if (tmp.size() > 0) {
                            tabobj.setWillDo(DBTableObject.TABUPDATEDO);
                        } else {
                            tabobj.setWillDo(DBTableObject.TABINSERTDO);
                        }
                    } else {
                        /* using located fields to check Record if exist */
                        DBTableQueryInfor qryInfor = new DBTableQueryInfor();
                        // Kind 3 filters on every located field with this row's values and selects
                        // only the key column.
                        qryInfor.setKind(3);
                        qryInfor.setDBID(DBID);
                        qryInfor.setTableName(tabobj.getTableName());
                        String keyField = tabobj.getKeyField();
                        String[] fltFields = tabobj.getLocateFields();
                        qryInfor.setQryFields(new String[] { keyField });
                        qryInfor.setFltFields(fltFields);

                        Object[] fltValues = new Object[fltFields.length];
                        for (int i = 0; i < fltValues.length; i++) {
                            fltValues[i] = tabobj.getFieldObject(fltFields[i]);
                        }
                        qryInfor.setFltValues(fltValues);

                        DBTableObject tmp = this.getTableObject(conn, qryInfor, this.getConn
                                .getConnectionCfg(DBID));

                        if (tmp.size() > 0) {
                            tabobj.setWillDo(DBTableObject.TABUPDATEDO);
                            // The key of the matched record is copied into the row, so the update
                            // built later uses the key-field WHERE form.
                            tabobj.setKeyValue(tmp.getFieldValue(keyField));
                        } else {
                            tabobj.setWillDo(DBTableObject.TABINSERTDO);
                            forInsert = true;
                        }
                    }

                    // Only the located-field path can reach here with no key in the row, so a key
                    // is generated before the insert.
                    if (forInsert) {
                        forceGetKeyId(tabobj, conn, DBID);
                    } else {
                        if (tabobj.getWillDo() == DBTableObject.TABUPDATEDO) {
                            // An update carrying only the key changes nothing, so the row becomes
                            // a no-op instead of failing as a plain update would.
                            if (tabobj.getCurrRow().fieldAmount() < 2) {
                                tabobj.setWillDo(DBTableObject.TABNOOPERATE);
                            }
                        }
                    }
                    break;
                case DBTableObject.TABNOOPERATE:
                    break;
                default:
                    // An unknown operation code aborts the whole check, before any statement is
                    // prepared.
                    throw new DBException("not support operate kind:" + tabobj.getWillDo());
            }
        }
        tabobj.reset();
    }

    /**
     * 对tabobj MULTI_KEY的情况，进行字段检查
     * 
     * @param tabobj
     * @param DBID
     */
    private void checkField_MultiKey(DBTableObject_MultiKey tabobj, Connection conn, String DBID) {
        // Multi-key objects get no key generation: every key value must come from the caller.
        tabobj.reset();

        while (tabobj.next()) {
            switch (tabobj.getWillDo()) {
                case DBTableObject.TABINSERTDO:
                    /* insert */

                    if (tabobj.getKeyFields() != null) {
                        // An insert with defined key fields must carry values for all of them.
                        if (!tabobj.containsFields(tabobj.getKeyFields())) {
                            throw new DBException("please specify key field value");
                        }
                    }

                    break;
                case DBTableObject.TABUPDATEDO:

                    /* update */
                case DBTableObject.TABDELETEDO:
                    /* delete */

                    if (tabobj.getKeyFields() != null) {
                        if (tabobj.containsFields(tabobj.getKeyFields())) {
                            if (tabobj.getWillDo() == DBTableObject.TABUPDATEDO) {
                                // The row needs more fields than keys: with two key fields it must
                                // carry at least three.
                                if (tabobj.getCurrRow().fieldAmount() < 1 + tabobj.getKeyFields().length) {
                                    throw new DBException(
                                            "update record,please specify updated fields(not key field)");
                                }
                            }
                        } else {
                            throw new DBException("please specify key field value");
                        }
                    } else {
                        // Unlike the single-key check there is no located-field fallback: update
                        // and delete need defined key fields.
                        throw new DBException("please specify key field");
                    }
                    break;
                case DBTableObject.TABINSERTUPDATEDO:

                    /* insert or update */
                    if (tabobj.getKeyFields() != null) {
                        if (!tabobj.containsFields(tabobj.getKeyFields())) {
                            throw new DBException("please specify key field value");
                        }
                    } else {
                        throw new DBException("please specify key field");
                    }

                    /* using Key field to check Record if exist */
                    String[] keyFields = tabobj.getKeyFields();
                    Object[] keyValues = new Object[keyFields.length];
                    for (int i = 0; i < keyValues.length; i++) {
                        keyValues[i] = tabobj.getFieldObject(keyFields[i]);
                    }

                    DBTableQueryInfor qryInfor = new DBTableQueryInfor();
                    qryInfor.setKind(2);
                    qryInfor.setDBID(DBID);
                    qryInfor.setTableName(tabobj.getTableName());
                    qryInfor.setQryFields(keyFields);

                    qryInfor.setKeyFields(keyFields);
                    qryInfor.setKeyValues(keyValues);

                    DBTableObject_MultiKey tmp = (DBTableObject_MultiKey) this.getTableObject(conn,
                            qryInfor, this.getConn.getConnectionCfg(DBID));

                    if (tmp.size() > 0) {
                        // update only when there are fields besides the key fields
                        if (tabobj.getCurrRow().fieldAmount() > tabobj.getKeyFields().length) {
                            tabobj.setWillDo(DBTableObject.TABUPDATEDO);
                        } else {
                            tabobj.setWillDo(DBTableObject.TABNOOPERATE);
                        }
                    } else {
                        tabobj.setWillDo(DBTableObject.TABINSERTDO);
                    }
                    break;
                case DBTableObject.TABNOOPERATE:
                    break;
                default:
                    throw new DBException("not support operate kind:" + tabobj.getWillDo());
            }
        }
        tabobj.reset();
    }

    /**
     * 对tabobj进行字段检查 fields'type will be set if they are from client
     * 
     * @param tabobj
     * @param DBID
     */
    private void checkField(DBTableObject tabobj, Connection conn, String DBID) {
        // Validates the table name and field list, loads metadata with the caller's connection,
        // stores it on the object for later key generation, refuses virtual tables, runs the
        // per-kind row check, and fills column types left unset.
        String tableName = tabobj.getTableName();

        DBTableColumn colInfor = tabobj.getColInfor();

        // Rejects both null and empty table names.
        if (tableName == null || tableName != null && tableName.equals("")) {
            throw new DBException("please specify table name");
        }

        if (colInfor.size() == 0) {
            throw new DBException("thie field list is null");
        }

        DBTableInfor dbi = this.getTabInfor.getTabInfor(conn, DBID, tableName);
        tabobj.setTabInfo(dbi);

        // A virtual table is defined by SQL (getTableObject uses it as a subquery), so it cannot
        // be written.
        if (dbi.isVirtual()) {
            throw new DBException("virtual table can't edit");
        }

        if (!(tabobj instanceof DBTableObject_MultiKey)) {
            checkField_OneKey(tabobj, conn, DBID);
        } else {
            DBTableObject_MultiKey objMultiKey = (DBTableObject_MultiKey) tabobj;
            checkField_MultiKey(objMultiKey, conn, DBID);
        }

        /* check the fields' type,they are from client */
        int[] fieldTypes = dbi.getFieldTypes();

        for (int i = 0; i < colInfor.size(); i++) {
            // Only columns still typed Types.NULL take the table's type, matched by name: a NAME
            // column found at metadata index 3 takes fieldTypes[3]. Columns the table does not
            // know keep NULL.
            if (colInfor.getType(i) == Types.NULL) {
                int j = dbi.indexOfNoThrow(colInfor.get(i));

                if (j != -1) {
                    colInfor.setType(i, fieldTypes[j]);
                }
            }
        }
    }

    /**
     * Parameters are numbered from 1 in column order and only PARAM columns consume a number,
     * mirroring the "?" tokens createSQL_OneKey wrote for the same row. Returns the driver's
     * affected-row count.
     */
    private int insertData_OneKey(PreparedStatement pstInsert, DBTableObject tabobj)
            throws SQLException {

        int j = 1;
        int tokenType;

        DBTableColumn dbc = tabobj.getColInfor();

        for (int i = 0; i < dbc.size(); i++) {
            String s = dbc.get(i);                
            tokenType = calcFieldSqlType(tabobj, s);
            if(tokenType==FLDSQL_TYPE_PARAM) {
                // The value is read by column index from the current row, with the column type
                // that checkField may have filled in.
                DBOperImpl.setPreStatValue(pstInsert, j++, dbc.getType(i), tabobj
                        .getFieldObject(i));
            }
        }

        return pstInsert.executeUpdate();
    }

    /**
     * execute "update"
     * 
     * @param pstUpdate
     * @param tabobj
     * @return
     * @throws SQLException
     */
    private int updateData_OneKey(PreparedStatement pstUpdate, DBTableObject tabobj)
            throws SQLException {
        // j is the next parameter number; SET values are bound first and the where values continue
        // from where they stop.
        int j = 1;
        int tokenType;

        // The same fields updateSQL_OneKey put in WHERE, so excluding them here keeps SET and
        // WHERE numbering consistent.
        String[] whereFields = whereFields_OneKey(tabobj);

        DBTableColumn dbc = tabobj.getColInfor();
        for (int i = 0; i < dbc.size(); i++) {
            String s = dbc.get(i);

            if (DBOperUtil.indexOf(s, whereFields) == -1) {
                tokenType = calcFieldSqlType(tabobj, s);
                if(tokenType==FLDSQL_TYPE_PARAM) {
                    DBOperImpl.setPreStatValue(pstUpdate, j++, dbc.getType(i), tabobj
                            .getFieldObject(i));
                }
            }
        }

        // Example: "SET NAME=?,AGE=? WHERE ID=?" binds NAME as 1, AGE as 2 and ID as 3, the last
        // starting from j = 3.
        setWhereValues_OneKey(pstUpdate, j, tabobj, whereFields);

        return pstUpdate.executeUpdate();
    }

    /**
     * The where fields of a one-key update or delete, as updateSQL_OneKey and deleteSQL_OneKey
     * choose them: the key field when the table object has it, else the located fields.
     */
    private static String[] whereFields_OneKey(DBTableObject tabobj) {
        String keyfield = tabobj.getKeyField();
        return (keyfield != null && tabobj.containsField(keyfield)) ? new String[] { keyfield }
                : tabobj.getLocateFields();
    }

    /**
     * Binds the where fields' values from parameter paramIndex on.
     */
    private static void setWhereValues_OneKey(PreparedStatement pst, int paramIndex, DBTableObject tabobj,
            String[] whereFields) throws SQLException {
        DBTableColumn dbc = tabobj.getColInfor();
        for (int i = 0; i < whereFields.length; i++) {
            // Looks each where field up by name to get its column type and value from the current
            // row.
            int fieldIndex = dbc.indexOf(whereFields[i]);
            DBOperImpl.setPreStatValue(pst, paramIndex + i, dbc.getType(fieldIndex), tabobj
                    .getFieldObject(fieldIndex));
        }
    }

    /**
     * execute "delete"
     * 
     * @param pstDelete
     * @param tabobj
     * @return
     * @throws SQLException
     */
    private int deleteData_OneKey(PreparedStatement pstDelete, DBTableObject tabobj)
            throws SQLException {
        // A delete has no SET part, so the where values start at parameter 1.
        setWhereValues_OneKey(pstDelete, 1, tabobj, whereFields_OneKey(tabobj));

        return pstDelete.executeUpdate();
    }

    /**
     * Desc : executeData to Database Using PreparedStatement 使用PreparedStatement方式向database
     * execute "insert" for Multi key
     * 
     * @param pstInsert
     *            PreparedStatement
     * @param tabobj
     *            DBTableObject_MultiKey
     * @throws SQLException
     * @return count of effectedRow
     */
    private int insertData_MultiKey(PreparedStatement pstInsert, DBTableObject_MultiKey tabobj)
            throws SQLException {

        // Binding depends only on which columns are present, not on keys, so it matches
        // createSQL_MultiKey's text.
        return this.insertData_OneKey(pstInsert, tabobj);
    }

    /**
     * Desc : updateData to Database Using PreparedStatement 使用PreparedStatement方式向database
     * execute "update" for Multi key
     * 
     * @param pstUpdate
     *            PreparedStatement
     * @param tabobj
     *            DBTableObject_MultiKey
     * @throws SQLException
     * @return count of effectedRow (include: updated)
     */
    private int updateData_MultiKey(PreparedStatement pstUpdate, DBTableObject_MultiKey tabobj)
            throws SQLException {
        // Same scheme as the single-key update: non-key PARAM columns first, then every key field.
        int j = 1;
        int tokenType;

        DBTableColumn dbc = tabobj.getColInfor();
        String[] keyFields = tabobj.getKeyFields();

        /**
         * 把column内容set到Statement中
         */
        for (int i = 0; i < dbc.size(); i++) {
            String s = dbc.get(i);
            if (DBOperUtil.indexOf(s, keyFields) == -1) {
                tokenType = calcFieldSqlType(tabobj, s);
                if(tokenType==FLDSQL_TYPE_PARAM) {
                    DBOperImpl.setPreStatValue(pstUpdate, j++, dbc.getType(i), tabobj
                            .getFieldObject(i));
                }
            }
        }

        // Keys are bound in getKeyFields order, the order updateSQL_MultiKey wrote them into
        // WHERE.
        for (int i = 0; i < keyFields.length; i++) {
            int fieldIndex = dbc.indexOf(keyFields[i]);
            DBOperImpl.setPreStatValue(pstUpdate, j++, dbc.getType(fieldIndex), tabobj
                    .getFieldObject(fieldIndex));
        }

        return pstUpdate.executeUpdate();
    }

    /**
     * execute "delete" for Multi key
     * 
     * @param pstDelete
     *            PreparedStatement
     * @param tabobj
     *            DBTableObject_MultiKey
     * @throws SQLException
     * @return count of effectedRow (include:deleted)
     */
    private int deleteData_MultiKey(PreparedStatement pstDelete, DBTableObject_MultiKey tabobj)
            throws SQLException {
        // Only key values are bound, numbered from 1 in getKeyFields order.
        int j = 1;

        String[] keyFields = tabobj.getKeyFields();

        DBTableColumn dbc = tabobj.getColInfor();
        for (int i = 0; i < keyFields.length; i++) {
            int fieldIndex = dbc.indexOf(keyFields[i]);
            DBOperImpl.setPreStatValue(pstDelete, j++, dbc.getType(fieldIndex), tabobj
                    .getFieldObject(fieldIndex));
        }

        return pstDelete.executeUpdate();
    }

    /**
     * Works on a caller-owned connection, which is not closed here. After checkField, keeps one
     * prepared statement per operation kind across rows and rebuilds a kind's statement when the
     * row's field set no longer equals the previous one, since the SQL text depends on the fields
     * present. Per-row costs and affected counts feed logging; statements are closed in finally.
     */
    private DBTableObject executeTabObject(Connection conn, String DBID, DBTableObject tabobj) {
        if (DBID == null) {
            DBID = this.getConn.getDftDBID();
        }

        int rowSize = tabobj.size();
        // An empty object returns before checkField, so it is neither validated nor looked up.
        if (rowSize == 0) {// 直接退出
            return tabobj;
        }

        // May rewrite each row's operation and fill column types; everything below relies on that.
        checkField(tabobj, conn, DBID);

        PreparedStatement pstInsert = null;
        PreparedStatement pstUpdate = null;
        PreparedStatement pstDelete = null;
        String executeSql = null;
        // One fixed timeout value is passed to every statement prepared here.
        int timeout = 30;

        ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);

        try {
            // One slot per row in iteration order; k advances after each row, no-op rows included.
            int[] editCntArr = new int[rowSize];// 更新结果
            int[] updCostArr = new int[rowSize];// 每一项执行执行耗时Millis
            int k = 0;

            long startMillis = System.currentTimeMillis();
            // The single-key or multi-key path is chosen once for the whole object by its runtime
            // type.
            if (!(tabobj instanceof DBTableObject_MultiKey)) {// Single Key

                while (tabobj.next()) {
                    long stepStartMillis = System.currentTimeMillis();
                    switch (tabobj.getWillDo()) {
                        case DBTableObject.TABINSERTDO:
                            /* insert */
                            if (pstInsert == null || !tabobj.equalsPreField()) {
                                if (pstInsert != null)
                                    pstInsert.close();

                                // executeSql holds the text of the most recently built statement
                                // for the error message.
                                executeSql = createSQL_OneKey(DBID, tabobj);
                                pstInsert = DBOperImpl.newPreparedStatement(conn, executeSql, timeout,
                                        connCfg);
                            }
                            editCntArr[k] = insertData_OneKey(pstInsert, tabobj);
                            break;
                        case DBTableObject.TABUPDATEDO:
                            /* update */
                            if (pstUpdate == null || !tabobj.equalsPreField()) {
                                if (pstUpdate != null)
                                    pstUpdate.close();

                                executeSql = updateSQL_OneKey(DBID, tabobj);
                                pstUpdate = DBOperImpl.newPreparedStatement(conn, executeSql, timeout,
                                        connCfg);
                            }
                            editCntArr[k] = updateData_OneKey(pstUpdate, tabobj);
                            break;
                        case DBTableObject.TABDELETEDO:
                            /* delete */
                            if (pstDelete == null || !tabobj.equalsPreField()) {
                                if (pstDelete != null)
                                    pstDelete.close();

                                executeSql = deleteSQL_OneKey(DBID, tabobj);
                                pstDelete = DBOperImpl.newPreparedStatement(conn, executeSql, timeout,
                                        connCfg);
                            }
                            editCntArr[k] = deleteData_OneKey(pstDelete, tabobj);
                            break;
                        // checkField has turned every insert-or-update row into insert, update or
                        // no-op, so reaching this case means that step was bypassed.
                        case DBTableObject.TABINSERTUPDATEDO:
                            /* insert or update */
                            throw new DBException("impossible execute path");
                        // A no-op row contributes zero affected rows but still gets a cost entry.
                        case DBTableObject.TABNOOPERATE:
                            editCntArr[k] = 0;
                    }
                    // Per-row elapsed milliseconds, narrowed to int.
                    updCostArr[k++] = (int) (System.currentTimeMillis() - stepStartMillis);
                }

            } else {// Multi Key

                DBTableObject_MultiKey tabobjmulti = (DBTableObject_MultiKey) tabobj;

                while (tabobjmulti.next()) {
                    long stepStartMillis = System.currentTimeMillis();

                    switch (tabobjmulti.getWillDo()) {
                        case DBTableObject.TABINSERTDO:
                            /* insert */
                            if (pstInsert == null || !tabobjmulti.equalsPreField()) {
                                if (pstInsert != null)
                                    pstInsert.close();

                                executeSql = createSQL_MultiKey(DBID, tabobjmulti);
                                pstInsert = DBOperImpl.newPreparedStatement(conn, executeSql, timeout,
                                        connCfg);
                            }
                            editCntArr[k] = insertData_MultiKey(pstInsert, tabobjmulti);
                            break;
                        case DBTableObject.TABUPDATEDO:
                            /* update */
                            if (pstUpdate == null || !tabobjmulti.equalsPreField()) {
                                if (pstUpdate != null)
                                    pstUpdate.close();

                                executeSql = updateSQL_MultiKey(DBID, tabobjmulti);
                                pstUpdate = DBOperImpl.newPreparedStatement(conn, executeSql, timeout,
                                        connCfg);
                            }
                            editCntArr[k] = updateData_MultiKey(pstUpdate, tabobjmulti);
                            break;
                        case DBTableObject.TABDELETEDO:

                            /* delete */
                            if (pstDelete == null || !tabobjmulti.equalsPreField()) {
                                if (pstDelete != null)
                                    pstDelete.close();

                                executeSql = deleteSQL_MultiKey(DBID, tabobjmulti);
                                pstDelete = DBOperImpl.newPreparedStatement(conn, executeSql, timeout,
                                        connCfg);
                            }
                            editCntArr[k] = deleteData_MultiKey(pstDelete, tabobjmulti);
                            break;
                        case DBTableObject.TABINSERTUPDATEDO:
                            /* insert or update */
                            throw new DBException("impossible execute path");
                        case DBTableObject.TABNOOPERATE:
                            editCntArr[k] = 0;
                    }
                    updCostArr[k++] = (int) (System.currentTimeMillis() - stepStartMillis);
                }
            }
            long endMillis = System.currentTimeMillis();
            int exeCost = (int) ((endMillis - startMillis));
            // Total elapsed milliseconds for all rows.
            DBOperImpl.recordExeResult(connCfg, tabobj, exeCost);

            AbstractLogger logger = connCfg == null ? null : connCfg.getSqlLogger();
            if (logger != null) {

                // The warning check gets the average cost per row, e.g. 90 ms over 3 rows gives
                // 30; rowSize is never zero here thanks to the early return. Warn is used when
                // edit-SQL logging is on or the check trips, otherwise info if enabled; debug adds
                // a full dump independently.
                if (connCfg.isLogEditSql() || connCfg.isWarnLog(exeCost / rowSize, 0)) {// 打印警告信息
                    ExeSqlResult.UpdSqlResult updRst = new ExeSqlResult.UpdSqlResult(exeCost,
                            editCntArr, updCostArr);

                    // With edit-SQL logging the whole object is dumped, otherwise just table name
                    // and row count.
                    String msg = connCfg.isLogEditSql() ? "tabObj detail:" + tabobj : "execute tabObj:"
                            + tabobj.getTableName() + "(rowSize:" + tabobj.size() + ")";
                    updRst.setSql(msg);
                    logger.warn(updRst);
                } else if (logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
                    ExeSqlResult.UpdSqlResult updRst = new ExeSqlResult.UpdSqlResult(exeCost,
                            editCntArr, updCostArr);
                    updRst.setSql("execute tabObj:" + tabobj.getTableName() + "(rowSize:"
                            + tabobj.size() + ")");
                    logger.info(updRst);
                }

                if (logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
                    ExeSqlResult.UpdSqlResult updRst = new ExeSqlResult.UpdSqlResult(exeCost,
                            editCntArr, updCostArr);
                    updRst.setSql("tabObj detail:" + tabobj.toString());
                    logger.debug(updRst);
                }
            }

        } catch (SQLException e) {
            // The message combines the driver text, the last statement text built (which may
            // belong to another kind than the failing row, hence "maybe") and a dump of the
            // object.
            String errMsg = e.getMessage();

            // Sized from the message, a fixed margin and the object's own estimate of its dump
            // length.
            StringWriter sbf = new StringWriter(errMsg.length() + 40 + tabobj.guessToStringSize());
            sbf.append(errMsg).append(";sql maybe:").append(executeSql).append(
                    ";can't execute tabObj:");
            try {
                tabobj.toString(sbf);
            } catch (IOException ex) {
                AbstractLogger logger = connCfg == null ? null : connCfg.getSqlLogger();
                if (logger != null) {
                    logger.error("tabobj.toString error", ex);
                }

                // If dumping fails, the error is logged when a logger exists and a note replaces
                // the dump, so the original SQL failure is still reported.
                sbf.append("tabobj.toString error:").append(ex.toString());
            }

            // DBOperImpl builds the exception from the config, cause and message; the finally
            // block still closes all three statements.
            throw DBOperImpl.newDBException(connCfg, e, sbf.toString());
        } finally {
            try {
                if (pstInsert != null)
                    pstInsert.close();

                if (pstUpdate != null)
                    pstUpdate.close();

                if (pstDelete != null)
                    pstDelete.close();
            } catch (SQLException e1) {
                // A failure while closing statements surfaces as a DBException.
                throw new DBException(e1);
            }
        }
        return tabobj;
    }

    /**
     * Checks read-only first, begins the DBID's transaction before fetching a connection, commits
     * after all rows run, and on any RuntimeException calls rollback and rethrows. The connection
     * is closed in finally; a failure in getConnection leaves conn null and skips the close.
     */
    public DBTableObject executeTabObject(String DBID, DBTableObject tabobj) {
        ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
        DBOperImpl.chkDBReadOnly(connCfg);

        DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(this.getConn, DBID);
        trans.begin();
        Connection conn = null;
        try {
            conn = this.getConn.getConnection(DBID);
            this.executeTabObject(conn, DBID, tabobj);
            trans.commit();
            return tabobj;
        } catch (RuntimeException e) {
            trans.rollback(e);
            throw e;
        } finally {
            if (conn != null) {
                this.getConn.closeConnection(conn, connCfg);
            }
        }
    }

    public DBTableObject executeTabObject(DBTableObject tabobj) {
        // A null DBID is turned into the default by the private executeTabObject, while the config
        // and transaction lookups here receive null as given.
        return this.executeTabObject(null, tabobj);
    }

    /**
     * 根据sql取数据
     * 
     * @param DBID
     * @param sql
     * @param rpi
     * @return
     * @throws DBException
     */
    public DBTabAndPageInfo getTableObjectBySQL(String DBID, String sql, RecPageInfor rpi) {
        // Convenience overloads: each wraps the SQL and parameters in a PreParamStatement and
        // delegates to the DBID-based overload; those without a page-info argument pass null and
        // return just the table object.
        return this.getTableObjectByPreSQL(DBID, PreParamStatement.newInstance(sql), rpi);
    }

    public DBTabAndPageInfo getTableObjectBySQL(String sql, RecPageInfor rpi) {
        return this.getTableObjectByPreSQL(null, PreParamStatement.newInstance(sql), rpi);
    }

    public DBTableObject getTableObjectBySQL(String sql) {
        return this.getTableObjectByPreSQL(null, PreParamStatement.newInstance(sql), null)
                .getTabobj();
    }

    public DBTabAndPageInfo getTableObjectByPreSQL(String DBID, String sql, PreParam pps[],
            RecPageInfor rpi) {
        return this.getTableObjectByPreSQL(DBID, PreParamStatement.newInstance(sql, pps), rpi);
    }

    public DBTabAndPageInfo getTableObjectByPreSQL(String sql, PreParam pps[], RecPageInfor rpi) {
        return this.getTableObjectByPreSQL(null, PreParamStatement.newInstance(sql, pps), rpi);
    }

    public DBTableObject getTableObjectByPreSQL(String sql, PreParam pps[]) {
        return this.getTableObjectByPreSQL(null, PreParamStatement.newInstance(sql, pps), null)
                .getTabobj();
    }

    public DBTabAndPageInfo getTableObjectByPreSQL(String DBID, String sql, List<PreParam> pps,
            RecPageInfor rpi) {
        return this.getTableObjectByPreSQL(DBID, PreParamStatement.newInstance(sql, pps), rpi);
    }

    public DBTabAndPageInfo getTableObjectByPreSQL(String sql, List<PreParam> pps, RecPageInfor rpi) {
        return this.getTableObjectByPreSQL(null, PreParamStatement.newInstance(sql, pps), rpi);
    }

    public DBTableObject getTableObjectByPreSQL(String sql, List<PreParam> pps) {
        return this.getTableObjectByPreSQL(null, PreParamStatement.newInstance(sql, pps), null)
                .getTabobj();
    }

    /**
     * Used for paged queries: hands the result set to DBTableObject.populate with a record count
     * taken from the page settings.
     */
    private static class RSTabExtractor implements ResultSetExtractor {
        private RecPageInfor rpi;

        public RSTabExtractor(RecPageInfor rpi) {
            this.rpi = rpi;
        }

        public Object extractData(ResultSet rs, int maxRowCnt) throws SQLException {
            // A maxRowCnt of 0 passes 0 to populate; any other value passes the page size from
            // rpi, not maxRowCnt itself.
            int recCnt = maxRowCnt != 0 ? rpi.getCntPerPage() : 0;

            return DBTableObject.populate(rs, recCnt);
        }
    }

    /**
     * Runs a query on a connection it does not own. Without page info it is a plain query in
     * table-object mode; with page info it is a paged query using RSTabExtractor. Neither
     * objFilter nor connection handling happens here, which keeps it usable from static code.
     */
    public static DBTabAndPageInfo getTableObjectByPreSQL(Connection conn, PreParamStatement ppst,
            RecPageInfor rpi, ConnectionCfg connCfg) {
        DBTableObject obj = null;
        if (rpi == null) {
            obj = (DBTableObject) DBOperImpl.executePreQuery(conn, ppst, connCfg, DBOperImpl.QUERY_MODE_TABLEOBJ);
        } else {
            obj = (DBTableObject) DBOperImpl.executePagePreQuery(conn, ppst, rpi, connCfg,
                    new RSTabExtractor(rpi));
        }

        DBTabAndPageInfo tabpage = new DBTabAndPageInfo();
        tabpage.setTabobj(obj);

        String blobStrCharset = ppst.getBlobAsStringCharSet();

        // When the statement asks for BLOBs as strings, each BLOB column gets the "blobAsCharSet"
        // property so its value can later be decoded with that charset; other columns are
        // untouched.
        if (blobStrCharset != null && !"".equals(blobStrCharset)) {// set property

            DBTableColumn tabCol = obj.getColInfor();
            for (int i = 0; i < tabCol.size(); i++) {
                if (tabCol.getType(i) == Types.BLOB) {
                    tabCol.setProperty(i, "blobAsCharSet", blobStrCharset);
                }
            }
        }

        // The page info object returned is the one passed in.
        tabpage.setRpi(rpi);

        return tabpage;
    }

    /**
     * Owns the connection: applies the statement's isolation level, runs the static query,
     * attaches objFilter, then restores isolation in the inner finally before the outer finally
     * closes the connection.
     */
    public DBTabAndPageInfo getTableObjectByPreSQL(String DBID, PreParamStatement ppst,
            RecPageInfor rpi) {
    	
    	
        ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
        Connection conn = this.getConn.getConnection(DBID);
        
        try {
            int resetTransIso = DBOperImpl.setConnectionProp(conn, connCfg, ppst
                    .getIsolationLevel());

            try {
                DBTabAndPageInfo retVal = getTableObjectByPreSQL(conn, ppst, rpi, connCfg);
                if (this.objFilter != null) {
                    retVal.getTabobj().setObjFilter(this.objFilter);// 传入objFilter
                }

                return retVal;
            } finally {
                // setConnectionProp returns the level to restore; TRANSACTION_NONE means nothing
                // was changed.
                if (resetTransIso != Connection.TRANSACTION_NONE) {
                    try {
                        conn.setTransactionIsolation(resetTransIso);
                    } catch (SQLException e) {
                        // A failure while restoring isolation surfaces as a DBException, replacing
                        // any result or earlier exception.
                        throw new DBException(e);
                    }
                }
            }
        } finally {
            this.getConn.closeConnection(conn, connCfg);
        }
    }

    public DBTabAndPageInfo getTableObjectByPreSQL(PreParamStatement ppst, RecPageInfor rpi) {
        return this.getTableObjectByPreSQL(null, ppst, rpi);
    }

    public DBTableObject getTableObjectByPreSQL(PreParamStatement ppst) {
        return this.getTableObjectByPreSQL(null, ppst, null).getTabobj();
    }

    /**
     * 根据filter and order取数据
     * 
     * @param conn
     * @param DBID
     * @param table
     * @param filter
     * @param order
     * @param rpi
     * @return
     */
    public DBTabAndPageInfo getTableObject(Connection conn, String DBID, String table, String filter,
            String order, RecPageInfor rpi) {
        // Kind 4 appends the filter text verbatim after WHERE and applies order and paging, all on
        // the caller's connection.
        DBTableQueryInfor qryInfor = new DBTableQueryInfor();
        qryInfor.setKind(4);
        qryInfor.setDBID(DBID);
        qryInfor.setTableName(table);
        qryInfor.setFltStr(filter);

        qryInfor.setOrderStr(order);
        qryInfor.setRpi(rpi);

        DBTableObject obj = this.getTableObject(conn, qryInfor, this.getConn.getConnectionCfg(DBID));

        DBTabAndPageInfo tabpage = new DBTabAndPageInfo();
        tabpage.setTabobj(obj);

        tabpage.setRpi(rpi);

        return tabpage;

    }

    /**
     * Same kind-4 query, but getTableObject(DBTableQueryInfor) opens and closes its own
     * connection.
     */
    public DBTabAndPageInfo getTableObject(String DBID, String table, String filter, String order,
            RecPageInfor rpi) {
        DBTableQueryInfor qryInfor = new DBTableQueryInfor();
        qryInfor.setKind(4);
        qryInfor.setDBID(DBID);
        qryInfor.setTableName(table);
        qryInfor.setFltStr(filter);

        qryInfor.setOrderStr(order);
        qryInfor.setRpi(rpi);

        DBTableObject obj = this.getTableObject(qryInfor);

        DBTabAndPageInfo tabpage = new DBTabAndPageInfo();
        tabpage.setTabobj(obj);

        tabpage.setRpi(rpi);

        return tabpage;
    }

    public DBTabAndPageInfo getTableObject(String table, String filter, String order,
            RecPageInfor rpi) {
        return this.getTableObject(null, table, filter, order, rpi);
    }

    /**
     * Kind 1: one record matched on a single key column, using the caller's connection.
     */
    public DBTableObject getTableObject(Connection conn, String DBID, String table, String keyField,
            String keyValue) {
        DBTableQueryInfor qryInfor = new DBTableQueryInfor();
        qryInfor.setKind(1);
        qryInfor.setDBID(DBID);
        qryInfor.setTableName(table);
        qryInfor.setKeyField(keyField);
        qryInfor.setKeyValue(keyValue);

        return this.getTableObject(conn, qryInfor, this.getConn.getConnectionCfg(DBID));
    }

    public DBTableObject getTableObject(String DBID, String table, String keyField, String keyValue) {
        DBTableQueryInfor qryInfor = new DBTableQueryInfor();
        qryInfor.setKind(1);
        qryInfor.setDBID(DBID);
        qryInfor.setTableName(table);
        qryInfor.setKeyField(keyField);
        qryInfor.setKeyValue(keyValue);

        return this.getTableObject(qryInfor);
    }

    public DBTableObject getTableObject(String table, String keyField, String keyValue) {
        return this.getTableObject(null, table, keyField, keyValue);
    }

    /**
     * 获取多主键的DBTableObject 对table中的数据需要有keyFields的唯一性约束
     * 
     * @param conn
     * @param DBID
     * @param table
     * @param keyFields
     * @param keyValues
     * @return
     */
    public DBTableObject_MultiKey getTableObject_MultiKey(Connection conn, String DBID, String table,
            String[] keyFields, String[] keyValues) {
        // The cast holds because kind 2 queries in QUERY_MODE_MULTITABLEOBJ and the result is
        // already cast to DBTableObject_MultiKey there.
        DBTableQueryInfor qryInfor = new DBTableQueryInfor();
        qryInfor.setKind(2);
        qryInfor.setDBID(DBID);
        qryInfor.setTableName(table);
        qryInfor.setKeyFields(keyFields);
        qryInfor.setKeyValues(keyValues);

        return (DBTableObject_MultiKey) this.getTableObject(conn, qryInfor, this.getConn
                .getConnectionCfg(DBID));
    }

    /**
     * Same kind-2 query on its own connection; the declared return type is the base class although
     * the object is multi-key.
     */
    public DBTableObject getTableObject_MultiKey(String DBID, String table, String[] keyFields,
            String[] keyValues) {
        DBTableQueryInfor qryInfor = new DBTableQueryInfor();
        qryInfor.setKind(2);
        qryInfor.setDBID(DBID);
        qryInfor.setTableName(table);
        qryInfor.setKeyFields(keyFields);
        qryInfor.setKeyValues(keyValues);

        return (DBTableObject_MultiKey) this.getTableObject(qryInfor);
    }

    public DBTableObject getTableObject_MultiKey(String table, String[] keyFields, String[] keyValues) {
        return this.getTableObject_MultiKey(null, table, keyFields, keyValues);
    }

    /**
     * 根据查询送描述，进行查询
     * 
     * @param conn
     * @param qryInfor
     * @return
     */
    public DBTableObject getTableObject(Connection conn, DBTableQueryInfor qryInfor,
            ConnectionCfg connCfg) {
        // Defaults a null DBID and a null config, loads metadata, builds SELECT (quoted field
        // names) FROM table or virtual subquery WHERE a kind-specific condition, runs it, then
        // stamps table name, metadata, single key and column display data onto the result.
        String DBID = qryInfor.getDBID();
        if (DBID == null) {
            DBID = this.getConn.getDftDBID();
        }

        if (connCfg == null) {
            connCfg = this.getConn.getConnectionCfg(DBID);
        }

        String tableName = qryInfor.getTableName();

        DBTableInfor dbi = this.getTabInfor.getTabInfor(conn, DBID, tableName);
        String[] fieldNames = dbi.getFieldNames();
        int[] fieldTypes = dbi.getFieldTypes();

        DBTableObject obj = null;

        String[] qryFieldsTmp = (qryInfor.getQryFields() == null ? fieldNames : qryInfor
                .getQryFields());
        // Query fields are the requested ones, or every table field when none were given, minus
        // the excluded ones. Example: fields A, B, C, nothing requested, B excluded, gives "SELECT
        // A,C".
        qryFieldsTmp = DBOperUtil.exceptArrayString(qryFieldsTmp, qryInfor.getUnQryFields());

        if (qryFieldsTmp.length == 0) {
            throw new DBException("there are no query fields");
        }

        StringBuffer sbf = new StringBuffer(80);

        sbf.append("SELECT ");

        sbf.append(this.doEntityNameBySqlKey(connCfg, qryFieldsTmp[0]));
        for (int i = 1; i < qryFieldsTmp.length; i++) {
            sbf.append(',').append(this.doEntityNameBySqlKey(connCfg, qryFieldsTmp[i]));
        }

        /* 拼从何处取FROM XXX***/
        sbf.append(" FROM ");

        if (!dbi.isVirtual()) {
            getFullTableName(sbf, DBID, tableName);
        } else {/**把虚拟表对应的SQL作子查询作处理*/
            // A virtual table's own SQL becomes a subquery aliased T, so the same select list and
            // conditions work against it.
            sbf.append("(").append(dbi.getSql()).append(") T");
        }

        /* 拼取数据位置WHERE XXX*****/
        sbf.append(" WHERE ");

        // 起始index=1
        switch (qryInfor.getKind()) {
            // Single key: one "?" typed with the key column's metadata type and bound with the key
            // value.
            case 1: {
                /* 单主键 */

                sbf.append(qryInfor.getKeyField()).append("=?");

                /* 拼语句并取数据 */
                PreParamStatement ppst = new PreParamStatement(sbf.toString(), 1);

                // The metadata index gives the column type that the parameter is declared with.
                int fieldIndex = dbi.getFieldIndex(qryInfor.getKeyField());

                ppst.setTypeAndData(1, fieldTypes[fieldIndex], qryInfor.getKeyValue());
                obj = (DBTableObject) DBOperImpl.executePreQuery(conn, ppst, connCfg, DBOperImpl.QUERY_MODE_TABLEOBJ);
                // Later overwritten when the metadata itself declares exactly one key field.
                obj.setKeyField(qryInfor.getKeyField());
                /* 单主键 */

                break;

            }

            // All key fields joined with AND; parameter i+1 takes getKeyValues()[i], so the value
            // array must be at least as long as the key array.
            case 2: {
                /* 多主键 */
                String[] keyFieldsTmp = qryInfor.getKeyFields();
                sbf.append(keyFieldsTmp[0]).append("=?");
                for (int i = 1; i < keyFieldsTmp.length; i++) {
                    sbf.append(" AND ").append(keyFieldsTmp[i]).append("=?");
                }

                PreParamStatement ppst = new PreParamStatement(sbf.toString(), keyFieldsTmp.length);

                for (int i = 0; i < keyFieldsTmp.length; i++) {
                    int fieldIndex = dbi.getFieldIndex(keyFieldsTmp[i]);

                    ppst.setTypeAndData(i + 1, fieldTypes[fieldIndex], qryInfor.getKeyValues()[i]);
                }

                obj = (DBTableObject) DBOperImpl.executePreQuery(conn, ppst, connCfg, DBOperImpl.QUERY_MODE_MULTITABLEOBJ);

                ((DBTableObject_MultiKey) obj).setKeyFields(keyFieldsTmp);

                /* 多主键* */
                break;
            }

            // Equality on each located field plus an optional ORDER BY, run through the static
            // query so page info is honoured; values come from getFltValues by position.
            case 3: {
                /* 复杂 */
                String[] fltFieldsTmp = qryInfor.getFltFields();
                sbf.append(fltFieldsTmp[0]).append("=?");

                for (int i = 1; i < fltFieldsTmp.length; i++) {
                    sbf.append(" AND ").append(fltFieldsTmp[i]).append("=?");
                }

                /* 是否需要order by */
                String orderStr = qryInfor.getOrderStr();
                if (orderStr != null && !orderStr.equals("")) {
                    sbf.append(" ORDER BY ").append(orderStr);
                }

                String sql = sbf.toString();

                RecPageInfor rpi = qryInfor.getRpi();

                PreParamStatement ppst = new PreParamStatement(sql, fltFieldsTmp.length);

                for (int i = 0; i < fltFieldsTmp.length; i++) {
                    int fieldIndex = dbi.getFieldIndex(fltFieldsTmp[i]);

                    ppst.setTypeAndData(i + 1, fieldTypes[fieldIndex], qryInfor.getFltValues()[i]);
                }

                obj = getTableObjectByPreSQL(conn, ppst, rpi, connCfg).getTabobj();
                /* 复杂* */
                break;
            }

            // Free filter appended verbatim; a null or empty filter becomes "1=1" so the WHERE
            // stays valid. Example: filter "AGE>30" and order "NAME" give "... WHERE AGE>30 ORDER
            // BY NAME".
            case 4: {
                /* 复杂2 */
                String fltStr = qryInfor.getFltStr();
                if (fltStr != null && !fltStr.equals("")) {
                    sbf.append(fltStr);
                } else {
                    sbf.append("1=1");
                }

                /* 是否需要order by */
                String orderStr = qryInfor.getOrderStr();
                if (orderStr != null && !orderStr.equals("")) {
                    sbf.append(" ORDER BY ").append(orderStr);
                }

                RecPageInfor rpi = qryInfor.getRpi();

                /* 拼语句并取数据 */
                PreParamStatement ppst = PreParamStatement.newInstance(sbf.toString());

                obj = getTableObjectByPreSQL(conn, ppst, rpi, connCfg).getTabobj();
                /* 复杂2* */
                break;
            }

            default:
                // Kinds other than 1 to 4 are rejected after the SELECT text was started but
                // before anything runs.
                throw new DBException("not support query kind:" + qryInfor.getKind());
        }

        if (obj != null) {
            obj.setTableName(tableName);
            obj.setTabInfo(dbi);

            String[] tmps = dbi.getKeyFields();
            // Only metadata with exactly one key sets the key field; multi-key metadata leaves it
            // as the query left it.
            if (tmps != null && tmps.length == 1) {
                obj.setKeyField(tmps[0]);
            }

            /* 针对DisplayName和isVisible进行设定 */
            DBTableColumn tabColumn = obj.getColInfor();
            tabColumn.setTabInfo(dbi);
            // Display name and visibility come from the field definition of the same name; columns
            // without a definition keep their current values.
            for (int i = 0; i < tabColumn.size(); i++) {
                DBTableColumn.OneColumnInfor colInfo = tabColumn.getColumnInfo(i);

                TabFieldDef fldDef = dbi.getFieldDef(colInfo.fieldName);

                if (fldDef != null) {
                    colInfo.displayName = fldDef.getLabelStr();
                    colInfo.visible = fldDef.isVisible();
                }
            }
        }
        /* 传入objFilter */
        if (this.objFilter != null) {
            obj.setObjFilter(this.objFilter);
        }

        return obj;
    }

    /**
     * Opens its own connection and passes TRANSACTION_NONE as the requested level, then restores
     * and closes in the same order as the DBID-based getTableObjectByPreSQL.
     */
    public DBTableObject getTableObject(DBTableQueryInfor qryInfor) {
        ConnectionCfg connCfg = this.getConn.getConnectionCfg(qryInfor.getDBID());
        Connection conn = this.getConn.getConnection(qryInfor.getDBID());
        try {

            int resetTransIso = DBOperImpl.setConnectionProp(conn, connCfg,
                    Connection.TRANSACTION_NONE);
            try {
                return getTableObject(conn, qryInfor, connCfg);
            } finally {
                if (resetTransIso != Connection.TRANSACTION_NONE) {
                    try {
                        conn.setTransactionIsolation(resetTransIso);
                    } catch (SQLException e) {
                        throw new DBException(e);
                    }
                }
            }

        } finally {
            this.getConn.closeConnection(conn, connCfg);
        }
    }

    /**
     * Runs a mixed list in order on one connection: table objects through the private
     * executeTabObject, plain SQL strings, PreParamStatement and PreParamStat entries as
     * statements. Any other element type throws and stops the remaining entries. The list is
     * returned as passed in.
     */
    private List<?> executeTableObjects(Connection conn, String DBID, List<?> tabList,
            ConnectionCfg connCfg) {
        PreParamStatement staticPpst = null;
        for (int i = 0; i < tabList.size(); i++) {
            Object o = tabList.get(i);
            if (o instanceof DBTableObject) {// DBTableObject
                DBTableObject obj = (DBTableObject) o;
                this.executeTabObject(conn, DBID, obj);
            } else if (o instanceof String) {// 静态SQL语句
                String s = (String) o;
                // Plain SQL strings share one PreParamStatement whose SQL is replaced for each
                // string after the first.
                if (staticPpst == null)// 如果没定义,应该是第一次进行定义
                {
                    staticPpst = PreParamStatement.newInstance(s);
                } else {
                    staticPpst.setPreSql(s);
                }

                DBOperImpl.executePreSQL(conn, staticPpst, connCfg);
            } else if (o instanceof PreParamStatement) {// 动态SQL语句
                PreParamStatement ppst = (PreParamStatement) o;

                DBOperImpl.executePreSQL(conn, ppst, connCfg);
            } else if (o instanceof PreParamStat) {// 动态SQL语句
                PreParamStatement ppst = ((PreParamStat) o).toPreParamStatement();

                DBOperImpl.executePreSQL(conn, ppst, connCfg);
            } else {
                throw new DBException("not support dataType:" + o.getClass().getName());
            }
        }
        return tabList;
    }

    /**
     * One transaction around the whole list: a failure in any entry triggers rollback for the
     * batch and is rethrown; the connection is closed in finally.
     */
    public List<?> executeTableObjects(String DBID, List<?> tabList) {
        ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
        DBOperImpl.chkDBReadOnly(connCfg);

        DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(this.getConn, DBID);
        trans.begin();
        Connection conn = null;
        try {
            conn = this.getConn.getConnection(DBID);
            executeTableObjects(conn, DBID, tabList, connCfg);
            trans.commit();
            return tabList;
        } catch (RuntimeException e) {
            trans.rollback(e);
            throw e;
        } finally {
            if (conn != null) {
                this.getConn.closeConnection(conn, connCfg);
            }
        }
    }

    public List<?> executeTableObjects(List<?> tabList) {
        return this.executeTableObjects(null, tabList);
    }

    /**
     * Checks read-only, then asks the generator factory for kind 3 with {DBID, sequence name}; a
     * null DBID is passed into that array unchanged.
     */
    public long getNextSeqValue(String DBID, String seqName) {
        ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
        DBOperImpl.chkDBReadOnly(connCfg);

        IdentifierGeneratorFactory factry = (IdentifierGeneratorFactory) ObjFactory.getInstance()
                .getObjectByKey("IdentifierGeneratorFactory");
        String[] paramArr = { DBID, seqName };

        return factry.getNextLong(3, paramArr);
    }

    public long getNextSeqValue(String seqName) {
        return this.getNextSeqValue(null, seqName);
    }

    /**
     * Only prints a message; no state changes, transactions are always handled by
     * DBOperTransaction.
     */
    public void setSelfCtrlTrans(boolean selfCtrlTrans) {
    	System.out.println("DBTableOpperImpl.setSelfCtrlTrans NOOP");
    }

    public GetDBTableInfor getGetTabInfor() {
        return this.getTabInfor;
    }

    /**
     * Chooses the statement by product: DB2 at version 9.7 or later uses "TRUNCATE TABLE ...
     * IMMEDIATE", ORACLE uses "TRUNCATE TABLE", everything else falls back to "DELETE FROM". The
     * config is dereferenced, so an unknown DBID with no config fails here.
     */
    public void truncateTable(String DBID, String tabName) {
        ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
        DBOperImpl.chkDBReadOnly(connCfg);

        String dbProd = connCfg.getDbProduct();

        String fullTabName = getFullTableName(DBID, tabName);

        PreParamStatement ppst = null;
        if ("DB2".equals(dbProd)) {
            // An older DB2, e.g. version 9.5, leaves ppst null and so gets DELETE FROM.
            if (connCfg.getDbVer() >= 9.7) {
                String sql = "TRUNCATE TABLE " + fullTabName + " IMMEDIATE";
                ppst = new PreParamStatement(sql);
            }
        } else if ("ORACLE".equals(dbProd)) {
            String sql = "TRUNCATE TABLE " + fullTabName;
            ppst = new PreParamStatement(sql);
        }

        if (ppst == null) {
            String sql = "DELETE FROM " + fullTabName;
            ppst = new PreParamStatement(sql);
        }

        // Runs on its own connection with no DBOperTransaction around it.
        Connection conn = this.getConn.getConnection(DBID);
        try {
            DBOperImpl.executePreSQL(conn, ppst, connCfg);
        } finally {
            this.getConn.closeConnection(conn, connCfg);
        }
    }

    /**
     * @return the objFilter
     */
    public DBTabObjFilter getObjFilter() {
        return objFilter;
    }

    /**
     * @param objFilter
     *            the objFilter to set
     */
    public void setObjFilter(DBTabObjFilter objFilter) {
        this.objFilter = objFilter;
    }

    /**
     * A table counts as present when the metadata lookup succeeds; only NoSuchElementException
     * means absent, any other exception propagates.
     */
    public boolean hasTable(String DBID, String tabName) {
        if (DBID == null) {
            DBID = this.getConn.getDftDBID();
        }

        try {
            this.getTabInfor.getTabInfor(DBID, tabName);
        } catch (NoSuchElementException e) {
            return false;
        }

        return true;
    }
}
