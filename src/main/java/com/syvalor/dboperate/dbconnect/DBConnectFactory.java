/*
 * Keeps one DBConnectPool per database id and hands out pooled connections through newConnection,
 * the hook the base class calls. The first connection request starts a single DBConnectMonitor,
 * which runs every minute to free connections in each pool and, once all pools have stayed empty,
 * clears the monitor field again through closeMonitor so the next request starts a new one.
 * Setting stop makes newConnection refuse. closeImmediately also unschedules the monitor and
 * force-frees every pool, while start only clears the flag. Configs are kept in the base class
 * next to the pool map, and setConnectionCfg needs the pool to exist first.
 */
package com.syvalor.dboperate.dbconnect;

import com.syvalor.dboperate.AbstractGetConnection;
import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.dbtable.DBTableOperImpl;
import com.syvalor.dboperate.dbtable.define.DBTableDefineCfg;
import com.syvalor.dboperate.dbtable.define.GetDBTableInfor;
import com.syvalor.dboperate.dbtable.define.TableDefineCfg;
import com.syvalor.task.BackgroundTaskMgr;
import com.syvalor.util.log.AbstractLogger;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 连接管理工厂 ----多连接连接池管理方式
 * 
 * -- 连接的获取按方案对应的分配一个连接,如果没有则新建
 * 
 *
 */
public class DBConnectFactory extends AbstractGetConnection {
	
	private HashMap<String,DBConnectPool> dbMap;
	/**
	 * newConnection reads this without a lock, so it is volatile: a stop set from another thread,
	 * such as the shutdown hook, is then seen.
	 */
	volatile boolean stop = false;
	
	HashMap<String,DBConnectPool> getDbMap() { return dbMap; }
	
	public void close() { closeImmediately(); }
	
	public void start() {
		if (stop) stop = false;
	}
	
	public void closeImmediately() { 
		// stop is set before the monitor is removed, so later newConnection calls throw instead of
		// starting a new monitor.
		stop = true; 
		if (monitor!=null) {
			// Checked again under the factory lock, the same lock newConnection uses to create the
			// monitor, so only one caller unschedules it.
			synchronized(this) {
				if (monitor!=null) {
					 BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
					 taskMgr.unscheduleTask(monitor);
					 monitor = null;
				}
			}
		}

		this.forceClearPool();
	}
	
	//供监视线程调用
	void closeMonitor() {
		// Only the field is cleared; the monitor stops itself, and the next newConnection builds
		// and schedules a fresh one.
		if (monitor!=null) monitor = null;
	}
	
	Thread shutdownHook;
	
