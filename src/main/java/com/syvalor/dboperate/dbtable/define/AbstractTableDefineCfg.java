/*
 * Base for table-definition configs: it builds table structure objects (DBTableInfor) from
 * database metadata and keeps them in its own object pool under a shrink policy. For each database
 * ID it picks a metadata loader by the connection's product name and keeps that loader permanently
 * in the shared ObjFactory pool, so loaders are shared by every instance. A structure is built
 * either through the loader or from the metadata of a query's result set. Definitions must be
 * stored with putDefToPool under defPoolKey keys before genChildTabs runs, because it finds
 * parents by those keys and links them to their children.
 */
package com.syvalor.dboperate.dbtable.define;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.dbtable.define.impl.AccessTabInfoDBLoader;
import com.syvalor.dboperate.dbtable.define.impl.DB2TabInfoDBLoader;
import com.syvalor.dboperate.dbtable.define.impl.ExcelTabInfoDBLoader;
import com.syvalor.dboperate.dbtable.define.impl.GeneralTabInfoDBLoader;
import com.syvalor.dboperate.dbtable.define.impl.OracleTabInfoDBLoader;
import com.syvalor.dboperate.dbtable.define.impl.TabInfoDBLoader;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.util.obj.ObjFactory;
import com.syvalor.util.obj.ObjectPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 表结构配置基础类.
 */
public abstract class AbstractTableDefineCfg implements TableDefineCfg {
    /**
     * 缓存配置表的对象池.
     */
    protected ObjectPool dbObjPool;

    /**
     * 获得数据库联接工厂对象.
     */
    protected GetConnection getConn;

    /**
     * 数据库缓存时间，默认为2小时.
     */
    protected ObjectPool.LRUShrink dbPoolShink;

    /**
     * 采用注入方式获得数据库联接工厂接口(必须).
     *
     * @param getConn GetConnection 数据库联接工厂接口
     */
    AbstractTableDefineCfg(GetConnection getConn) {
        // Each instance gets its own definition pool, while loaders live in the global ObjFactory
        // pool.
        this.getConn = getConn;
        this.dbObjPool = new ObjectPool("tabDefObjPool");
        // The shrink policy is built once and passed with every putDefToPool call, so all cached
        // definitions share the same 2 * 3600 setting.
        this.dbPoolShink = new ObjectPool.LRUShrink(2 * 3600L);
    }

    /**
     * 获得数据库联接工厂对象.
     *
     * @return GetConnection 数据库联接工厂对象
     */
    public GetConnection getGetConnection() {
        return this.getConn;
    }

    /**
     * The key of a definition in the pool: the db length, a colon, db and the definition name, so
     * "db1"+"ab" and "db1a"+"b" give different keys.
     */
    public static String defPoolKey(String db, String name) {
        // Worked example: ("db1", "ab") gives "3:db1ab" and ("db1a", "b") gives "4:db1ab".
        // String.valueOf turns a null db into "null", giving "4:null" plus the name rather than
        // throwing.
        return String.valueOf(db).length() + ":" + db + name;
    }

    public void putDefToPool(Object keyName, Object value) {
        this.dbObjPool.putObject(keyName, value, this.dbPoolShink);
    }

