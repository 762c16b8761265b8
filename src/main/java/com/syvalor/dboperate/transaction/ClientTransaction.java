/*
 * Keeps a JDBC transaction open across separate calls by registering it under a generated id,
 * looking it up again by that id, and binding it to a thread only while it is used. Each lookup
 * refreshes lastTime. A background task checks every registered ClientTransaction once a minute
 * and rolls back any that have been idle longer than the inner transaction's timeout, or
 * MAX_IDEL_MS when there is none. Commit and rollback delegate to the inner transaction, then zero
 * lastTime and drop the id. The methods that touch lastTime lock the instance, so the monitor and
 * the calling threads do not interleave.
 */
package com.syvalor.dboperate.transaction;

import com.syvalor.task.AbstractTask;
import com.syvalor.task.BackgroundTaskMgr;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

public class ClientTransaction extends DBOperTransaction {
	private DBOperTransaction innerTrans;
	public static int MAX_IDEL_MS = 120000;
	public static ClientTransaction getClientTransaction(String transId) {
		DBOperTransaction trans = allDBOperTransMap.get(transId);
		if (trans instanceof ClientTransaction) {
			ClientTransaction ct = (ClientTransaction) trans;
			synchronized (ct) {
				ct.lastTime = System.currentTimeMillis();
			}
			return ct;
		} else {
			if (null == trans) {
				throw new RuntimeException(new StringBuilder("not fount transId:").append(transId).toString());
			} else {
				throw new RuntimeException(new StringBuilder("transaction is[").append(trans.getClass().getName()).append("],but expected ClientTransaction").toString());
			}
		}
	}
	
	
	
	public ClientTransaction(DBOperTransaction innerTrans) {
		// A null argument fails this check too, and the message then reports null.
		if (!(innerTrans instanceof JdbcTransaction)) {
			String msg = new StringBuilder("ClientTransaction only support JdbcTransaction!but it is ").append((null != innerTrans)? innerTrans.getClass():"null").toString();
			throw new RuntimeException(msg);
		}
		this.innerTrans = innerTrans;
	}

	public DBOperTransaction getInnerTrans() {
		return innerTrans;
	}

	public void bindToThread(){
		ClientTransaction.tlTrans.set(this);
	}
	public void unbindFromThread(){
		ClientTransaction.tlTrans.set(null);
	}

	@Override
	protected void onBeginImpl() {
	}
	public void begin() {
		DBOperTransaction outerTrans = ClientTransaction.tlTrans.get();
		this.innerTrans.begin();
		// The inner begin may bind to this thread. Restoring the earlier binding leaves this one to
		// bindToThread on each call.
		ClientTransaction.tlTrans.set(outerTrans);
		// Registers this object under a fresh id, which getClientTransaction later looks up.
		generateTransId();
	}
	@Override
	public boolean supportedTimeOut() {
		return this.innerTrans.supportedTimeOut();
	}



	@Override
	public void setTimeout(int seconds) {
		 this.innerTrans.setTimeout(seconds);
	}



	@Override
	public synchronized void commit() {
		try {
			this.innerTrans.commit();
		} finally {
			// Zero makes checkIdelLongTime return early, even if the monitor is still iterating
			// over this object.
			lastTime  = 0;
			clearTransId(true);
		}
	}
	
	public synchronized void rollback(Throwable cause) {
		try {
			this.innerTrans.rollback(cause);
		} finally {
			lastTime  = 0;
			clearTransId(false);
		}
	}


	public synchronized void checkIdelLongTime(){
		// The timeout is in seconds: 30 becomes 30000 ms, while 0 or less falls back to
		// MAX_IDEL_MS, 120000 ms.
		long timeout = this.innerTrans.getTimeout() * 1000L;
		 if( timeout <= 0){
			 timeout = MAX_IDEL_MS;
		 }

        if(lastTime <= 0) {
			return;
		}
		 long now = System.currentTimeMillis();
        if( now - lastTime > timeout ){
        	this.innerTrans.logWarn( new StringBuilder("ClientTransaction(").append(this.currTransId)
					.append(") is idel for long time,force rollback it!").toString() );
			// rollback() reaches the synchronized rollback(Throwable) above with a null cause; the
			// lock is reentrant, so this thread can enter it again.
			rollback();
        }

	}

	public static void startChkTransSelf(){
		BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
		taskMgr.scheduleTask(new CheckLongTrans() );
		if( taskMgr.isStop() ){
			taskMgr.start();
		}
	}

	public static void stopChkTransSelf(){
		BackgroundTaskMgr taskMgr = BackgroundTaskMgr .getDefaultInstance();
		// The name must match what CheckLongTrans.getTaskName returns.
		taskMgr.unscheduleTask("ClientTransMonitor");
	}


	private static class CheckLongTrans extends AbstractTask {

		CheckLongTrans(){
			stateful= true;
		}
		@Override
		public String getTaskName() {
			return "ClientTransMonitor";
		}

		@Override
		public String doIt() throws Exception {
			// The map's iterator is weakly consistent, so rollbacks that remove entries during
			// this loop do not throw.
			Iterator<Map.Entry<String,DBOperTransaction>> entryItr = DBOperTransaction.allDBOperTransMap.entrySet().iterator();
			while( entryItr.hasNext() ){
				Map.Entry<String,DBOperTransaction> transEntry = entryItr.next();
				DBOperTransaction trans = transEntry.getValue();
				if( trans instanceof  ClientTransaction ){
					ClientTransaction clientTransaction =  (ClientTransaction)trans;
					clientTransaction.checkIdelLongTime();
				}
			}
			return null;
		}

		@Override
		protected Calendar calcNextFireTime() {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, 1);
			return cal;
		}
	}
}
