/*
 * Base class for the transaction kinds, implementing begin, commit and rollback as template
 * methods around onBeginImpl, onCommitImpl and onRollbackImpl. Each thread holds at most one bound
 * transaction in tlTrans. A begin made while another transaction is bound marks this one as
 * nested; its begin, commit and rollback then only log, leaving the outer transaction in control.
 * Each transaction that begins for real is registered in allDBOperTransMap under an id from a
 * shared counter and removed again on commit or rollback. Static factories return NoneTransaction,
 * JdbcTransaction or JtaTransaction according to a transaction mode.
 */
package com.syvalor.dboperate.transaction;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public  abstract class DBOperTransaction {
	/**
	 * Set at construction and read by ClientTransaction for idle detection.
	 */
	protected long  lastTime = System.currentTimeMillis();
	protected void onBeginImpl() throws Exception{
		
	}
	protected void onCommitImpl() throws Exception{
		
	}
	protected void onAfterCommit(){
		
	}
	protected void onRollbackImpl() throws Exception{
		
	}
	protected void onAfterRollback(){
		
	}
	public void begin() {
		try {
			// Must run first: it throws if this object is already bound, and it records whether an
			// outer transaction exists so commit and rollback skip too.
			if(isAlreadyHasTrans()){
				logDebug("find have ouuter transaction,skip begin!");
				return ;
			}
			onBeginImpl();
			generateTransId();
			// Reached only after onBeginImpl succeeds, so a failed begin leaves no binding and no
			// id; the failure is rethrown as DBException.
			tlTrans.set(this);
		}catch(Exception e) {
			throw new DBException(e);
		}
	}
	
	public void commit() {
		if(alreadyHasTrans) {
			logDebug("find have ouuter transaction,skip commit!");
			return ;
		}
		try {
			onCommitImpl();
		}catch(Exception e) {
			throw new RuntimeException(e);
		}finally {
			// These run in finally, so a failed commit still releases the thread binding and the
			// id, and onAfterCommit runs even after a failure.
			tlTrans.set(null);
			clearTransId(true);
			onAfterCommit();
		}
	}
	
	public void rollback() {
		rollback(null);
	}
	
	public void rollback(Throwable cause) {
		if(alreadyHasTrans) {
			logDebug("find have ouuter transaction,skip rollback!");
			return;
		}
		try {
			onRollbackImpl();
		}catch(Exception e) {
			// The triggering cause is logged here because the thrown exception carries only the
			// rollback failure.
			logError(this.getClass().getSimpleName()+" rollback error,orignal cause rollback exception:",cause);
			throw new RuntimeException(e);
		}finally {
			tlTrans.set(null);
			clearTransId(false);
			onAfterRollback();
		}
	}

	public boolean supportedTimeOut(){
		return false;
	}
	public void  setTimeout(int seconds){
	}
	public int  getTimeout(){
		return 0;
	}

	/**
	 * Cached by isAlreadyHasTrans; once true it stays true for this object.
	 */
	private boolean alreadyHasTrans = false;
	
	protected GetConnection getConn;
	protected ConnectionCfg connCfg;
	
	/**
	 * Transaction bound to the current thread; begin sets it, and commit and rollback clear it.
	 */
	protected static ThreadLocal<DBOperTransaction> tlTrans = new ThreadLocal<DBOperTransaction>();

	/**
	 * Shared across all instances, so ids are the decimal strings 0, 1, 2 and so on in begin
	 * order.
	 */
	protected static AtomicInteger nextTransId = new AtomicInteger();
	//所有打开的事务
	protected static ConcurrentHashMap<String,DBOperTransaction> allDBOperTransMap = new ConcurrentHashMap<>();

	protected String currTransId = null;
	protected void generateTransId(){
		currTransId = String.valueOf(nextTransId.getAndIncrement());
		allDBOperTransMap.put(currTransId,this);
	}
	protected void clearTransId(boolean isCommit){
		allDBOperTransMap.remove(currTransId);
		currTransId = "";
	}

	/**
	 * 根据transId查找已打开的DBOperTransaction
	 */
	public static DBOperTransaction  findDBOperTransByTransId(String transId){
		return allDBOperTransMap.get(transId);
	}

	/**
	 * 返回当前绑定到线程(上下文)的DBOperTransaction
	 */
	public static DBOperTransaction  getCurrentTransaction(){
		return tlTrans.get();
	}

	protected boolean  isLogEnableFor(int logLevel){
		// connCfg must be set before any logging method runs, since each one dereferences it.
		AbstractLogger logger = connCfg.getSqlLogger();
		if(logger!=null && logger.isEnableFor(logLevel)) {
			return true;
		}else {
			return false;
		}
	}
	
	protected void  logDebug(String msg) {
		AbstractLogger logger = connCfg.getSqlLogger();
		if(logger!=null) {
			logger.debug(msg);
		}
	}
	
	protected void  logInfo(String msg) {
		AbstractLogger logger = connCfg.getSqlLogger();
		if(logger!=null) {
			logger.info(msg);
		}
	}
	
	protected void  logWarn(String msg) {
		AbstractLogger logger = connCfg.getSqlLogger();
		if(logger!=null) {
			logger.warn(msg);
		}
	}
	
	protected void  logError(String msg,Throwable cause) {
		AbstractLogger logger = connCfg.getSqlLogger();
		if(logger!=null) {
			logger.error(msg,cause);
		}else {
			// Without a logger, errors still go to standard error, along with the stack trace when
			// a cause is given.
			System.err.println(msg);
			if(cause!=null) {
				cause.printStackTrace();
			}else {
				System.err.println("cause is null!");
			}
		}
	}


	protected boolean  isAlreadyHasTrans() {
		if(alreadyHasTrans) {
			return alreadyHasTrans;
		}
		DBOperTransaction trans = getCurrentTransaction();
		// Only this same object bound to the thread counts as a double begin; any other bound
		// transaction makes this one nested.
		if( trans!=null && trans == this ) {
			throw new RuntimeException("transaction begin twice!");
		}
		alreadyHasTrans = (trans!=null);
		return alreadyHasTrans;
	}
	public static DBOperTransaction getDBOperTransaction(GetConnection getConn,String DBID,int ctrlTransMode) {
		if(getConn==null) {
			// A null getConn is replaced by the object registered as GetConnectionImpl.
			getConn = (GetConnection)ObjFactory.getInstance().getObjectByKey("GetConnectionImpl");
		}
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		switch(ctrlTransMode) {
		case ConnectionCfg.TRANSMODE_NONE:
			// NONE returns one shared instance, while JDBC and JTA build a new transaction on each
			// call.
			return NoneTransaction.instance;
		case ConnectionCfg.TRANSMODE_JDBC:
			return new JdbcTransaction(getConn,connCfg);
		case ConnectionCfg.TRANSMODE_JTA:
			return new JtaTransaction(connCfg);
		default:
			throw new IllegalArgumentException("unsupported transmode:"+ctrlTransMode);
		}
	}
	
	public static DBOperTransaction getDBOperTransaction(GetConnection getConn,String DBID) {
		if(getConn==null) {
			getConn = (GetConnection)ObjFactory.getInstance().getObjectByKey("GetConnectionImpl");
		}
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		// Uses the mode configured for DBID rather than one supplied by the caller.
		switch(connCfg.getCtrlTransMode()) {
			case ConnectionCfg.TRANSMODE_NONE:
				return NoneTransaction.instance;
			case ConnectionCfg.TRANSMODE_JDBC:
				return new JdbcTransaction(getConn,connCfg);
			case ConnectionCfg.TRANSMODE_JTA:
				return new JtaTransaction(connCfg);
			default:
				throw new IllegalArgumentException("unsupported transmode:"+connCfg.getCtrlTransMode());
		}
	}
	public static DBOperTransaction forceGetDBOperTransaction(String DBID, int transMode){
		// Always looks up GetConnectionImpl and uses the given mode, ignoring the configured one.
		GetConnection getConn = (GetConnection)ObjFactory.getInstance().getObjectByKey("GetConnectionImpl");
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		switch(transMode) {
			case ConnectionCfg.TRANSMODE_NONE:
				return NoneTransaction.instance;
			case ConnectionCfg.TRANSMODE_JDBC:
				return new JdbcTransaction(getConn,connCfg);
			case ConnectionCfg.TRANSMODE_JTA:
				return new JtaTransaction(connCfg);
			default:
				throw new IllegalArgumentException("unsupported transmode:"+transMode);
		}
	}
	public static DBOperTransaction getDBOperTransaction(String DBID) {
		return getDBOperTransaction(null,DBID);
	}
	
	public static DBOperTransaction getDBOperTransaction() {
		// Resolves to the String overload, passing a null DBID through to getConnectionCfg.
		return getDBOperTransaction(null);
	}
	
	public String  getCurrTransId(){
		return currTransId;
	}
}
