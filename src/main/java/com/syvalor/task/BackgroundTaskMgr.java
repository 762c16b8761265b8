/*
 * Runs named AbstractTask instances on the inherited ThreadPool, each on its own schedule.
 * scheduleTask asks the task for its first fire time and puts it in a TaskDelayQueue. A single
 * poll thread started by startup takes each task once its delay expires, marks it READY, counts
 * the fire, records lastFireTime and hands it to run. A non-stateful task is put back in the queue
 * with its next time before that hand-off, while a stateful task is left out of the queue at that
 * point. Tasks that are stopped or get no next time leave through unscheduleTask.
 */
package com.syvalor.task;

import com.syvalor.util.log.AbstractLogger;

import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * 后台任务管理器类。
 * 
 * 
 */
public class BackgroundTaskMgr extends ThreadPool {
	/**
	 * Created when the class loads but not started; start must be called before any task fires.
	 */
	private static final BackgroundTaskMgr instance = new BackgroundTaskMgr("dftTaskMgr");
	
	private TaskLocker taskLocker;
	
	/**
	 * Created lazily by scheduleTask or startup and set back to null by shutdown, so readers check
	 * for null first.
	 */
	private TaskDelayQueue<AbstractTask> taskDelayQueue;
	
	private Thread bgTaskPollThread;
	
	/** 扫描线程bgTaskPollThread是否是Daemon线程 */
	private boolean pollThreadDaemon = true;
	
	public BackgroundTaskMgr() {
		this(null);
	}
	
	public BackgroundTaskMgr(String name) {
		this(new TaskWorkThread.DftTaskWorkThreadFactory(), name);
	}
	
	public BackgroundTaskMgr(WorkThread.WorkThreadCreator workThreadCreator, String name) {
		this(workThreadCreator, name, AbstractLogger.tryGetLog4jLogger());
	}
	
	public BackgroundTaskMgr(WorkThread.WorkThreadCreator workThreadCreator, String name, AbstractLogger logger) {
		this.logger = logger;
		// A null or empty name becomes "dftTaskMgr_" followed by the current time in milliseconds.
		if (name != null && name.length() > 0){
			this.name = name;
		}else{
			this.name = new StringBuilder("dftTaskMgr_")
							.append(System.currentTimeMillis())
							.toString();
		}		
		this.workThreadCreator = workThreadCreator;
	}
	
	public static BackgroundTaskMgr getDefaultInstance() {
		return instance;
	}
	
	public boolean isStop() {
		return this.isRunning() ? false : true;
	}

	public AbstractTask getTask(String taskName){
		if (taskDelayQueue != null){
			return taskDelayQueue.getTask(taskName);
		}else{
			return null;
		}
	}
	
	public void scheduleTask(AbstractTask task) {
		// The manager's locker is given only to tasks that have none of their own.
		if (task.getTaskLocker() == null && taskLocker != null)
			task.setTaskLocker(taskLocker);
		
		// The duplicate-name check and the offer share this lock, so two callers scheduling the
		// same name cannot both add it.
		synchronized (this) {
			if (taskDelayQueue == null){
				taskDelayQueue = new TaskDelayQueue<AbstractTask>();
			}
			
			if (taskDelayQueue.containsTask(task.getTaskName())){
				throw new IllegalArgumentException(new StringBuilder("TaskName(")
					.append(task.getTaskName())
					.append(") already exist")
					.toString());
			}
			// The first fire time comes from the task's own calcNextFireTime and is stored before
			// the stop and null checks read it back.
			Calendar cal = task.calcNextFireTime();
			task.setNextFireTime(cal);
			// A stopped task, or one whose trigger has no time left, is logged and not queued; no
			// exception is thrown.
			if (task.isStop() || task.getNextFireTime() == null){
				if (logger != null)
					logger.warn(new StringBuilder("scheduleTask task[").append(task)
									.append("] not do because stop or nextFireTime is null!")
									.toString());
				return;
			}
			
			taskDelayQueue.offer(task);
			if (logger !=null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
				logger.info(new StringBuilder("TaskName(").append(task.getTaskName())
								.append(") is added to TaskPool")
								.toString());
			}
		}
	}
	
