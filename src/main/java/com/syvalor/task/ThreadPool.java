/*
 * Runs submitted Runnable tasks on a growable set of WorkThread workers that all take from one
 * blocking queue. startup creates the queue and worker set if they are absent, then raises a start
 * counter. Each shutdown lowers that counter, and only the call that reaches zero interrupts the
 * workers, optionally joins them, and drops the queue and the set. run must follow startup: it
 * enqueues a task, then asks WorkThreadSet for a new worker when there are fewer than the minimum,
 * or when queued tasks outnumber workers while below the maximum. Workers leave when idle past
 * threadIdelTime while above the minimum, or when the pool stops.
 */
package com.syvalor.task;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 1. 最小线程数一般多设2个,应对突发状况<br>
 */
public class ThreadPool {
	/**
	 * Keeps the live workers and their count under one ReentrantLock, so the grow decision and the
	 * add happen together. workThreadCnt is volatile so run and idle workers can read it without
	 * the lock.
	 */
	class WorkThreadSet {
		/** 工作线程锁 */
		private final Lock threadLock = new ReentrantLock();
		/** 工作线程数 */
		volatile int workThreadCnt = 0;

		/** 工作线程列表 */
		private HashSet<WorkThread> workThreadSet = new HashSet<WorkThread>();

		/**
		 * Repeats run's grow test under the lock, because several submitters can pass the unlocked
		 * test at once. It returns a registered but unstarted thread, or null when none is needed.
		 * Example with min 2 and max 25: 3 workers and 5 queued tasks gives 5 > 3 and 3 < 25, so
		 * one is created; 3 workers and 2 queued tasks gives null.
		 */
		public WorkThread tryNewWorkThread() {
			boolean createThread = false;
			WorkThread workThread = null;
			threadLock.lock();
			try {
				int threadCnt = workThreadCnt;
				if (threadCnt < workThreadMinCnt)// 小于工作线程最小数则新建
					createThread = true;
				else if (workQueue.size() > threadCnt && // 有任务等待处理
						threadCnt < workThreadMaxCnt)// 工作线程未超大以及允许工作线程小于工作队列大小则新建
					createThread = true;

				if (createThread) {
					workThread = newWorkThread();
					// Replaces the true daemon flag set in WorkThread's constructor, so
					// setCoreThreadDaemon decides whether workers keep the JVM alive; it has to be
					// set before start.
					workThread.setDaemon(coreThreadDaemon);
					workThreadSet.add(workThread);
					workThreadCnt++;
				}
			} finally {
				threadLock.unlock();
			}
			return workThread;
		}

		/**
		 * 移除工作线程
		 * 
		 * @param workThread
		 */
		public void removeWorkThread(WorkThread workThread) {
			threadLock.lock();
			try {
				// The count drops only when the thread was actually in the set, so removing the
				// same worker twice leaves the count unchanged and is only logged.
				if (workThreadSet.remove(workThread))
					workThreadCnt--;
				else if (logger != null)
					logger.warn(new StringBuilder("remove workThread[")
							.append(workThread)
							.append("],but not found in pool!").toString());
			} finally {
				threadLock.unlock();
			}
		}

		/**
		 * 获取工作线程Set
		 * 
		 * @return
		 */
		public Set<WorkThread> getWorkThreadSet() {
			threadLock.lock();
			try {
				// Returns a copy so shutdown and toString can iterate while workers remove
				// themselves concurrently.
				return new HashSet<WorkThread>(workThreadSet);
			} finally {
				threadLock.unlock();
			}
		}
	}

	protected String name;// 线程池名称
	private final long createTime = System.currentTimeMillis();
	/**
	 * Each user that calls startup needs a matching shutdown before the pool really stops.
	 */
	private volatile int startCnt = 0;// 启动计数,>0:启动状态;0:关闭状态

	/** 最小工作线程数 */
	protected volatile int workThreadMinCnt = 2;
	/** 最大工作线程数 */
	protected volatile int workThreadMaxCnt = 25;
	/** 核心线程空闲后等待任务的最大时间(ms) 默认10分钟 */
	protected volatile int threadIdelTime = 10 * 60 * 1000;

	/** 等待任务队列最大长度 100000 */
	protected int workQueueMaxLen = 100000;
	/** 核心线程的daemon值 默认为true,守护线程 */
	protected boolean coreThreadDaemon = true;

	/**
	 * Null before the first startup and again after the last shutdown.
	 */
	WorkThreadSet workThreadSet;

	/** 日志 */
	protected AbstractLogger logger;

	/** 等待处理任务的队列 limit queue to avoid OutOfMemory error **/
	protected BlockingQueue<Runnable> workQueue;

	/** 工作线程创建器 */
	protected WorkThread.WorkThreadCreator workThreadCreator;

	public int getWorkThreadMaxCnt() {
		return workThreadMaxCnt;
	}

	public void setWorkThreadMaxCnt(int workThreadMaxCnt) {
		this.workThreadMaxCnt = workThreadMaxCnt;
	}

