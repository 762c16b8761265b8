/*
 * Defines the base for a named task that a thread pool runs as a Runnable and that a delay queue
 * orders by its next fire time. A subclass supplies the name, the work in doIt and the next fire
 * time from calcNextFireTime. BackgroundTaskMgr stores that time with setNextFireTime, then bumps
 * fireCnt and copies it into lastFireTime just before each run. Equality rests on the name alone,
 * and lockTask and unlockTask defer to an optional TaskLocker, allowing every run when none is
 * set.
 */
package com.syvalor.task;

import com.syvalor.util.CommonUtil;

import java.util.Calendar;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 异步执行的任务对象. 在任务类定义中，需要定义真正的执行类型
 * 
 * 
 */
public abstract class AbstractTask  implements Runnable, Delayed { 
	/**
	 * Shared by all tasks; each constructor takes the next value, so a task created later always
	 * gets a larger number, which compareTo uses to break ties.
	 */
	private static final AtomicLong sequencer = new AtomicLong(0L);
	
	private final long sequenceNumber;
	
	/** 任务有状态时，任务未完时，下次任务无法调度。 */
	protected boolean stateful;
	
	/** 任务是否停止 */
	private boolean stop;
	
	/** 任务执行线程 */
	private TaskWorkThread taskThread;
	
	/**
	 * Package-private so the poll thread and the trigger demos can write them directly, bypassing
	 * the cloning getters.
	 */
	Calendar lastFireTime;
	Calendar nextFireTime;
	int fireCnt;
	private int executeCnt;
	private int errorCnt;
	
	private TaskLocker taskLocker;
	
	/**
	 * The poll thread sets READY before handing a task to the pool and logs a warning when a task
	 * it takes is not in WAIT.
	 */
	public static final int TASKSTATUS_WAIT = 1;
	public static final int TASKSTATUS_READY = 2;
	public static final int TASKSTATUS_RUN = 3;
	private int status = TASKSTATUS_WAIT;
	
	public abstract String getTaskName();
	
	public int getStatus() {
		return status;
	}

