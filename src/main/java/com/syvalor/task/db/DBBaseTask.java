/*
 * Base class for tasks whose definition and state live in the T_TASK_DESC table and which run
 * through the AbstractTask scheduler. Each run first re-reads the row. It drops the task if the
 * row is gone, reschedules it if its edit time changed, and resets an overrun running task to
 * state 1. It then tries to claim the run with a conditional UPDATE, so only one server executes a
 * given fire time. A claimed run writes a start row to T_TASK_LOG, calls doIt, and updates that
 * log row with the result or stack trace before setting the DB state to 1 or 3.
 */
package com.syvalor.task.db;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.dbtable.DBSeqTabObject;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.task.AbstractTask;
import com.syvalor.task.TaskTrigger;
import com.syvalor.task.db.domain.Task;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactory;

import java.sql.Timestamp;
import java.util.Calendar;

public abstract class DBBaseTask extends AbstractTask {
	
	private static AbstractLogger logger=AbstractLogger.tryGetLog4jLogger();
	
	/**
	 * Upper bound passed to CommonUtil.subString_ZH for LOG_MSG, used for both success messages
	 * and stack traces.
	 */
	private static final int TASK_LOG_MSG_LEN=1990;
	
	/**
	 * Turns MaxExeMinute into milliseconds; a 60-minute limit becomes 3,600,000 ms.
	 */
	private static final int MINUTE_TO_MS=1000*60;
			
	/**
	 * Supplies the next fire time; when null, calcNextFireTime returns null.
	 */
	protected TaskTrigger taskTrigger;
	
	/**
	 * The row this instance was built from; its edit time is compared with the DB copy on every
	 * run, and its state fields are kept in step with what this class writes to the DB.
	 */
	protected Task task;
	
	@Override
	public String getTaskName(){		
		return task.getTaskId();
	}
	
	/**
	 * 计算下一次执行时间 
	 * @return
	 */
	@Override
	protected Calendar calcNextFireTime(){
		if(taskTrigger!=null){
			return taskTrigger.calcNextFireTime(this);
		}else{
			return null;
		}
	}

	/**
	 * Both accessors look up the shared DB operators by key in ObjFactory on every call.
	 */
	public DBOper getDBOper(){
		return (DBOper)ObjFactory.getInstance().getObjectByKey("DBOper");
	}
	
	public DBTableOper getDBTableOper(){
		return (DBTableOper)ObjFactory.getInstance().getObjectByKey("DBTableOper");
	}
	
