/*
 * Worker thread of ThreadPool that repeatedly polls the pool's shared queue and runs each task
 * through doIt. Each poll waits up to the pool's idle time. On a timeout the worker removes itself
 * and exits only while the pool has more workers than its minimum; otherwise it keeps polling. It
 * also exits when the pool stops or the poll is interrupted, and its finally block unregisters it
 * if it has not already done so. WorkThreadCreator lets the pool obtain subclasses, and
 * DefaultWorkThreadFactory names threads after their pool.
 */
package com.syvalor.task;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkThread extends Thread {
	public static final int WORK_STATUS_WAIT = 1;// 等待
	public static final int WORK_STATUS_RUN = 2;// 执行中
	private int status = WORK_STATUS_WAIT;// 缺省等待
	private Runnable runWork; // task
	protected long lastActiveTime; // 最近运行时时间
	private long doTaskCnt;// 执行任务数
	protected final long createTime = System.currentTimeMillis();

	protected final ThreadPool threadPool;

	/**
	 * 构造函数
	 * 
	 * @param threadPool
	 */
	public WorkThread(ThreadPool threadPool, String threadName) {
		this.threadPool = threadPool;
		setName(threadName);
		// Daemon by default; ThreadPool resets this from its coreThreadDaemon setting before
		// starting the thread.
		setDaemon(true);

		AbstractLogger logger = this.threadPool.getLogger();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
			logger.debug(new StringBuilder("new a WorkThread(")
					.append(getName()).append(")").toString());
	}

	/**
	 * 实际工作方法
	 * 
	 * @throws Exception
	 */
	public void doIt() throws Exception {
		// Public and non-final, so a subclass can wrap the task; any exception goes back to run,
		// which logs it.
		runWork.run();

	}

	/**
	 * 从工作队列中获取工作
	 * 
	 * @return Work;Null when over idle time
	 */
	private Runnable getWorkFromQueue() throws InterruptedException {
		// Status stays WAIT for the whole poll and turns to RUN only when a task arrives, so
		// getStatus separates idle from busy workers.
		status = WORK_STATUS_WAIT;// 进入等待状态

		Runnable queueWork = null;
		// Returns null once threadIdelTime milliseconds pass with no task, and an interrupt comes
		// out as InterruptedException.
		queueWork = threadPool.workQueue.poll(threadPool.threadIdelTime,
				TimeUnit.MILLISECONDS);
		if (queueWork != null) {
			status = WORK_STATUS_RUN;// 工作队列中获取到工作
			if (threadPool.logger != null)
				threadPool.logger.debug(new StringBuilder(toString()).append(
						" get a work form workQueue,continue doing work!")
						.toString());
		}
		return queueWork;
	}

	public void run() {
		boolean removed = false;
		try {
			AbstractLogger logger = threadPool.logger;
			do {
				// 工作线程主循环
				if (!threadPool.isRunning()) {
					if (logger != null)// 模块停止退出工作线程
						logger.warn(new StringBuilder(toString()).append(
								" to be exit because threadpool stopped!")
								.toString());
					break;
				}

				try {
					// 没有工作等待一定时间
					runWork = getWorkFromQueue();
				} catch (InterruptedException e) {
					if (logger != null) {
						logger.warn(new StringBuilder(toString()).append(
								" to be exit because it is interrupted when getWorkFromQueue!")
								.toString());
					}
					break;
				}

				if (runWork == null) {// break even workthread
					/** 暂时以默认线程数和等待时间轮询停止策略 */
					synchronized (threadPool.workThreadSet) {
						if (threadPool.workThreadSet.workThreadCnt > threadPool.workThreadMinCnt) {
							threadPool.workThreadSet.removeWorkThread(this);
							removed = true;
						}
					}
					if (removed) {// >默认线程数
						if (logger != null)// 空闲线程超出默认线程数,退出
							logger.warn(new StringBuilder(toString())
									.append(" to be exit because idle for threadMaxIdleTime[")
									.append(threadPool.getThreadIdelTime())
									.append("]!").toString());
						break;
					} else {
						// At or below the minimum the worker stays and polls again, unless the
						// pool has stopped.
						if (!threadPool.isRunning()) {// 不运行
							if (logger != null)
								logger.warn(new StringBuilder(toString())
										.append(" to be exit because threadpool stopped!")
										.toString());
							break;
						}
					}
				} else {
					lastActiveTime = System.currentTimeMillis();// 更新最近活动时间
					if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
						logger.debug(new StringBuilder(toString())
								.append(" is running!").toString());
					try {
						doIt();
					} catch (Throwable e) {
						if (logger != null)
							logger.error(
									new StringBuilder(toString()).append(
											" execute error").toString(), e);
					} finally {
						doTaskCnt++;
						// Clearing runWork releases the finished task, so toString no longer shows
						// it.
						runWork = null;// 释放work
					}
				}
			} while (true);// end while
			
		} finally {
			// Unregisters a worker that leaves by stop, interrupt or error; the removed flag
			// prevents a second removal after an idle exit.
			if (!removed)
				threadPool.workThreadSet.removeWorkThread(this);// 从线程池中移除
		}
	}

	/**
	 * 获取工作线程状态
	 * 
	 * @return
	 */
	public int getStatus() {
		return status;
	}

	protected Runnable getRunWork() {
		return runWork;
	}

	public long getLastActiveTime() {
		return lastActiveTime;
	}

	protected String getDateTimeStr(long time) {
		// A new formatter is made on each call because SimpleDateFormat instances are not safe to
		// share between threads.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyyMMdd_HHmmssSSS");
		return sdf.format(new Date(time));
	}

	protected String getStatusDesc() {
		switch (status) {
		case WORK_STATUS_RUN:
			return "[Run]";
		case WORK_STATUS_WAIT:
			return "[Wait]";
		}
		// Any other status value is shown with its number.
		return new StringBuilder("[unknown status:").append(status).append("]")
				.toString();
	}

	public String toString() {
		return new StringBuilder(getName()).append("[").append(getId())
				.append("]").append(getStatusDesc()).append("[createTime:")
				.append(CommonUtil.getDateTimeString(createTime, true))
				.append(";lastRunTime:")
				.append(CommonUtil.getDateTimeString(lastActiveTime, true))
				.append(";doTaskCnt:").append(doTaskCnt).append("];")
				.append("\r\n\tthreadPool[").append(threadPool.getName())
				.append(":")
				.append(CommonUtil.getDateTimeString(
						threadPool.getCreateTime(), true)).append("];")
				.append(runWork == null ? "" : (new StringBuilder(
						"\r\n\twork[").append(runWork.toString()).append("]")))
				.toString();
	}

	/**
	 * 工作线程创建器
	 * 
	 */
	public static interface WorkThreadCreator {
		/**
		 * 创建工作线程
		 * 
		 * @param threadPool
		 * @return
		 */
		public WorkThread newWorkThread(ThreadPool threadPool);
	}

	/**
	 * 缺省的线程创建类<br>
	 * <br>
	 * 
	 */
	public static class DefaultWorkThreadFactory implements WorkThreadCreator {
		/** 线程序列 */
		protected final AtomicInteger threadSeqNo = new AtomicInteger();

		@Override
		public WorkThread newWorkThread(ThreadPool threadPool) {
			// Thread names are the pool name, _Worker_, then a sequence starting at 0, for example
			// dftThdPool_Worker_0. The counter belongs to the factory instance, not to the pool.
			String threadName = new StringBuilder(threadPool.getName())
					.append("_Worker_").append(threadSeqNo.getAndIncrement())
					.toString();
			return new WorkThread(threadPool, threadName);
		}

		public String toString() {
			return new StringBuilder(getClass().getSimpleName())
					.append(".threadSeqNo:").append(threadSeqNo.get())
					.toString();
		}
	}

	public long getDoTaskCnt() {
		return doTaskCnt;
	}

}