	public long getThreadIdelTime() {
		return threadIdelTime;
	}

	public void setThreadIdelTime(int threadIdelTime) {
		this.threadIdelTime = threadIdelTime;
	}

	public int getWorkQueueMaxLen() {
		return workQueueMaxLen;
	}

	public void setWorkQueueMaxLen(int workQueueMaxLen) {
		this.workQueueMaxLen = workQueueMaxLen;
	}

	public AbstractLogger getLogger() {
		return logger;
	}

	public void setLogger(AbstractLogger logger) {
		this.logger = logger;
	}

	public ThreadPool() {
		this((String) null);
	}

	public ThreadPool(String name) {
		this(new WorkThread.DefaultWorkThreadFactory(), name);
	}

	public ThreadPool(WorkThread.WorkThreadCreator workThreadCreator, String name) {
		this(workThreadCreator, name, AbstractLogger.tryGetLog4jLogger());
	}

	public ThreadPool(WorkThread.WorkThreadCreator workThreadCreator, String name,
			AbstractLogger logger) {
		this.logger = logger;
		// A null or empty name becomes threadPool_ followed by the current time in milliseconds.
		if (name != null && name.length() > 0)
			this.name = name;
		else
			this.name = new StringBuilder("threadPool_").append(
					System.currentTimeMillis()).toString();
		this.workThreadCreator = workThreadCreator;
	}

	/**
	 * Shared pool named dftThdPool; like any other, run rejects tasks until startup has been
	 * called on it.
	 */
	private static final ThreadPool threadPool = new ThreadPool("dftThdPool");

	public static ThreadPool getDefaultInstance() {
		return threadPool;
	}

	public ThreadPool(AbstractLogger logger) {
		this(new WorkThread.DefaultWorkThreadFactory(), null, logger);
	}

	public final boolean isRunning() {
		if (startCnt > 0)
			return true;
		return false;
	}

	/**
	 * startup thread pool<br>
	 * <br>
	 * 每次调用启动计数加1,任务队列和工作线程集合仅在不存在时创建
	 */
	synchronized public void startup() {
		// Creating these only when absent lets repeated startup calls share the existing queue and
		// workers.
		if (workQueue == null) {
			if (workQueueMaxLen > 0)
				workQueue = new LinkedBlockingQueue<Runnable>(workQueueMaxLen);
			else
				workQueue = new LinkedBlockingQueue<Runnable>();
		}
		if (workThreadSet == null)
			workThreadSet = new WorkThreadSet();

		startCnt++;
		if (logger != null)
			logger.warn(new StringBuilder("ThreadPool[")
					.append(name)
					.append("] startup;").append("startCnt:").append(startCnt)
					.toString());
	}

	public void shutdown() {
		shutdown(true);
	}

	/**
	 * 关闭线程池
	 * 
	 * @param waitWork
	 *            true等待执行中任务完成,false直接退出工作线程
	 */
	synchronized public void shutdown(boolean waitWork) {
		if (startCnt > 0)
			startCnt--;
		else {
			if (logger != null)
				logger.warn(new StringBuilder("StartCnt:")
						.append(startCnt)
						.append(",it's already shutdown!when threadPool[")
						.append(name).append("] shutdown!").toString());
			return;
		}

		if (logger != null)
			logger.warn(new StringBuilder("ThreadPool[")
					.append(name)
					.append("] shutdown;").append("startCnt:").append(startCnt)
					.toString());

		// Earlier shutdown calls only lower the counter; the call that brings it to zero stops the
		// pool.
		if (startCnt == 0) {// 所有启动均关闭才关闭线程池
			// 停止所有工作线程
			Iterator<WorkThread> itr = workThreadSet.getWorkThreadSet()
					.iterator();
			while (itr.hasNext()) {
				WorkThread workThread = itr.next();
				try {
					// The interrupt breaks a worker out of its queue poll. A worker busy with a
					// task finishes it or reacts to the interrupt, then sees isRunning false and
					// exits; join waits for that when waitWork is true.
					workThread.interrupt();
					if (waitWork)
						workThread.join();
				} catch (Exception e) {
					if (logger != null)
						logger.error(
								new StringBuilder("workThread[")
										.append(workThread.getName())
										.append("].interrupt error").toString(), e);
				}
			}

			// 清除工作Queue
			workQueue.clear();
			// Tasks still queued are discarded, and nulling both fields makes the next startup
			// build fresh ones.
			workQueue = null;
			workThreadSet = null;
		}
	}