	//检查相关参数,成功返回true,失败返回false
	private boolean checkTask(){
		// The order of checks matters: existence first, then edit time, then overrun, and only
		// then the lock attempt.
		DBTaskManager taskMgr=DBTaskManager.getInstance();
		Task dbTask=taskMgr.taskDao.getTaskByTaskId(task.getTaskId());
		if(dbTask==null){
			logger.error(new StringBuilder("任务[").append(task.getTaskId()).append("]已不在DB中,从任务池中移去").toString());
			this.setStop(true);
			return false;
		}
		// Any edit replaces this instance. It is unscheduled, and a fresh instance built from
		// dbTask is scheduled only when the new state is 1 or 2; this run is skipped either way.
		if(!task.getEditTime().equals(dbTask.getEditTime())){//DB中存在此数据,且数据已修改(定义和状态)
			taskMgr.stopTask(task.getTaskId());
			if(dbTask.getTaskState()==1||dbTask.getTaskState()==2){
				//重启动
				taskMgr.scheduleTask(dbTask);
			}
			return false;
		}
		//数据没有变化,检查是否正在运行,若是的话,检查是否超过最大时间,如果超过,置WAIT
		if(dbTask.getTaskState()==2){
			//检查是否超过最大时间
			Calendar now=Calendar.getInstance();
			// The default applies only to the local copy; the DB row keeps its stored value.
			if(dbTask.getMaxExeMinute()<=0){
				dbTask.setMaxExeMinute(Task.DFT_TASKMAXRUNMINUTES);
			}
			// With a 30-minute limit and a notify time 31 minutes ago, 1,860,000 > 1,800,000 ms,
			// so the row is reset below; otherwise the run on the recorded server is left alone
			// and this call returns false.
			if(now.getTimeInMillis()-dbTask.getRunNotifyTime().getTimeInMillis()>dbTask.getMaxExeMinute()*MINUTE_TO_MS){
				
			}else{
				return false;
			}
			// dbTask is also set to 1, so the lock attempt below happens in this same call.
			taskMgr.taskDao.updateTaskState(task.getTaskId(), 1);
			task.setTaskState(1);
			dbTask.setTaskState(1);
			logger.warn(new StringBuilder("此任务(id:").append(task.getTaskId()).append(")运行时间大于允许最大执行时间,返回false并重置DB中任务标志位Wait并尝试执行").toString());
		}
		int result=0;
		// This time is both written to TASK_LASTFIRETIME and compared in lockTask, so two servers
		// firing the same time cannot both claim it.
		Calendar lastFireTime=getLastFireTime();
		if(dbTask.getTaskState()==1){
			//尝试获取此执行权
			result=taskMgr.taskDao.lockTask(task.getTaskId(), lastFireTime);
		}
		// result stays 0 for any DB state other than 1, so such rows never run here.
		if(result==1){
			//获取了此执行权
			task.setTaskState(2);
			task.setLastRunServer(DBTaskManager.getServerIpPort());
			task.setLastFireTime(lastFireTime);
			task.setRunNotifyTime(lastFireTime);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 通知DB任务仍在执行中,刷新运行通知时间
	 * @param taskId
	 */
	protected void runNotifyTask(String taskId){
		// Refreshing TASK_RUNNOTIFY keeps the overrun check in checkTask from resetting the row to
		// 1 while doIt is still working.
		DBTaskManager taskMgr=DBTaskManager.getInstance();
		taskMgr.taskDao.runNotifyTask(taskId);		
	}
	
	@Override
	public void run(){
		if(!checkTask()){//检查不通过则不执行
			return;
		}
		// logId is null when the start-log insert failed; the end and exception logs then insert a
		// full row instead of updating one.
		String logId=doStartLog();
		try{
			String msg=doIt();
			doEndLog(logId,msg);
		}catch(Exception e){
			doExceptionLog(logId, e);
			// Checked exceptions are wrapped so run keeps its signature; the finally block still
			// updates the state before the exception leaves.
			if(e instanceof RuntimeException){
				throw (RuntimeException)e;
			}else{
				throw new RuntimeException(e);
			}
		}finally{
			//一次性任务置STOP,周期任务若没有下次执行时间则置STOP,否则置WAIT
			DBTaskManager taskMgr=DBTaskManager.getInstance();
			// N marks a one-time task and Y a periodic one; for any other value the state is left
			// as lockTask set it.
			if(task.getTaskCycle().equals("N")){
				taskMgr.taskDao.updateTaskState(task.getTaskId(), 3);
				task.setTaskState(3);
				setStop(true);
			}else if(task.getTaskCycle().equals("Y")){
				// A null next fire time means the trigger has nothing further, so the task ends in
				// state 3 and stops.
				Calendar nextFireTime=getNextFireTime();
				if(nextFireTime!=null){
					taskMgr.taskDao.updateTaskState(task.getTaskId(), 1);
					task.setTaskState(1);
				}else{
					taskMgr.taskDao.updateTaskState(task.getTaskId(), 3);
					task.setTaskState(3);
					setStop(true);
				}
			}
		}
	}
	
	/**
	 * Same layout as doEndLog, but IS_SUCCESS is N and the message is the stack trace cut to
	 * TASK_LOG_MSG_LEN.
	 */
	private void doExceptionLog(String logId,Exception e){
		DBTableObject tabObj=new DBSeqTabObject("ID",Task.SEQ_NAME);
		tabObj.setTableName("T_TASK_LOG");
		tabObj.setFieldValue("END_TIME", new Timestamp(System.currentTimeMillis()));
		tabObj.setFieldValue("IS_SUCCESS", "N");
		String msg=CommonUtil.getExceptionStackTrace(e);
		msg=CommonUtil.subString_ZH(msg, TASK_LOG_MSG_LEN);
		tabObj.setFieldValue("LOG_MSG", msg);
		// With a start-log id the existing row is updated; without one, a new row is inserted
		// carrying the identity fields but no START_TIME.
		if(logId!=null){
			tabObj.setKeyValue(logId);
			tabObj.setWillDo(DBTableObject.TABUPDATEDO);
		}else{
			tabObj.setWillDo(DBTableObject.TABINSERTDO);
			tabObj.setFieldValue("TASK_ID", task.getTaskId());
			tabObj.setFieldValue("TASK_NAME", task.getTaskName());
			tabObj.setFieldValue("FIRE_TIME", getLastFireTime());
			tabObj.setFieldValue("SERVER_IPPORT", DBTaskManager.getServerIpPort());
		}
		try{
			getDBTableOper().executeTabObject(tabObj);
		}catch(Exception ex){//吃掉所有异常,避免影响其它任务
			logger.error("doExceptionLog error", ex);
		}
	}
	
	private void doEndLog(String logId,String msg){
		DBTableObject tabObj=new DBSeqTabObject("ID",Task.SEQ_NAME);
		tabObj.setTableName("T_TASK_LOG");
		tabObj.setFieldValue("END_TIME", new Timestamp(System.currentTimeMillis()));
		tabObj.setFieldValue("IS_SUCCESS", "Y");
		tabObj.setFieldValue("LOG_MSG", CommonUtil.subString_ZH(msg,TASK_LOG_MSG_LEN));
		if(logId!=null){
			tabObj.setKeyValue(logId);
			tabObj.setWillDo(DBTableObject.TABUPDATEDO);
		}else{
			tabObj.setWillDo(DBTableObject.TABINSERTDO);
			tabObj.setFieldValue("TASK_ID", task.getTaskId());
			tabObj.setFieldValue("TASK_NAME", task.getTaskName());
			tabObj.setFieldValue("FIRE_TIME", getLastFireTime());
			tabObj.setFieldValue("SERVER_IPPORT", DBTaskManager.getServerIpPort());
		}
		try{
			getDBTableOper().executeTabObject(tabObj);
		}catch(Exception e){//吃掉所有异常,避免影响其它任务
			logger.error("doEndLog error", e);
		}
	}
	
	/**
	 * forceGetKeyId is called before the insert so the key from Task.SEQ_NAME is known and can be
	 * returned to run; failures yield null.
	 */
	private String doStartLog(){
		try{
			DBTableObject tabObj=new DBSeqTabObject("ID",Task.SEQ_NAME);
			tabObj.setTableName("T_TASK_LOG");
			tabObj.setWillDo(DBTableObject.TABINSERTDO);
			tabObj.forceGetKeyId();
			tabObj.setFieldValue("TASK_ID", task.getTaskId());
			tabObj.setFieldValue("TASK_NAME", task.getTaskName());
			tabObj.setFieldValue("FIRE_TIME", getLastFireTime());
			tabObj.setFieldValue("START_TIME", new Timestamp(System.currentTimeMillis()));
			tabObj.setFieldValue("SERVER_IPPORT", DBTaskManager.getServerIpPort());
			getDBTableOper().executeTabObject(tabObj);
			return tabObj.getKeyFieldValue();
		}catch(Exception e){//吃掉所有异常,避免影响其它任务
			logger.error("doStartLog error", e);
			return null;
		}
	}
	
	/**
	 * 根据任务定义创建任务实例
	 * @param task
	 */
	public static DBBaseTask getInstance(Task task){
		// The class is loaded through the thread context class loader, needs a no-arg constructor
		// and must extend DBBaseTask; any failure, including the cast, becomes a RuntimeException.
		String className=task.getTaskClassName();
		Class <?> cls;
		DBBaseTask hrTask=null;
		try {
			cls = Thread.currentThread().getContextClassLoader().loadClass(className);
			hrTask = (DBBaseTask) cls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The fields are set after construction, so subclass constructors cannot use task or
		// taskTrigger.
		hrTask.taskTrigger=task.getTaskTrigger();
		hrTask.task=task;
		return hrTask;
	}
	
}
