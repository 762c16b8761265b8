/*
 * Serves connections from DataSources registered per DBID, going through Spring's DataSourceUtils
 * so a connection bound to the current Spring transaction is reused and released with it.
 * putDataSource first validates the config through setConnectionCfg, which only accepts
 * TRANSMODE_NONE because Spring owns the transaction, and then stores the DataSource.
 * newConnection and closeConnection both find the DataSource by DBID in that map.
 */
package com.syvalor.dboperate;

import com.syvalor.util.log.AbstractLogger;

import java.sql.Connection;
import java.util.HashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * 从spring中获取连接(使用spring单独管理连接)
 */
public class GetConnectionFromSpring extends AbstractGetConnection {

	/**
	 * Plain HashMap filled by putDataSource; getDataSource returns null for a DBID that was never
	 * registered.
	 */
	private HashMap<String, DataSource>	dbIdAndSource = new HashMap<String, DataSource>();

	/**
	 * 默认构造
	 */
	public GetConnectionFromSpring() {}

	public GetConnectionFromSpring(String dftDB, String dftSchema,
			String product, int j2eeServerType,	DataSource dataSource) {
		this.dftDBID = dftDB;
		// 事务由spring控制，事务控制方式固定为1
		ConnectionCfg cfg = new ConnectionCfg(dftDB, dftSchema, product, ConnectionCfg.TRANSMODE_NONE,
				j2eeServerType);
		cfg.setSqlLogger(logger);
		putDataSource(cfg, dataSource);
	}

	/**
	 * 从spring获取连接，只能使用为“事务控制不在此”的
	 */
	public void setConnectionCfg(ConnectionCfg cfg) {
		if (cfg.getCtrlTransMode() != ConnectionCfg.TRANSMODE_NONE) {
			throw new DBException("get connection from spring,"
					+ " transmode must is none; spring control transaction!");
		}
		super.setConnectionCfg(cfg);
	}

	public void putDataSource(ConnectionCfg cfg, DataSource dataSource) {
		// Validation runs before the map put, so a config with another transaction mode throws and
		// its DataSource is never stored.
		setConnectionCfg(cfg);
		dbIdAndSource.put(cfg.getDBID(), dataSource);
		String msg = "GetConnectionFromSpring.putDataSource" + "[DBID:"
				+ cfg.getDBID() + ",dataSource:" + dataSource + "]";
		AbstractLogger.warnMsg(logger, msg);
	}

	private DataSource getDataSource(String DBID) {
		return dbIdAndSource.get(DBID);
	}

	protected Connection newConnection(String DBID) {
		try {
			return DataSourceUtils.getConnection(getDataSource(DBID));
		} catch (CannotGetJdbcConnectionException e) {
			// Spring's unchecked exception is rewrapped as DBException with the DBID appended,
			// keeping the cause.
			throw new DBException(e.getMessage() + ";can't get connection:"
					+ DBID, e);
		}
	}

	public void closeConnection(Connection conn, ConnectionCfg cfg) {
		// The hook runs while the connection is still usable; releaseConnection then closes it or,
		// if it belongs to a Spring transaction, leaves it open for that transaction.
		beforeCloseConnection(conn, cfg);
		DataSourceUtils.releaseConnection(conn, getDataSource(cfg.getDBID()));
	}
}
