/*
 * A background task that schedules itself on the default task manager as soon as it is built and
 * runs every minute, asking each pool of its factory to free connections. It stops and clears the
 * factory's monitor field once every pool reports empty often enough.
 */
package com.syvalor.dboperate.dbconnect;

import com.syvalor.task.AbstractTask;
import com.syvalor.task.BackgroundTaskMgr;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

/**
 * 数据库连接监视
 *
 */
class DBConnectMonitor extends AbstractTask {
	
	final DBConnectFactory factory;
	
	DBConnectMonitor(DBConnectFactory factory) {
		this.stateful = true;
		this.factory = factory;
		BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
		taskMgr.scheduleTask(this);
		// The shared manager is started here if it is stopped, because a scheduled task would not
		// run otherwise.
		if (taskMgr.isStop()) {
			taskMgr.start();
		}
	}
	
	public String getTaskName() { return "DBConnectMonitor"+factory.hashCode(); }
	
	public String doIt() throws Exception {
		boolean canClose = true;
		Collection<DBConnectPool> values = factory.getDbMap().values();
		Iterator<DBConnectPool> iter = values.iterator();
		while (iter.hasNext()) {
			DBConnectPool pool = iter.next();
			pool.freeConnection();
			// The monitor retires only when every pool's allConIsNullCnt is at least 2. Any pool
			// below that keeps it running, and a factory with no pools retires it on the first
			// run.
			if (pool.allConIsNullCnt <2) canClose = false;
		}
		
		//关闭本监视线程
		if (canClose) { 
			factory.closeMonitor(); 
			this.setStop(true);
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