	public String getStatusDesc() {
		switch(status){
		case TASKSTATUS_WAIT:
			return "[Wait]";
		case TASKSTATUS_READY:
			return "[Ready]";
		case TASKSTATUS_RUN:
			return "[Run]";
		default:
			// An unexpected code such as 9 gives "[unknown status:9]".
			return new StringBuilder("[unknown status:").append(status)
				.append("]").toString();
		}
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public AbstractTask(){
		this.sequenceNumber = sequencer.getAndIncrement();
	}
	
	public void run() {
		try{
			doIt();
		}catch(Exception e){
			// Unchecked exceptions pass through unchanged; checked ones are wrapped because run
			// cannot declare them, so the failure still reaches the worker thread.
			if (e instanceof RuntimeException)
				throw (RuntimeException)e;
			throw new RuntimeException(e);
		}
	}
	
	public int getThreadPriority(){
		// Same value as Thread.NORM_PRIORITY.
		return 5;
	}
	
	/**
	 * 实现真正的执行的方法，由子类继承实现
	 */
	public abstract String doIt() throws Exception;
	
	public int getCheckDeadTime(){
		return 0;
	}
	
	/**
	 * 在本次执行完成后，设置多久执行下一次的时间。
	 * 设置成0，表示不进行时间间隔限制。
	 */
	public int getIntervalTime(){
		return 0;
	}
	
	protected abstract Calendar calcNextFireTime();
	
	/**
	 * 下面的 lockTask(); unlockTask();主要是提供给没有锁管理的时候临时使用，
	 * 未设置taskLocker时总是允许执行。
	 */
	
	public boolean lockTask(){
		if (taskLocker != null){
			// With a locker, whether the task may run is up to it; without one, every call
			// succeeds.
			return taskLocker.lockTask(this);
		}
		return true;
	}
	
	public void unlockTask(){
		if (taskLocker != null){
			taskLocker.unlockTask(this);
		}
	}
	
	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public TaskWorkThread getTaskThread() {
		return taskThread;
	}

	void setTaskThread(TaskWorkThread taskThread) {
		this.taskThread = taskThread;
	}
	
	public boolean equals(Object obj){
		if(obj instanceof AbstractTask){
			// Two tasks with the same name are equal whatever their schedule or state.
			return this.getTaskName().equals(((AbstractTask)obj).getTaskName());
		}
		return false;
	}
	
	public String toString(){
		String str = new StringBuilder("taskName:").append(this.getTaskName())
        				.append(";stateful:").append(this.getStatusDesc())
        				.append(";fireCnt:").append(this.fireCnt)
        				.append(";executeCnt:").append(this.executeCnt)
        				.append(";errorCnt:").append(this.errorCnt)
        				.append(";\r\n\tlastFireTime:").append(lastFireTime != null ? CommonUtil.getDateTimeString(lastFireTime) : "null")
        				.append(";nextFireTime:").append(nextFireTime != null ? CommonUtil.getDateTimeString(nextFireTime) : "null")
        				.append(";stop:").append(String.valueOf(this.stop))
        				.append(";checkDeadTime(ms):").append(getCheckDeadTime())
        				.toString();
		// Read once into a local so a concurrent setTaskThread(null) between the check and the
		// getName call cannot throw.
		TaskWorkThread threadTmp = taskThread;
		if (threadTmp != null){
			str = new StringBuilder(str)
					.append(";taskThread:[").append(threadTmp.getName())
					.append(";id:").append(threadTmp.getId())
					.append("];").toString();
		}
		return str;
	}

	public int getFireCnt() {
		return fireCnt;
	}

	public int getExecuteCnt() {
		return executeCnt;
	}

	void setExecuteCnt(int executeCnt) {
		this.executeCnt = executeCnt;
	}

	public int getErrorCnt() {
		return errorCnt;
	}

	void setErrorCnt(int errorCnt) {
		this.errorCnt = errorCnt;
	}

	public Calendar getLastFireTime() {
		if (lastFireTime == null)
			return null;
		// Returns a copy, so the triggers can move the result with setTime or add without changing
		// the task's own lastFireTime.
		return (Calendar)lastFireTime.clone();
	}

	public Calendar getNextFireTime() {
		if (nextFireTime == null)
			return null;
		return (Calendar)nextFireTime.clone();
	}

	void setNextFireTime(Calendar nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	public TaskLocker getTaskLocker() {
		return taskLocker;
	}

	public void setTaskLocker(TaskLocker taskLocker) {
		this.taskLocker = taskLocker;
	}

	/**
	 * @return the stateful
	 */
	public boolean isStateful() {
		return stateful;
	}

	/**
	 * @param stateful the stateful to set
	 */
	public void setStateful(boolean stateful) {
		this.stateful = stateful;
	}

	public long getDelay(TimeUnit unit) {
		// Negative once the fire time has passed, which lets the delay queue release the task;
		// convert truncates, so 1500 ms ahead gives 1 in SECONDS.
		long l = nextFireTime.getTimeInMillis();
		l = unit.convert(l - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		return l;
	}
	
	public int compareTo(Delayed other) {
		if(other == this)
			return 0;
		if(other instanceof AbstractTask) {
			AbstractTask x = (AbstractTask)other;
			long diff = nextFireTime.getTimeInMillis() - x.nextFireTime.getTimeInMillis();
			// Earlier fire time first; on equal times the task created first wins, so two distinct
			// tasks never compare as 0.
			if(diff < 0) return -1;
			else if(diff > 0) return 1;
			else if(sequenceNumber < x.sequenceNumber)
				return -1;
			else
				return 1;
		}

		// Fallback for other Delayed types, which compares the remaining delays in milliseconds.
		long d = (getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS));		
		return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
	}
}