    /**
     * 获得指定数据库ID的数据库表信息加载对象.
     *
     * @param DBID 数据库ID
     * @return TabInfoDBLoader 数据库表信息加载对象
     */
    public TabInfoDBLoader getTabInfoDBLoader(String DBID) {
        // The pool is the process-wide one from ObjFactory, so a loader is keyed only by DBID and
        // is reused by every config instance.
        ObjectPool op = ObjFactory.getInstance().getObjPool();
        Object keyName = new StringBuilder("TabInfoDBLoader_").append(DBID).toString();
        Object obj = op.getObject(keyName);
        TabInfoDBLoader dbLoader = null;
        if (obj == null) {
            // Double-checked lookup: the second getObject inside the class-level lock stops two
            // threads that both missed from each creating and storing a loader.
            synchronized (AbstractTableDefineCfg.class) {
                obj = op.getObject(keyName);
                if (obj == null) {
                    // 按数据库产品类型创建对应的加载对象并永久缓存
                    ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
                    dbLoader = null;
                    // The product match is exact and case-sensitive. A null product, or a value
                    // such as "oracle", falls through to GeneralTabInfoDBLoader.
                    if ("ORACLE".equals(connCfg.getDbProduct())) {
                        dbLoader = new OracleTabInfoDBLoader(this.getConn);
                    } else if ("DB2".equals(connCfg.getDbProduct())) {
                        dbLoader = new DB2TabInfoDBLoader(this.getConn);
                    } else if ("ACCESS".equals(connCfg.getDbProduct())) {
                        dbLoader = new AccessTabInfoDBLoader(this.getConn);
                    } else if ("EXCEL".equals(connCfg.getDbProduct())) {
                        dbLoader = new ExcelTabInfoDBLoader(this.getConn);
                    } else {
                        dbLoader = new GeneralTabInfoDBLoader(this.getConn);
                    }
                    // The loader is stored with putForeverObject, not with the definition shrink
                    // policy, and reloadConfig only clears the definition pool.
                    op.putForeverObject(keyName, dbLoader);
                    return dbLoader;
                } else {
                    return (TabInfoDBLoader) obj;
                }
            }
        } else {
            return (TabInfoDBLoader) obj;
        }
    }

    /**
     * 获得带schema全名.
     *
     * @param db        数据库ID
     * @param tableName 表名
     * @return String 带schema全名
     */
    public String getFullName(String db, String tableName) {
        // A dot anywhere in the name counts as an existing schema, so "HR.EMP" is returned as is.
        // "EMP" with default schema "APP" becomes "APP.EMP", and with a null or empty default it
        // stays "EMP".
        if (tableName.indexOf('.') == -1) {
            String schema = this.getConn.getDftSchema(db);
            if (schema != null && !"".equals(schema)) {
                return new StringBuilder(schema).append('.').append(tableName).toString();
            } else {
                return tableName;
            }
        }
        return tableName;
    }

    /**
     * 获得带schema全名.
     *
     * @param sbf       全名字符缓存对象
     * @param db        数据库ID
     * @param tableName 表名
     */
    public void getFullName(StringBuffer sbf, String db, String tableName) {
        // This follows the same rules as the String overload but appends to the caller's buffer;
        // nothing is cleared first.
        if (tableName.indexOf('.') == -1) {
            String schema = this.getConn.getDftSchema(db);
            if (schema != null && !"".equals(schema)) {
                sbf.append(schema).append('.').append(tableName);
            } else {
                sbf.append(tableName);
            }
        } else {
            sbf.append(tableName);
        }
    }

    /**
     * 创建表结构信息对象.
     *
     * @param db    数据库ID
     * @param table 表名
     * @return DBTableInfor 表结构信息对象
     */
    public DBTableInfor createTabInfor(String db, String table) {
        Connection conn = this.getConn.getConnection(db);
        try {
            return createTabInfor(conn, db, table);
        } finally {
            // The connection is released in finally, so it is returned even when the lookup
            // throws, such as with NoSuchElementException.
            this.getConn.closeConnection(conn, this.getConn.getConnectionCfg(db));
        }
    }