	public AbstractTask unscheduleTask(String taskName){
		if (taskDelayQueue == null){
			return null;
		}
		// Removed tasks are marked stopped, so resetTaskInWaitQueue will not requeue them; an
		// unknown name only logs a warning and returns null.
		AbstractTask retTask = taskDelayQueue.getTask(taskName);
		if (retTask != null) {
			taskDelayQueue.remove(retTask);
			
			if (!retTask.isStop()){
				retTask.setStop(true);
			}
			if (logger !=null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
				logger.info(new StringBuilder("TaskName(")
								.append(taskName).append(") is removed").toString());
			}
		}else{
			if (logger != null)
				logger.warn(new StringBuilder("TaskName(").append(taskName)
								.append(") request to remove,but not found").toString());
		}
		return retTask;
	}
	public AbstractTask unscheduleTask(AbstractTask task){
		return unscheduleTask(task.getTaskName());
	}
	
	/**
	 * Does nothing while the manager is stopped. The new time is stored before the offer so the
	 * queue orders the task by it; a stopped task, or one with no next time, leaves the pool for
	 * good.
	 */
	void resetTaskInWaitQueue(AbstractTask task){
		if (this.isRunning()){
			if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
				logger.debug(new StringBuilder("TaskName(")
							.append(task.getTaskName()).append(") back to taskWaitQueue")
							.toString());
			
			//已停止,不放回等待队列
			if (task.isStop()){
				unscheduleTask(task);
				return;
			}
			
			task.setNextFireTime(task.calcNextFireTime());
			Calendar taskNextTime = task.nextFireTime;
			if (taskNextTime == null){
				unscheduleTask(task);
				return;				
			}else{
				//重新加入执行队列排队
				taskDelayQueue.offer(task);
			}			
		}
	}
	
	public void start(){
		// Starts only when not already running, so repeated calls are harmless.
		if(isStop()){ 
			this.startup();
		}
	}

	/**
	 * Synchronized with shutdown; since shutdown sets the poll thread back to null, each start
	 * cycle creates exactly one.
	 */
	public synchronized void startup(){
		super.startup();
		if (taskDelayQueue == null){
			taskDelayQueue = new TaskDelayQueue<AbstractTask>();
		}
		if (bgTaskPollThread == null){
			bgTaskPollThread = new BgTaskPollThread();
			// Daemon by default so the poll thread alone does not keep the JVM alive;
			// setPollThreadDaemon must be called before startup to take effect.
			bgTaskPollThread.setDaemon(pollThreadDaemon);
			bgTaskPollThread.setName(new StringBuilder(String.valueOf(getName())).append("_")
									.append("taskPoll").toString());
			bgTaskPollThread.start();
		}
	}
	
	
	public synchronized void shutdown(boolean waitWork){
		super.shutdown(waitWork);
		
		//未运行情况才能释放资源
		if (! isRunning()){
			if (bgTaskPollThread != null) {
				// Interrupting wakes the poll thread from its wait of up to five minutes, so join
				// returns promptly through the thread's InterruptedException branch.
				bgTaskPollThread.interrupt();
				try {
					bgTaskPollThread.join();
				} catch (InterruptedException e) {
				}
				bgTaskPollThread = null;
			}
			if (taskDelayQueue != null) {
				// Clearing drops every scheduled task, so after a restart tasks must be scheduled
				// again.
				taskDelayQueue.clear();
				taskDelayQueue = null;
			}
		}
	}
	
	Thread shutdownHook;
	