	public void registerShutdownHook() {
		if (shutdownHook == null) {
			// Made and registered only once per factory, and it runs closeImmediately when the JVM
			// shuts down.
			shutdownHook = new Thread() {
				public void run() {
					DBConnectFactory.this.closeImmediately();
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}
	
	public void forceClearPool() {
		Collection<DBConnectPool> values = this.getDbMap().values();
		Iterator<DBConnectPool> iter = values.iterator();
		while (iter.hasNext()) {
			DBConnectPool pool = iter.next();
			pool.forceFreeAll();
		}
	}
	
	public void forceClearPool(String ID) {
		DBConnectPool pool = this.getDbMap().get(ID);
		if (pool!=null) pool.forceFreeAll();
	}
	
	public DBConnectPool getDBConnectPool(String ID) {
		return this.getDbMap().get(ID); 
	}
	
	public void forceClearConnSet(String ID) {
		// Order: free the pool's connections, deregister its driver, remove the entry, clear the
		// default id if it was this one, then drop the config. An unknown ID only tries the free
		// and then stops.
		forceClearPool(ID);
		DBConnectPool pool = this.dbMap.get(ID);
		if (pool != null) {
			pool.dbSet.deregisterJdbcDriver(logger);//撤销驱动
			this.dbMap.remove(ID);
			if (ID.equals(dftDBID)) dftDBID = null;
			removeConnectionCfg(ID);
		}
	}
	
	public void forceClearConnSet() {
		// The ids are copied first because forceClearConnSet(String) removes entries from dbMap,
		// and that would break an iterator over its key set.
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
	
	public DBConnectFactory() { dbMap = new HashMap<String,DBConnectPool>(); }
	
	public boolean checkDBConnSetExist(String ID) { return dbMap.containsKey(ID); }
	
	public void putDBConnectSet(DBConnectSet set) { 
		if (!checkDBConnSetExist(set.ID)) {
			// The pool goes into the map before setConnectionCfg is called, because
			// setConnectionCfg looks the pool up and throws if it is missing. A duplicate ID
			// throws instead.
			DBConnectPool pool = new DBConnectPool(set,this);
			dbMap.put(set.ID, pool);
			setConnectionCfg(set.connCfg);
			String msg = "DBConnectFactory.putDBConnectSet[url:"+set.url+"]";
			AbstractLogger.warnMsg(set.connCfg.getSqlLogger(),msg);
		}else throw new RuntimeException("DB Set ID:"+set.ID+" is already exist");
	}
	
	public void overrideDBConnectSet(DBConnectSet set) { 
		if (checkDBConnSetExist(set.ID)) {
			DBConnectPool oldPool = this.dbMap.get(set.ID);
			oldPool.forceFreeAll();
			// The old driver is deregistered only when the driver class name changes; with the
			// same class it stays registered.
			if (!oldPool.dbSet.clsName.equals(set.clsName)) oldPool.dbSet.deregisterJdbcDriver(logger);//撤销驱动
			DBConnectPool pool = new DBConnectPool(set,this);
			dbMap.put(set.ID, pool);
			setConnectionCfg(set.connCfg);
		}else throw new RuntimeException("DB Set ID:"+set.ID+" is not exist");
	}
	
	private volatile DBConnectMonitor monitor;

	protected Connection newConnection(String DBID) {
		if (!stop) {
			DBConnectPool pool = this.dbMap.get(DBID);
			if (pool == null) {
				throw new DBException("Database ID:"+DBID+" is not found");
			}
			
			//检测驱动,并启动连接池监视器,监视连接超时及连接池长期不使用问题
			pool.dbSet.chkAndLoadJdbcDriver(clslder);
			// Double-checked creation: the volatile read avoids the lock once a monitor exists,
			// and the lock keeps two threads from both building and scheduling one.
			if (monitor == null) {
				synchronized(this) {
					if (monitor==null) monitor = new DBConnectMonitor(this);
				}
			}
			return pool.getConnection();
		} else throw new DBException("DBConnectFactory is stopped");
	}
	
	private ClassLoader clslder;

	public void forceConnection(Connection conn, ConnectionCfg cfg) {
		// The pool is looked up without a null check, so cfg's DBID must name a registered pool.
		// The usage count is lowered first, and then the pool closes the connection with the force
		// flag set.
		DBConnectPool pool = this.dbMap.get(cfg.getDBID());
		cfg.getDboperMonitor().DecUseConnCnt();
		pool.closeConnection(conn, true);
	}
	
	public String toString() {
		String s = "Factory's State:"+(stop?"stop":"run")+"\n"+"maintain dbpool:\n";
		Collection<DBConnectPool> values = this.getDbMap().values();
		Iterator<DBConnectPool> iter = values.iterator();
		while (iter.hasNext()) {
			DBConnectPool pool = iter.next();
			// The newline is added only between entries, so the text ends with the last pool and
			// no trailing newline.
			if (iter.hasNext()) s += pool.toString()+"\n";
			else s += pool.toString();
		}
		return s;
	}
	
	public void putDBConnectSet(String ID,String jdbcDriverCls,String url,String user,String pwd,String schema, String product) {
		DBConnectSet set = new DBConnectSet(ID,jdbcDriverCls,url,user,pwd,schema,product);
		this.putDBConnectSet(set);
	}
	
	public DBConnectFactory testSetup() {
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
		// Unlike the base class, a config is only accepted for an id that already has a pool. It
		// is stored in the base class and also on that pool's DBConnectSet.
		DBConnectPool pool = this.dbMap.get(cfg.getDBID());
		if (pool == null) {
			throw new DBException("Database ID:"+cfg.getDBID()+" is not found");
		}
		super.setConnectionCfg(cfg);
		pool.dbSet.connCfg = cfg;
	}
	
	/**
	 * Manual check: registers one database, asks whether a table exists, then clears every
	 * connection set, which deregisters the driver.
	 */
	public static void main(String[] args) throws Exception{
		DBConnectFactory dbConFact = new DBConnectFactory();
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