    /**
     * 创建表结构信息对象.
     *
     * @param conn  数据库联接
     * @param db    数据库ID
     * @param table 表名
     * @return DBTableInfor 表结构信息对象
     */
    public DBTableInfor createTabInfor(Connection conn, String db, String table) {
        DBTableInfor dbi = new DBTableInfor();
        dbi.setDb(db);
        dbi.setTableName(table);
        // The label is set before the schema is split off, so "HR.EMP" keeps "HR.EMP" as its label
        // and table name.
        dbi.setTableLabel(table);

        //判断表名是否带schema名
        TabInfoDBLoader dbLoader = this.getTabInfoDBLoader(db);
        String schema = this.getConn.getDftSchema(db);
        int index = table.indexOf('.');
        if (index != -1) {
            // The split is at the first dot: "A.B.C" gives schema "A" and table "B.C". An explicit
            // schema overrides the default from getDftSchema.
            schema = table.substring(0, index);
            table = table.substring(index + 1);
        }

        TabFieldDef[] flds = null;
        // 未指定schema时采用联接配置的默认schema
        if (schema == null || schema.length() == 0) {
            ConnectionCfg connCfg = getConn.getConnectionCfg(db);
            // This is a second fallback: the connection config's own default schema, used when
            // GetConnection gave none.
            schema = connCfg.getDftSchema();
        }
        // With no schema at all, fields come from a select expression and fillTableInfo is
        // skipped, so only the fields are filled in on dbi.
        if (schema == null || schema.length() <= 0) {
            // 采用select表达式，得到字段的类型
            flds = dbLoader.getTableFieldsBySql(db, schema, table);
        } else {
            dbLoader.fillTableInfo(dbi, schema, table);
            flds = dbLoader.getTableFields(db, schema, table);
        }

        // A missing or empty field list is treated as "table not found". The message carries the
        // table name after the schema has been removed.
        if (flds == null || flds.length == 0) {
            throw new NoSuchElementException("not found table[" + table
                    + "] on db[" + db + "]");
        }
        dbi.setFieldDefs(new ArrayList<TabFieldDef>(flds.length));

        //记录主键信息，主键以逗号分隔
        String keys = "";
        // Fields are copied in loader order. Key names are joined in that same order, so key
        // fields ID and CODE give "ID,CODE" and then {"ID","CODE"}.
        for (int i = 0; i < flds.length; i++) {
            if (flds[i].isKeyField()) {
                if (keys.equals("")) {
                    keys = flds[i].getFieldName();
                } else {
                    keys = keys + "," + flds[i].getFieldName();
                }
            }
            dbi.getFieldDefs().add(flds[i]);
        }
        // With no key fields, setKeyFields is never called, so dbi keeps whatever default
        // DBTableInfor has.
        if (!keys.equals("")) {
            dbi.setKeyFields(keys.split(","));
        }
        return dbi;
    }