	/**
	 * workQueue and workThreadSet are null before startup and after the last shutdown: both are
	 * listed empty then.
	 */
	public void toString(StringBuffer sbf) {
		sbf.append("name:").append(name).append(";createTime:")
				.append(CommonUtil.getDateTimeString(createTime, true))
				.append(";workThreadMinCnt:").append(workThreadMinCnt)
				.append(";workThreadMaxCnt:").append(workThreadMaxCnt)
				.append(";workQueueMaxLen:").append(workQueueMaxLen)
				.append(";\r\n\tthreadIdelTime(ms):").append(threadIdelTime)
				.append(";startCnt:").append(startCnt)
				.append(";workThreadCreator:[").append(workThreadCreator)
				.append("]\r\n");

		// queue information
		Collection<Runnable> queue = workQueue != null ? workQueue : Collections.<Runnable>emptyList();
		sbf.append("WorkQueue(").append(queue.size()).append("):");
		int index = 0;
		for (Runnable runnable : queue) {
			sbf.append("\r\nIndex").append(index++).append("->")
					.append(runnable.toString());
		}

		// all threads
		Set<WorkThread> workThreadSet = this.workThreadSet != null ? this.workThreadSet.getWorkThreadSet()
				: Collections.<WorkThread>emptySet();
		sbf.append("\r\nAllThreadList(").append(workThreadSet.size())
				.append("):");
		Iterator<WorkThread> itr = workThreadSet.iterator();
		int i = 0;
		while (itr.hasNext()) {
			WorkThread workThread = itr.next();
			sbf.append("\r\nIndex").append(i++).append("->")
					.append(workThread.toString());
		}
	}

	@Override
	public String toString() {
		StringBuffer sbf = new StringBuffer(512);
		toString(sbf);
		return sbf.toString();
	}

	/**
	 * 创建工作线程,由于工作线程的名称包含线程池名称信息,便于定位,所以由线程池创建比较好 创建工作线程新的方法，子类线程可以覆盖该方法来创建自己的线程类
	 * 
	 * @return WorkThread
	 */
	protected WorkThread newWorkThread() {
		// Delegates to the creator given at construction; reached through tryNewWorkThread while
		// its lock is held.
		return workThreadCreator.newWorkThread(this);
	}

	/**
	 * put task Runnable to wait queue by timeout
	 * 
	 * @param runWork
	 * @param timeout
	 * @param unit
	 * @return true if successful, or false if the specified waiting time
	 *         elapses before space is available.
	 */
	protected boolean putWorkToQueue(Runnable runWork, long timeout,
			TimeUnit unit) {
		// add work to queue,try timeout
		try {
			boolean b = false;
			// A positive timeout waits at most that long for room and may return false; zero or
			// less blocks in put until there is room.
			if (timeout > 0) {
				b = workQueue.offer(runWork, timeout, unit);
			} else {
				workQueue.put(runWork);
				b = true;
			}
			if (b && logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
				logger.debug(new StringBuilder("a work(").append(runWork)
						.append(") put to workQueue").toString());
			return b;
		} catch (InterruptedException ex) {
			// An interrupt during the wait is rethrown unchecked, so callers of run get a
			// RuntimeException rather than false.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * run task and waiting for a time elapse if cannot run now;wait until
	 * space is available if timeout<=0
	 * 
	 * @param runWork
	 *            task Runnable
	 * @param timeout
	 *            , max wait time long
	 * @param unit
	 *            time unit
	 * @return true if successful, or false if the specified waiting time
	 *         elapses before space is available.
	 */
	public boolean run(Runnable runWork, long timeout, TimeUnit unit) {
		if (runWork == null)
			throw new IllegalArgumentException("runWork must is not null!");
		if (!isRunning())
			throw new RuntimeException("ThreadPool is stop!");

		boolean b = putWorkToQueue(runWork, timeout, unit);

		// need thread do work
		if (b) {
			int workThdCnt = workThreadSet.workThreadCnt;
			// Same test that tryNewWorkThread repeats under its lock. With min 2 and 0 workers the
			// first task always asks for a thread; above the minimum, a thread is added only while
			// queued tasks outnumber workers.
			boolean needThread = workThdCnt < workThreadMinCnt
					|| (workQueue.size() > workThdCnt && workThdCnt < workThreadMaxCnt);
			if (needThread) {
				WorkThread workThread = workThreadSet.tryNewWorkThread();
				// The thread is started outside the lock; null means another caller has already
				// met the need.
				if (workThread != null)
					workThread.start();
			}
		}
		return b;
	}

	/**
	 * run task, waiting until queue space is available
	 * 
	 * @param runWork
	 *            task Runnable that to run
	 */
	public void run(Runnable runWork) {
		// A zero timeout selects the blocking put path, so this returns only once the task is
		// queued.
		run(runWork, 0, TimeUnit.MILLISECONDS);
	}

	public int getWorkThreadMinCnt() {
		return workThreadMinCnt;
	}

	public void setWorkThreadMinCnt(int workThreadMinCnt) {
		this.workThreadMinCnt = workThreadMinCnt;
	}

	public WorkThread.WorkThreadCreator getWorkThreadCreator() {
		return workThreadCreator;
	}

	public String getName() {
		return name;
	}

	public long getCreateTime() {
		return createTime;
	}

	public boolean isCoreThreadDaemon() {
		return coreThreadDaemon;
	}

	public void setCoreThreadDaemon(boolean coreThreadDaemon) {
		this.coreThreadDaemon = coreThreadDaemon;
	}
}
