/*
 * Opens a new JDBC connection from the registered driver on every request, keeping only one
 * DBConnectSet per database id, with no pool and no monitor. newConnection is the hook the base
 * class calls, and it refuses while stop is set. close only sets that flag, so close followed by
 * start serves again with the same sets. Configs are kept in the base class next to the set map,
 * and forceConnection closes a connection directly instead of returning it anywhere.
 */
package com.syvalor.dboperate.dbconnect;

import com.syvalor.dboperate.AbstractGetConnection;
import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.dbtable.DBTableOperImpl;
import com.syvalor.dboperate.dbtable.define.DBTableDefineCfg;
import com.syvalor.dboperate.dbtable.define.GetDBTableInfor;
import com.syvalor.dboperate.dbtable.define.TableDefineCfg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 连接管理工厂 ----不使用连接池,每次直接从驱动获取新连接
 *
 */
public class DBConnectNoPoolFactory extends AbstractGetConnection {
	
	private HashMap<String,DBConnectSet> dbMap;
	/**
	 * Read by newConnection without a lock, so it is volatile: a stop set on another thread is
	 * then seen.
	 */
	volatile boolean stop = false;
	
	HashMap<String,DBConnectSet> getDbMap() { return dbMap; }
	
	/**
	 * Nothing is closed here because open connections are not tracked; the sets and their drivers
	 * stay registered.
	 */
	public void close() { stop = true; }
	
	public void start() {
		if (stop) stop = false;
	}
	
	/**
	 * Order: deregister the driver, remove the entry, clear the default id if it matches, then
	 * drop the config. An unknown ID does nothing.
	 */
	public void forceClearConnSet(String ID) {
		DBConnectSet dbSet = this.dbMap.get(ID);
		if (dbSet != null) {
			dbSet.deregisterJdbcDriver(logger);//撤销驱动
			this.dbMap.remove(ID);
			if (ID.equals(dftDBID)) dftDBID = null;
			removeConnectionCfg(ID);
		}
	}
	
	public void forceClearConnSet() {
		// The ids are copied first because forceClearConnSet(String) removes entries from dbMap
		// while this loop runs.
		ArrayList<String> dbIdList = new ArrayList<String>(dbMap.size());
		Iterator<String> itr = dbMap.keySet().iterator();
		while (itr.hasNext()) dbIdList.add(itr.next());
		for (int i=0;i<dbIdList.size();i++) {
			this.forceClearConnSet(dbIdList.get(i));
		}
		this.getDbMap().clear();
		dftDBID = null;
		removeAllConnectionCfg();
	}
	
	public DBConnectNoPoolFactory() { dbMap = new HashMap<String,DBConnectSet>(); }
	
	public boolean checkDBConnSetExist(String ID) { return dbMap.containsKey(ID); }
	
	public void putDBConnectSet(DBConnectSet set) { 
		if (!checkDBConnSetExist(set.ID)) {
			dbMap.put(set.ID, set);
			// The base-class setter is called directly, which skips this class's own existence
			// check; the set was only just added, so that check would pass anyway.
			super.setConnectionCfg(set.connCfg);
		}else throw new RuntimeException("DB Set ID:"+set.ID+" is already exist");
	}
	
	public void overrideDBConnectSet(DBConnectSet set) { 
		if (checkDBConnSetExist(set.ID)) {
			// The old set is only replaced in the map; its driver is not deregistered here.
			dbMap.put(set.ID, set);
			super.setConnectionCfg(set.connCfg);
		}else throw new RuntimeException("DB Set ID:"+set.ID+" is not exist");
	}
	
	protected Connection newConnection(String DBID) {
		 if (!stop) {
			 DBConnectSet dbSet = this.dbMap.get(DBID);
			 if (dbSet == null) 
				 throw new DBException("Database ID:"+DBID+" is not found");
			 dbSet.chkAndLoadJdbcDriver(clslder);
			 try {
				// The connection comes straight from the driver with the set's url and properties.
				// Under JDBC, a driver that does not accept the url returns null, and that null
				// goes back to the caller. A SQLException is wrapped in the unchecked DBException.
				return dbSet.driver.connect(dbSet.url, dbSet.properties);
			} catch (SQLException e) {
				throw new DBException(e);
			}
		 }else throw new DBException("DBConnectFactory is stopped");
	}
	
	private ClassLoader clslder;

	/**
	 * cfg only gives the usage count to lower. The connection is simply closed.
	 */
	public void forceConnection(Connection conn, ConnectionCfg cfg) {
		// The count is lowered before close, so it drops even when close throws.
		cfg.getDboperMonitor().DecUseConnCnt();
		try {
			conn.close();
		}catch(SQLException e) {
			throw new DBException(e);
		}
	}
	
	public String toString() {
		String s = "Factory's State:"+(stop?"stop":"run")+"\n"+"maintain dbpool:\n";
		Collection<DBConnectSet> values = this.getDbMap().values();
		Iterator<DBConnectSet> iter = values.iterator();
		while (iter.hasNext()) {
			DBConnectSet dbSet = iter.next();
			// The newline is added only between entries, so the text ends with the last set.
			if (iter.hasNext()) s += dbSet.toString()+"\n";
			else s += dbSet.toString();
		}
		return s;
	}
	
	public void putDBConnectSet(String ID,String jdbcDriverCls,String url,String user,String pwd,String schema, String product) {
		DBConnectSet set = new DBConnectSet(ID,jdbcDriverCls,url,user,pwd,schema,product);
		this.putDBConnectSet(set);
	}
	
	public DBConnectNoPoolFactory testSetup() {
		if (!checkDBConnSetExist("main")) {
			DBConnectSet set = new DBConnectSet("main","COM.ibm.db2.jdbc.app.DB2Driver","jdbc:db2:HRLOCAL","dbuser","<password>","userid","DB2");
			this.putDBConnectSet(set);
			set = new DBConnectSet("test","COM.ibm.db2.jdbc.app.DB2Driver","jdbc:db2:HR","userid","<test-password>","userid","DB2");
			this.putDBConnectSet(set);
			this.setDftDBID("main");
		}
		return this;
	}

	public ClassLoader getClslder() {
		return clslder;
	}

	public void setClslder(ClassLoader clslder) {
		this.clslder = clslder;
	}
	
	public void setConnectionCfg(ConnectionCfg cfg) {
		// A config is only accepted for an id that is already registered. It is stored in the base
		// class and also on that DBConnectSet.
		DBConnectSet dbSet = this.dbMap.get(cfg.getDBID());
		if (dbSet == null) {
			throw new DBException("Database ID:"+cfg.getDBID()+" is not found");
		}
		super.setConnectionCfg(cfg);
		dbSet.connCfg = cfg;
	}
	
	/**
	 * Manual check: registers one database, asks whether a table exists, then clears every set,
	 * which deregisters the driver.
	 */
	public static void main(String[] args) throws Exception{
		DBConnectNoPoolFactory dbConFact = new DBConnectNoPoolFactory();
		dbConFact.setDftDBID("main");
		dbConFact.putDBConnectSet("main", "com.ibm.db2.jcc.DB2Driver", 
				"jdbc:db2://127.0.0.1:50000/appframe", "appuser", 
				"<password>", "userid", "DB2");
		TableDefineCfg tdc = new DBTableDefineCfg(dbConFact);
		GetDBTableInfor gti = new GetDBTableInfor(tdc);
		DBTableOperImpl toi = new DBTableOperImpl(gti);
		System.out.println(toi.hasTable(null, "SYS_USER"));
		dbConFact.forceClearConnSet();
	}
}