    /**
     * 采用执行查询表达式，得到实体对象操作.
     *
     * @param conn  数据库联接
     * @param db    数据库ID
     * @param table 表名
     * @param sql   查询表达式
     * @return DBTableInfor 表结构信息
     */
    protected DBTableInfor createTabInforBySql(Connection conn, String db,
                                               String table, String sql) {
        DBTableInfor tabi = new DBTableInfor();
        tabi.setDb(db);
        tabi.setTableName(table);
        tabi.setTableLabel(table);

        Statement stat = null;
        ResultSet rst = null;
        try {
            // Only the result set metadata is read; no rows are fetched. The caller owns conn, and
            // this method never closes it.
            stat = conn.createStatement();
            rst = stat.executeQuery(sql);

            ResultSetMetaData rstm = rst.getMetaData();
            int l = rstm.getColumnCount();
            tabi.setFieldDefs(new ArrayList<TabFieldDef>(l));

            for (int i = 0; i < l; i++) {
                TabFieldDef fldDef = new TabFieldDef();
                // JDBC columns are 1-based, hence i + 1. Names are upper-cased, and the label
                // starts as that upper-cased name.
                fldDef.setFieldName(rstm.getColumnName(i + 1).toUpperCase());
                fldDef.setLabelStr(fldDef.getFieldName());
                fldDef.setFieldType(rstm.getColumnType(i + 1));
                fldDef.setFieldSize(rstm.getColumnDisplaySize(i + 1));
                fldDef.setFieldScale(rstm.getScale(i + 1));
                tabi.getFieldDefs().add(fldDef);
            }
            return tabi;
        } catch (SQLException e) {
            // SQLException is wrapped in the unchecked DBException, so callers do not need to
            // declare it.
            throw new DBException(e);
        } finally {
            // The result set is closed before the statement. An SQLException thrown while closing
            // is swallowed, so it cannot replace the result or the DBException already thrown.
            try {
                if (rst != null) {
                    rst.close();
                }
                if (stat != null) {
                    stat.close();
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * 采用执行查询表达式，得到实体对象操作.
     *
     * @param db    数据库ID
     * @param table 表名
     * @param sql   查询表达式
     * @return DBTableInfor 表结构信息对象
     */
    protected DBTableInfor createTabInforBySql(String db, String table,
                                               String sql) {
        // A connection is opened for the given db and released in finally, as in
        // createTabInfor(String, String).
        Connection conn = this.getConn.getConnection(db);
        try {
            return createTabInforBySql(conn, db, table, sql);
        } finally {
            this.getConn.closeConnection(conn, this.getConn.getConnectionCfg(db));
        }
    }

    /**
     * 生成表结构对象的子表结构对象，子表的list。
     */
    protected void genChildTabs() {
        //生成子表对象
        Iterator<Object> itr = this.dbObjPool
                .cloneCache().keySet().iterator();
        while (itr.hasNext()) {
            Object key = itr.next();
            // The pool also holds the ReplaceData configs (RDCfg), which have no parent tables.
            Object def = this.dbObjPool.getObject(key);
            if (!(def instanceof DBTableInfor)) {
                continue;
            }
            DBTableInfor tabInfo = (DBTableInfor) def;
            if (tabInfo.getPtabRefs() != null) {
                List<DBTableInfor.PTabRefInfo> plst = tabInfo.getPtabRefs();
                for (int i = 0; i < plst.size(); i++) {
                    DBTableInfor.PTabRefInfo ptabRef = plst.get(i);
                    DBTableInfor tabTmp = (DBTableInfor) this.dbObjPool
                            .getObject(defPoolKey(tabInfo.getDb(), ptabRef.getPTableName()));
                    if (tabTmp != null) {
                        ptabRef.setPTableInfo(tabTmp);
                        // The parent's child list is created lazily with capacity 4. The child is
                        // appended and the reference also gets the parent's info.
                        List<DBTableInfor> lstTmp = tabTmp.getChildTabs();
                        if (lstTmp == null) {
                            lstTmp = new ArrayList<DBTableInfor>(4);
                            tabTmp.setChildTabs(lstTmp);
                        }
                        lstTmp.add(tabInfo);
                    } else {
                        System.err.println(new StringBuilder("Waining:没有查询到表：")
                                .append(ptabRef.getPTableName()).append("的配置信息").toString());
                    }
                }
            }
        }
    }

    /**
     * 从字段定义列表中获得字段定义对象.
     *
     * @param fieldList 字段定义列表
     * @param fieldName 字段名
     * @return TabFieldDef 字段定义对象
     */
    protected TabFieldDef getFldDefFromList(List<TabFieldDef> fieldList,
                                            String fieldName) {
        // The match is exact and case-sensitive on the field name and returns the first match. It
        // returns null when no field matches, including for an empty list.
        for (int i = 0; i < fieldList.size(); i++) {
            TabFieldDef fldDef = fieldList.get(i);
            if (fldDef.getFieldName().equals(fieldName)) {
                return fldDef;
            }
        }
        return null;
    }

    /**
     * 替换字段定义列表中的字段定义.
     *
     * @param fieldList 字段定义列表
     * @param fieldName 字段名
     * @param fldDef    字段定义对象
     */
    protected void replaceFieldDef(List<TabFieldDef> fieldList,
                                   String fieldName, TabFieldDef fldDef) {
        // The first matching entry is replaced in place, so the field keeps its position. If no
        // field matches, a RuntimeException is thrown instead of adding the field.
        for (int i = 0; i < fieldList.size(); i++) {
            TabFieldDef fldDefTmp = fieldList.get(i);
            if (fldDefTmp.getFieldName().equals(fieldName)) {
                fieldList.set(i, fldDef);
                return;
            }
        }
        throw new RuntimeException(new StringBuilder("未发现字段：").append(fieldName)
                .append("的信息").toString());
    }

    /**
     * 获得缓存器.
     *
     * @return ObjectPool 表结构缓存缓存器
     */
    public ObjectPool getDBDefObjPool() {
        return dbObjPool;
    }

    /**
     * 重新加载缓存中的配置信息.
     */
    public void reloadConfig() {
        // Only this instance's definition pool is cleared; loaders cached in the ObjFactory pool
        // stay.
        this.dbObjPool.clearCache();
    }

    /**
     * 不支持按表重新加载，调用时抛出异常.
     *
     * @param dbId      数据库ID
     * @param tableName 表名
     */
    public void reloadConfig(String dbId, String tableName) {
        throw new UnsupportedOperationException("不支持此操作！");
    }

    /**
     * 返回缓存的数据库表结构对象.
     *
     * @return String 缓存的数据库表结构信息
     */
    @Override
    public String toString() {
        // The text is whatever the definition pool's toString produces.
        return this.dbObjPool.toString();
    }

    // ----get/set---------------------------------
    public ObjectPool.LRUShrink getDbPoolShink() {
        return dbPoolShink;
    }
}
