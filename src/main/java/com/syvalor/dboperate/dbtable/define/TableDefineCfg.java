package com.syvalor.dboperate.dbtable.define;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.dbtable.define.impl.TabInfoDBLoader;
import com.syvalor.util.obj.ObjectPool;

import java.sql.Connection;

/**
 * 获取配置信息接口
 *
 */
public interface TableDefineCfg {
	
	/**
	 * 获取加载数据库中的信息的加载器。
	 * @param DBID 数据库标识。
	 * @return 加载数据库中的信息的加载器。
	 */
	public TabInfoDBLoader getTabInfoDBLoader(String DBID);

	
	/**
	 * 重新读取表配置文件并清空表缓存数据内容。
	 */
	public void reloadConfig();
	
	/**
	 * 重新读取指定数据库表配置。
	 * @param db 数据库标识
	 * @param table 表名。
	 */
	public void reloadConfig(String db,String table);
	
	/**
	 * 获取定义信息的缓存。键由数据库标识与表名或报表名组合而成。
	 * @return 定义信息的缓存。
	 */
	public ObjectPool getDBDefObjPool();
	
	/**
	 * 获取缓存清理策略。
	 * @return 缓存清理策略。
	 */
	public ObjectPool.LRUShrink getDbPoolShink();
	
	/**
	 * 放入数据库定义信息到缓存中。
	 * @param key key，有多组件时自己做组合
	 * @param def 数据库定义信息。
	 */
	public void putDefToPool(Object key,Object def);
	
	
	/**
	 * 获取数据连接生成类。
	 * @return 数据连接生成类。
	 */
	public GetConnection getGetConnection();

	
	/**
	 * 
	 * 获取物理库表全名。
	 * 
	 * @param dbID 数据库标识
	 * @param tabName 表名
	 * @return 表全名
	 */
	public String getFullName(String dbID,String tabName);
	
	/**
	 * 
	 * 获取物理库表全名。
	 * @param sbf 接收表全名的缓冲区
	 * @param dbID 数据库标识
	 * @param tabName 表名
	 */
	public  void getFullName(StringBuffer sbf,String dbID, String tabName);
	
	/**
	 * 创建指定表的配置信息。
	 * @param conn jdbc连接
	 * @param db 数据库标识
	 * @param table 表名。
	 * @return 表的配置信息
	 */
	public DBTableInfor createTabInfor(Connection conn,String db,String table);

	/**
	 * 创建指定表的配置信息。
	 * @param db 数据库标识
	 * @param table 表名。
	 * @return 表的配置信息
	 */
	public DBTableInfor createTabInfor(String db,String table);

}
