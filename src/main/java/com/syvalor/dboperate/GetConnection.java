/*
 * Declares how JDBC connections are handed out by database ID (DBID), with per-ID settings such as
 * schema, product, transaction mode, init SQL and server type kept in a ConnectionCfg that callers
 * pass back when closing. It extends DataSource but redeclares getConnection() without
 * SQLException, so implementations must report failures as unchecked exceptions.
 */
package com.syvalor.dboperate;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * 获取链接
 */
public interface GetConnection extends DataSource {

	/**
	 * Its value equals the simple name of the JNDI-based implementation class in this package.
	 */
	public static final String DEFAULT_KEYNAME = "GetConnectionImpl";

	/**
	 * 默认获取连接
	 */
	public Connection getConnection();

	/**
	 * 根据DBID连接数据库
	 */
	public Connection getConnection(String DBID);

	/**
	 * 获取连接后执行初始化sql
	 */
	public void setInitSql(String DBID, String initSql);

	/**
	 * 设置事务控制方式
	 */
	public void setCtrlTransMode(String DBID, int ctrlTransMode);

	/**
	 * 关闭连接
	 */
	public void closeConnection(Connection conn, ConnectionCfg cfg);

	/**
	 * 强制关闭连接
	 */
	public void forceConnection(Connection conn, ConnectionCfg cfg);

	/**获取默认连接ID*/
	public String getDftDBID();

	/**获取默认Schema*/
	public String getDftSchema();

	/**获取默认Schema*/
	public String getDftSchema(String DBID);

	/**默认数据库产品*/
	public String getDBProduct();

	/**默认数据库产品*/
	public String getDBProduct(String DBID);

	/**
	 * No-argument form of the DBID overload below, like getDftSchema and getDBProduct.
	 */
	public int getJ2eeServerType();

	/**获取应用服务器类型*/
	public int getJ2eeServerType(String DBID);

	/**
	 * 覆盖参数配置
	 */
	public void setConnectionCfg(ConnectionCfg cfg);

	/**获取连接配置*/
	public ConnectionCfg getConnectionCfg(String DBID);

	/**获取所有DBID*/
	public String[] getDBIDArray();
}
