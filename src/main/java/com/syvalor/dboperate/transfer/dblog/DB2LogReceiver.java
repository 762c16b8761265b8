/*
 * Takes raw DB2 log records, parses them and rebuilds each transaction's changed tables, then
 * hands committed ones to registered listeners. startLogMonitor runs a blocking native call on its
 * own thread and starts the thread pool for that run. Raw records enter through recvLogRawData,
 * which buffers row records per transaction until it reaches a point past the last submitted
 * position, then forwards records to recvLogData. recvLogData feeds a bounded queue drained by at
 * most one pooled run() task at a time, with doData guarded by the instance lock. commitTrans and
 * rollbackTrans flush the per-transaction lists that getDBTabByTransTabId fills.
 */
package com.syvalor.dboperate.transfer.dblog;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.define.impl.DB2TabInfoDBLoader;
import com.syvalor.task.ThreadPool;
import com.syvalor.util.VMUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.log.ConsoleOrFileLogger;
import com.syvalor.util.obj.ObjFactory;
import com.syvalor.util.stream.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class DB2LogReceiver implements Runnable {

	/**
	 * Optional: every use checks for null first.
	 */
	AbstractLogger logger;
	/**
	 * Read once when dataQueue is initialised below, so changing it later does not resize the
	 * queue.
	 */
	private int queueCapacity = 2000;
	/**
	 * True while a drain task is scheduled; read and written only inside synchronized(this).
	 */
	private boolean doData = false;
	private String sourceDBId ="";
	private String dbAlias = "";
	private String user = "";
	private String pwd = "";
	
	/**
	 * Filter LSN of the last commit or rollback handled while the queue was empty. It stays zero
	 * until then, which makes the skip check fall back to comparing commit time with startTime.
	 */
	private volatile long lastSubmitLsn;
	/**
	 * Claimed by compareAndSet in startLogMonitor and cleared when the monitor thread ends.
	 */
	private final AtomicBoolean nativeMonitorRun = new AtomicBoolean(false);
	private long startTime;
	public volatile boolean requestStopMonitor = false;
	/**
	 * put blocks once 2000 records are waiting, so the producer stalls until the drain task
	 * catches up.
	 */
	private ArrayBlockingQueue<DB2LogData> dataQueue = new ArrayBlockingQueue<DB2LogData>(queueCapacity);
	/**
	 * Cache keyed "tablespaceId_tableId", for example "2_15", filled lazily by getDBTableInfor.
	 */
	private Map<String,DBTableInfor> tabInfoMap = new HashMap<String,DBTableInfor>();
	/**
	 * Transaction id to the tables it touched; commitTrans and rollbackTrans remove the entry.
	 */
	private Map<String,List<DBTableObject>> transTabListMap = new HashMap<String,List<DBTableObject>>();
	private List<DB2LogRecvListener> listenerList = new ArrayList<DB2LogRecvListener>();
	private static DB2LogReceiver instance;
	private native void startNativeMonitor();
	static {
		// On other systems no library is loaded, so the native call in startLogMonitor fails and
		// is logged by its Throwable handler.
		if(VMUtil.isWindowsOS()){
			// Resolved against the working directory and copied from the class's resource only
			// when absent; an existing file is reused as is.
			File f = new File("logread.dll");
			if(!f.exists()){
				try{
					FileOutputStream fos = new FileOutputStream(f);
					try{
						InputStream is = DB2LogReceiver.class.getResourceAsStream("logread.dll");
						StreamUtil.inputStreamMoveOutputStream(is, fos);
						is.close();
					}finally{
						fos.close();
					}
				}catch(Exception e){
					System.err.println("setup DB2LogReceiver native lib error:"+e.toString());
				}
			}
			
			System.loadLibrary("logread");
		}else{
			System.err.println("DB2LogReceiver not support os["+System.getProperty("os.name")+"]");
		}
		// Built last, so the instance exists even when loading was skipped or failed.
		instance = new DB2LogReceiver();
	}
	private DB2LogReceiver(){
	}
	
	public static DB2LogReceiver getInstance(){
		return instance;
	}
	public boolean isMonitorRun(){
		return nativeMonitorRun.get();
	}
	/**
	 * Does nothing unless a monitor is running.
	 */
	public void requestStopLogMonitor(){
		if(nativeMonitorRun.get()){
			if(logger!=null)logger.warn("requestStopLogMonitor......");
			requestStopMonitor = true;
		}
	}
	/**
	 * indexOf compares with equals, so adding an equal listener a second time throws instead of
	 * being ignored.
	 */
	public void addListener(DB2LogRecvListener listener){
		if(listenerList.indexOf(listener)==-1){
			listenerList.add(listener);
		}else{
			throw new IllegalArgumentException("this listener["+listener+"] already exists!");
		}
	}
	
	public boolean removeListener(DB2LogRecvListener listener){
		return listenerList.remove(listener);
	}
	public void removeAllListener(){
		listenerList.clear();
	}
	
	public void startLogMonitor(){
		// The flag is claimed atomically before the thread exists, so a concurrent second call
		// throws instead of starting another monitor.
		if(nativeMonitorRun.compareAndSet(false, true)){
			try{
				Runnable monitor = new Runnable(){
					@SuppressWarnings("deprecation")
					public void run(){
						ThreadPool.getDefaultInstance().startup();
						try{
							if(logger!=null)logger.warn("NativeMonitor start...");
							// Blocks for the whole monitor run; the finally block runs once it
							// returns or throws.
							startNativeMonitor();
						}catch(Throwable e){
							if(logger!=null)logger.error("startNativeMonitor error",e);
						}finally{
							// Flags are reset before listeners are told, so an endMonitor callback
							// can start a new monitor.
							nativeMonitorRun.set(false);;
							requestStopMonitor = false;
							ThreadPool.getDefaultInstance().shutdown(true);
							if(logger!=null)logger.warn("NativeMonitor end...");
							for(int i=0;i<listenerList.size();i++){
								try{
									listenerList.get(i).endMonitor();
								}catch(Exception e){
									if(logger!=null){
										logger.error("do with endMoniter listener error!",e);
									}else{
										e.printStackTrace();
									}
								}
							}
						}
					}
				};
				Thread logMonitorThread = new Thread(monitor);
				logMonitorThread.setName("Db2logMonitor");
				startTime = System.currentTimeMillis();
				// Skip state is reset so every run starts by skipping again.
				skipLsnOk = false;
				skipTransMap = null;
				logMonitorThread.start();
			}catch(Exception e){
				e.printStackTrace();
				nativeMonitorRun.set(false);
			}
		}else{
			throw new RuntimeException("it is already in log monitor!");
		}
	}
	/**
	 * Once true, later records bypass buffering until the next start.
	 */
	private boolean skipLsnOk = false;
	private long lastSkipLsn;
	
	/**
	 * Transaction id to buffered row records; null when no skip pass has begun.
	 */
	private HashMap<String,List<DB2LogData>> skipTransMap = null;
	public void recvLogRawData(byte[] logRecord,long filterLsn,int filterRecLen,int fliterSqlcode){
		try{
			// A parse failure lands in the catch below and the record is dropped.
			DB2LogData logData = DB2LogData.parse(logRecord, filterLsn, filterRecLen, fliterSqlcode);
			if(skipLsnOk){
				recvLogData(logData);
			}else{
				// until already handled records are skipped, buffer row records per transaction
				if(skipTransMap==null){
					lastSkipLsn = logData.getLogFilterLsn();
					skipTransMap = new HashMap<String,List<DB2LogData>>();
				}
				// Only type 78 records from component 1 with functions 161 to 165 are buffered.
				// Types 132 and 138 close a transaction, and other records are ignored while
				// skipping.
				switch(logData.getLogRecType()){
					case 78 :
						if(logData.getCompId()==1){
							switch(logData.getFunctionId()){
								case 161:
								case 162:
								case 163:
								case 164:
								case 165: {	
									List<DB2LogData> logList = skipTransMap.get(logData.getSqluTidStr());
									if(logList==null){
										logList = new ArrayList<DB2LogData>();
										skipTransMap.put(logData.getSqluTidStr(), logList);
									}
									logList.add(logData);
									break;
								}
							}
						}
						break;
					// Falls through to the 138 handling.
					case 132 :
						
					case 138: {
						List<DB2LogData> logList = skipTransMap.remove(logData.getSqluTidStr());
						// A decision is made only once no buffered transaction is still open. For
						// example, with A and B buffered, closing A leaves B open, so A's rows are
						// dropped undecided. A non-empty map keeps skipping.
						if(skipTransMap.isEmpty()){
							if(lastSubmitLsn==0){
								skipLsnOk = logData.getCommitTime()>(startTime/1000L);//以提交时间判断 第一次回滚时间则启动之前的不用显示
							}else{
								// Example: with lastSubmitLsn 500, a closing record at 480 keeps
								// skipping, while one at 520 ends it.
								skipLsnOk = logData.getLogFilterLsn()>lastSubmitLsn;
							}
							
							if(skipLsnOk){
								if(logger!=null){
									logger.warn("skipLsn Ok!");
								}
								// The closing transaction's buffered rows are replayed in order
								// before its closing record, so downstream sees the log order.
								if(logList!=null){
									for(int i=0;i<logList.size();i++){
										recvLogData(logList.get(i));
									}
								}
								recvLogData(logData);
								skipTransMap = null;
							}
						}
						break;
					}
				}
				
			}
		}catch(Exception e){
			if(logger!=null)logger.error("do with recvLogRawData error",e);
		}
	}
	
	public void recvLogData(DB2LogData logData){
		if(logger!=null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
			logger.debug("recvLogData:"+logData.toBriefString());
		}
		try{
			// The record is enqueued before doData is checked, which is what lets
			// getNextDB2LogData's locked re-poll catch it.
			dataQueue.put(logData);
			synchronized(this){
				if(!doData){
					ThreadPool.getDefaultInstance().run(this);
					doData = true;
				}
			}
		}catch(Exception e){
			if(logger!=null)logger.error("do with recvLogData error",e);
		}
	}
	
	public DB2LogData getNextDB2LogData(){
		// This unlocked poll is the fast path. The second poll under the lock covers a record put
		// after the first poll by a producer that saw doData true: either it is taken here, or the
		// producer's lock block runs after doData is false and schedules a new drain.
		DB2LogData data = dataQueue.poll();
		if(data!=null){
			return data;
		}else{
			synchronized(this){
				data = dataQueue.poll();
				if(data!=null){
					return data;
				}
				doData = false;
			}
			return null;
		}
	}
	public void run(){
		// Drains until the queue is empty, at which point doData is false again.
		for(DB2LogData data = getNextDB2LogData();data!=null;data = getNextDB2LogData()){
			data.parseSelf(this);
		}
	}
	
	
	
	/**
	 * Manual run: sets up the factory config and a debug logger, starts a separate receiver and
	 * keeps the JVM alive for 50 seconds.
	 */
	public static void main(String args[]) throws Exception{
		ObjFactory.getInstance().setCfgFile("/cfg/objFactory1.xml");
		DB2LogReceiver logRecv = new DB2LogReceiver();
		logRecv.setLogger(ConsoleOrFileLogger.getDebugLogger());
		ThreadPool.getDefaultInstance().setLogger(logRecv.logger);
		
		logRecv.setDbAlias("sample");
		logRecv.setUser("dbuser");
		logRecv.setPwd("PASSWORD_PLACEHOLDER");
		logRecv.startLogMonitor();
		Thread.sleep(50000);
	}
	
	public AbstractLogger getLogger() {
		return logger;
	}

	public void setLogger(AbstractLogger logger) {
		this.logger = logger;
	}

	public String getDbAlias() {
		return dbAlias;
	}

	public void setDbAlias(String dbAlias) {
		this.dbAlias = dbAlias;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public List<DBTableObject> getTabListByTrans(String transId){
		List<DBTableObject> tabList = transTabListMap.get(transId);
		// A missing list is created and registered, so callers always add to the stored list.
		if(tabList==null){
			tabList = new ArrayList<DBTableObject>();
			transTabListMap.put(transId, tabList);
		}
		return tabList;
	}
	protected DBTableInfor getDBTableInfor(int tablespaceId,int tableId){
		String key = tablespaceId+"_"+tableId;
		// A null result from the loader is stored but still misses next time, so it is reloaded.
		DBTableInfor tabInfo = tabInfoMap.get(key);
		if(tabInfo==null){
			GetConnection getConn = (GetConnection)ObjFactory.getInstance().getObjectByKey("GetConnectionImpl");
			DB2TabInfoDBLoader db2TabInfoLoader = new DB2TabInfoDBLoader(getConn);
			
			tabInfo = db2TabInfoLoader.getTableInfo(getSourceDBId(), tablespaceId, tableId);
			tabInfoMap.put(key, tabInfo);
		}
		return tabInfo;
	}
	public DBTableObject  getDBTabByTransTabId(String transId,int tablespaceId,int tableId){
		List<DBTableObject> tabList =  getTabListByTrans(transId); 
		DBTableInfor tabInfo = getDBTableInfor(tablespaceId,tableId);
		for(int i=0;i<tabList.size();i++){
			DBTableObject tabObj = tabList.get(i);
			// Tables are matched by name within the transaction, so different ids with the same
			// name share one object.
			if(tabObj.getTableName().equals(tabInfo.getTableName())){
				return tabObj;
			}
		}
		DBTableObject tabObj = new DBTableObject(); 
		tabObj.setTableName(tabInfo.getTableName());
		tabObj.setTabInfo(tabInfo);
		tabList.add(tabObj);
		return tabObj;
	}
	
	private void afterSubmit(DB2LogData data){
		// Advances only when nothing is waiting, so lastSubmitLsn never passes records still
		// queued.
		if(dataQueue.isEmpty()){
			lastSubmitLsn = data.getLogFilterLsn();
		}
	}
	public void commitTrans(DB2LogData data){
		afterSubmit(data);
		String tranId = data.getSqluTidStr();
		// tabList is null when the transaction touched no tables, and listeners then receive null.
		List<DBTableObject> tabList = transTabListMap.remove(tranId);
		for(int i=0;i<listenerList.size();i++){
			DB2LogRecvListener recvListener = listenerList.get(i);
			// A failing listener is logged, and the rest are still called.
			try{
				recvListener.commitTableList(tabList);
			}catch(Exception e){
				if(logger!=null){
					logger.error("do with commitTrans listener error!",e);
				}else{
					e.printStackTrace();
				}
			}
		}
		if(logger!=null){
			logger.info("Transaction["+tranId+"]time["+data.getCommitTime()+"] commit!");
			if(logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
				StringWriter sb = new StringWriter(1024);
				sb.append("Transaction[").append(tranId).append("] data:");
				if(tabList!=null){
					for(int i=0;i<tabList.size();i++){
						sb.append("\r\n");
						try{
							tabList.get(i).toRowsString(sb, true);
						}catch(IOException e){
							// StringWriter is in memory; the checked IOException is only
							// rewrapped.
							throw new RuntimeException(e);
						}
					}
				}else{
					sb.append("null");
				}
				logger.debug(sb.toString());
			}
		}
	}
	public void rollbackTrans(DB2LogData data){
		afterSubmit(data);
		String tranId = data.getSqluTidStr();
		// Rolled-back tables are discarded without notifying listeners and only dumped at info
		// level.
		List<DBTableObject> tabList =  transTabListMap.remove(tranId);
		if(logger!=null){
			logger.warn("Transaction["+tranId+"] rollback!");
			if(logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
				StringWriter sb = new StringWriter(1024);
				sb.append("Transaction[").append(tranId).append("] data:");
				if(tabList!=null){
					for(int i=0;i<tabList.size();i++){
						sb.append("\r\n");
						try{
							tabList.get(i).toRowsString(sb, true);
						}catch(IOException e){
							throw new RuntimeException(e);
						}
					}
				}else{
					sb.append("null");
				}
				logger.info(sb.toString());
			}
		}
	}

	public String getSourceDBId() {
		return sourceDBId;
	}

	public void setSourceDBId(String sourceDBId) {
		this.sourceDBId = sourceDBId;
	}

}
