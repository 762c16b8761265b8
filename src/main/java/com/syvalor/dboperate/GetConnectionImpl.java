/*
 * Gets connections by looking up a DataSource through JNDI on every newConnection call, using the
 * DBID itself as the JNDI name. Configs are registered once per DBID with addDBSchema.
 * getConnectionCfg maps a null or empty ID to the default DBID. For an unregistered ID it returns
 * a fresh config holding only that ID while supportDirectByJndi is true, and throws otherwise.
 */
package com.syvalor.dboperate;

import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.ObjFromJNDIFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 通过JNDI查找DataSource获取连接，使用addDBSchema添加ConnectionCfg
 */
public class GetConnectionImpl extends AbstractGetConnection {

	/**
	 * When false, getConnectionCfg throws for any DBID not added through addDBSchema.
	 */
	protected boolean supportDirectByJndi = true;

	public GetConnectionImpl() {
	}

	public GetConnectionImpl(String dftDB, String dftSchema, String product,
			int ctrlTransMode, int j2eeServerType) {
		this();
		this.dftDBID = dftDB;
		addDBSchema(dftDB, dftSchema, product, ctrlTransMode, j2eeServerType);
	}

	/**
	 * 直接使用J2EE容器创建，应用走jndi
	 */
	public GetConnectionImpl(String dftDB, String dftSchema, String product) {
		// Uses TRANSMODE_NONE and the WebLogic server type constant.
		this(dftDB, dftSchema, product, ConnectionCfg.TRANSMODE_NONE, ConnectionCfg.J2EESEVER_WEBLOGIC);
	}

	public void addDBSchema(String DBID, String schema, String product,
			int ctrlTransMode, int j2eeServerType) {
		// A duplicate DBID throws DBException; an existing config is never replaced.
		if (!hasDB(DBID)) {
			ConnectionCfg cfg = new ConnectionCfg(DBID, schema, product,
					ctrlTransMode, j2eeServerType);
			cfg.setSqlLogger(logger);
			dbConnCfgMap.put(cfg.getDBID(), cfg);

			String msg = "GetConnectionImpl.putDBConnectSet" + "[DBID:" + DBID
					+ "]";
			AbstractLogger.warnMsg(logger, msg);
		} else {
			throw new DBException(DBID + " already exist!,"
					+ "can't add it");
		}
	}

	protected Connection newConnection(String DBID) {
		// A bound object that is not a DataSource makes this cast throw ClassCastException.
		DataSource ds = (DataSource) ObjFromJNDIFactory.getInstance()
				.lookupObject(DBID);
		try {
			return ds.getConnection();
		} catch (SQLException e) {
			throw new DBException(e.getMessage() + ";can't get connection:"
					+ DBID, e);
		}
	}

	private boolean hasDB(String DBID) {
		return dbConnCfgMap.containsKey(DBID);
	}

	/**
	 * 创建只含DBID的连接配置，不在此缓存
	 */
	protected ConnectionCfg getMutableConnectionCfg(String DBID) {
		ConnectionCfg connCfg = new ConnectionCfg();
		connCfg.setDBID(DBID);
		return connCfg;
	}

	public ConnectionCfg getConnectionCfg(String ID) {
		// For example, getConnectionCfg("") and getConnectionCfg(null) both resolve to
		// getDftDBID() before the map lookup.
		if (ID == null || "".equals(ID)) {
			ID = this.getDftDBID();
		}
		if (hasDB(ID)) {
			return dbConnCfgMap.get(ID);
		} else if (supportDirectByJndi) {
			// A new object is built on each call and not stored, so changes made to it are not
			// seen by later calls.
			return getMutableConnectionCfg(ID);
		} else {
			throw new DBException(ID + " not exist");
		}
	}
}