	public void registerShutdownHook(){
		// Registered at most once however often this is called.
		if (shutdownHook == null){
			shutdownHook = new Thread() {
				public void run() {
					BackgroundTaskMgr.this.shutdown();
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}
	
	class BgTaskPollThread extends Thread{
		public void run(){
			while(isRunning()){
				try {
					// The timeout makes the loop recheck isRunning at least every five minutes
					// even when nothing is due; a null result means it timed out.
					AbstractTask task = taskDelayQueue.poll(5*60*1000, TimeUnit.MILLISECONDS); //五分钟检查最大数据延迟
					
					//确保空数据或异常后线程不中断
					if (task == null)
						continue;
					
					try {
						if (task.getStatus() != AbstractTask.TASKSTATUS_WAIT
								&& logger != null){
							try {
								logger.warn(new StringBuilder()
										.append("task[").append(task)
										.append("] not wait status,")
										.append("may be last execute not over!!!")
										.toString());
							} catch(RuntimeException re){
                                re.printStackTrace();
							// 日志错误不要影响主流程
							}
						}
						// These steps sit in the try so that the finally below still requeues and
						// runs the task when one of them throws.
						task.setStatus(AbstractTask.TASKSTATUS_READY);
						task.fireCnt++;
						// The scheduled time, not the actual start, is recorded; both triggers
						// compute the next fire from it.
						task.lastFireTime = task.nextFireTime;  //在真正执行前，就记录这个时间
					} finally {
						// Requeueing before the run means a non-stateful task's next time is
						// computed from the lastFireTime just set, and it may fire again while
						// this run is still going.
						if (! task.isStateful())
							resetTaskInWaitQueue(task);
							
						// Checked again because a shutdown may have begun after the poll returned.
						if (isRunning()){							
							BackgroundTaskMgr.this.run(task);
						}
					}
					
				}catch(InterruptedException e){
					if (logger != null)
						logger.warn("BgTaskPollThread to be exit because interrupt!");
					return;
				} catch(Exception e){
					if (logger != null)
						logger.error("BgTaskPollThread poll error:",e);
					//继续其他任务的执行
				}				
			}
			
			if (logger != null)
				logger.warn("BgTaskPollThread to be exit because BackgroundTaskMgr stop!");
		}
	}

	public AbstractLogger getLogger() {
		return logger;
	}

	public String toString(){
		StringBuffer sbf = new StringBuffer(2048);
		sbf.append("TaskPool:\n");
		
		// taskDelayQueue is null before the first schedule and after shutdown: no task is listed then.
		Iterator<AbstractTask> itr = taskDelayQueue != null ? taskDelayQueue.allTaskMap.values().iterator()
				: Collections.<AbstractTask>emptyIterator();
		AbstractTask task;
		while(itr.hasNext()){
			task = itr.next();
			sbf.append(task.getTaskName()).append("->").append(task)
				.append("\n");
		}
		
		//线程池部分
		sbf.append("\nThreadPool:\n");
		super.toString(sbf);
		
		return sbf.toString();
	}
	
	public TaskLocker getTaskLocker() {
		return taskLocker;
	}

	public void setTaskLocker(TaskLocker taskLocker) {
		// A DefaultTaskLocker without a logger gets this manager's; the locker reaches only tasks
		// scheduled after this call, through scheduleTask.
		if (taskLocker instanceof DefaultTaskLocker){
			DefaultTaskLocker dtl = (DefaultTaskLocker)taskLocker;
			if (dtl.getLogger() == null && logger != null)
				dtl.setLogger(logger);
		}
		
		this.taskLocker = taskLocker;
	}

	/**
	 * @return the pollThreadDaemon
	 */
	public boolean isPollThreadDaemon() {
		return pollThreadDaemon;
	}

	/**
	 * @param pollThreadDaemon the pollThreadDaemon to set
	 */
	public void setPollThreadDaemon(boolean pollThreadDaemon) {
		this.pollThreadDaemon = pollThreadDaemon;
	}
	
}
