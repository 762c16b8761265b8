package com.syvalor.dboperate.dbtable.define;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.dbtable.define.impl.TabInfoDBLoader;
import com.syvalor.dboperate.dbtable.replacedata.RDCfg;
import com.syvalor.util.obj.ObjectPool;

import java.sql.Connection;

/**
 * 获取表的配置信息。
 */
public final class GetDBTableInfor {
	
	public GetDBTableInfor(TableDefineCfg tabCfg) {
		this.tabCfg=tabCfg;
		this.getConn=this.tabCfg.getGetConnection();
		// Configuration is reloaded at construction time, before any lookup.
		tabCfg.reloadConfig();
	}

	private TableDefineCfg tabCfg;
	
	public TabInfoDBLoader getTabInfoDBLoader(String DBID) {
		return tabCfg.getTabInfoDBLoader(DBID);
	}

	private GetConnection getConn;
	
	public GetConnection getGetConnection() {
		return getConn;
	}
	
	/**
	 * 
	 * 获取物理库表全名。
	 * 
	 * @param db 数据库标识
	 * @param table 表名
	 * @return 表全名
	 */
	public String getFullName(String db,String table)
	{
		return tabCfg.getFullName(db,table);
	}
	
	/**
	 * 
	 * 获取物理库表全名。
	 * @param sbf 接收表全名的缓冲区
	 * @param db 数据库标识
	 * @param table 表名
	 */
	public  void getFullName(StringBuffer sbf,String db, String table) {
		tabCfg.getFullName(sbf,db,table);
	}
	public final static String DEFAULT_KEYNAME = "GetDBTableInfor";

	/**
	 * 获取默认数据库中表的配置信息。
	 * @param table 表名。
	 * @return 表的配置信息
	 */
	public DBTableInfor getTabInfor(String table) {
		return getTabInfor(getConn.getDftDBID(),table);
	}
	
	/**
	 * 获取表的配置信息。
	 * @param db  数据库标识
	 * @param table 表名。
	 * @return 表的配置信息
	 */
	public DBTableInfor getTabInfor(String db,String table) {
		final String newDb;
		// A null or empty db falls back to the default database id.
		if(db==null||"".equals(db)){
			newDb=getConn.getDftDBID();
		}else{
			newDb=db;
		}
		ObjectPool op= tabCfg.getDBDefObjPool();
		String id=AbstractTableDefineCfg.defPoolKey(newDb,table);
		// newDb is a separate final local because the anonymous class can only capture final or
		// effectively final variables.
		Object obj = op.getObject(id, new ObjectPool.ObjectInstAndShrink() {
			public Object instance() {
				return tabCfg.createTabInfor(newDb,table);
			}
			public ObjectPool.ShrinkStrategy getShrink() {
				return tabCfg.getDbPoolShink();
			}
		});
		return (DBTableInfor)obj;
	}

	/**
	 * 获取表的配置信息。
	 * @param conn jdbc连接。
	 * @param db  数据库标识
	 * @param table 表名。
	 * @return 表的配置信息
	 */
	public DBTableInfor getTabInfor(final Connection conn,String db,String table) {
		final String newDb;
		if(db==null||"".equals(db)){
			newDb=getConn.getDftDBID();
		}else{
			newDb=db;
		}
		ObjectPool op= tabCfg.getDBDefObjPool();
		String id=AbstractTableDefineCfg.defPoolKey(newDb,table);
		Object obj = op.getObject(id, new ObjectPool.ObjectInstAndShrink() {
			public Object instance() {
				// conn is used only inside this callback, when the pool asks for a new instance.
				return tabCfg.createTabInfor(conn,newDb,table);
			}
			public ObjectPool.ShrinkStrategy getShrink() {
				return tabCfg.getDbPoolShink();
			}
		});
		return (DBTableInfor)obj;
	}
	
	/**
	 *
	 * 获取报表替换数据配置。
	 * @param repName 报表名。
	 * @return 报表替换数据配置。
	 */
	public RDCfg getRDCfg(String repName) {
		return getRDCfg(getConn.getDftDBID(),repName);
	}
	
	/**
	 * 获取报表替换数据配置。
	 * @param db  数据库标识
	 * @param repName 报表名。
	 * @return 报表替换数据配置。
	 */
	public RDCfg getRDCfg(String db,String repName) {
		if(db==null||"".equals(db)){
			db=getConn.getDftDBID();
		}
		ObjectPool op= tabCfg.getDBDefObjPool();
		String id=AbstractTableDefineCfg.defPoolKey(db,repName);
		// Report configs share the table pool and its key scheme. No factory is passed, so
		// this returns whatever is already stored. A DBTableInfor under the same key is no report
		// config: null is returned for it.
		Object obj = op.getObject(id);
		return obj instanceof RDCfg ? (RDCfg)obj : null;
	}

	/**
	 * 获取配置信息的描述。
	 * @return 获取配置信息的描述。
	 */
	public String getCacheTablesDesc() {
		return tabCfg.toString();
	}
	
	/**
	 * 重新读取表配置文件并清空表缓存数据内容。
	 */
	public synchronized void reloadConfig()
	{
		tabCfg.reloadConfig();
	}
}
