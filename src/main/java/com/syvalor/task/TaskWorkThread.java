/*
 * Runs scheduled tasks on pool threads owned by a BackgroundTaskMgr, and hands any other Runnable
 * to the base WorkThread. For a task, doIt marks it running and applies its requested thread
 * priority. It then runs the task only if the task's lockTask succeeds, and counts executions and
 * errors. Afterwards it restores the thread and task state. Finally it either unschedules the
 * task, when it was asked to stop, or puts a stateful task back in the manager's wait queue.
 */
package com.syvalor.task;

import com.syvalor.util.log.AbstractLogger;

/**
 * 任务工作线程
 */
public class TaskWorkThread extends WorkThread {

    public static interface TaskWorkThreadCreator extends WorkThreadCreator {

        public TaskWorkThread newWorkThread(ThreadPool threadPool);
    }

    public static class DftTaskWorkThreadFactory extends WorkThread.DefaultWorkThreadFactory implements TaskWorkThreadCreator {

        @Override
        public TaskWorkThread newWorkThread(ThreadPool threadPool) {
            // Only a BackgroundTaskMgr pool is accepted, because the thread casts its pool back to
            // that type. Threads are named poolName_Worker_n from the factory's sequence counter.
            if (threadPool instanceof BackgroundTaskMgr) {
                String threadName = new StringBuilder().append(threadPool.getName())
                        .append("_Worker_").append(threadSeqNo.getAndIncrement()).toString();
                return new TaskWorkThread((BackgroundTaskMgr) threadPool, threadName);
            } else {
                throw new RuntimeException(new StringBuilder("threadPool must be BackgroundTaskMgr,but it's:")
                        .append(threadPool.getClass()).toString());
            }
        }
    }

    /**
     * 构造函数
     *
     * @param taskMgr 所在的任务管理器
     * @param threadName 线程的唯一名称
     */
    public TaskWorkThread(BackgroundTaskMgr taskMgr, String threadName) {
        super(taskMgr, threadName);
    }

    protected BackgroundTaskMgr getBackgroundTaskMgr() {
        return (BackgroundTaskMgr) threadPool;
    }

    /**
     * 执行任务
     */
    @Override
    public void doIt() throws Exception {
        Runnable runWork = getRunWork();
        AbstractLogger logger = threadPool.getLogger();
        if (runWork instanceof AbstractTask) {
            AbstractTask taskInfo = (AbstractTask) runWork;
            taskInfo.setStatus(AbstractTask.TASKSTATUS_RUN); //执行中
            boolean setThdPri = false;
            try {
                //设置线程优先级
                int reqThdPri = taskInfo.getThreadPriority();
                // The priority is changed only when it differs, so setThdPri records whether it
                // must be reset afterwards.
                if (reqThdPri != Thread.currentThread().getPriority()) {
                    try {
                        Thread.currentThread().setPriority(reqThdPri); //直接设置当前线程优先级
                        setThdPri = true;
                    } catch (Exception e) { //java.lang.IllegalArgumentException: Thread priority (11) must be within [1, 10]
                        if (threadPool.logger != null) {
                            threadPool.logger.warn(toString() + " setPriority(" + reqThdPri + ") error:" + e.getMessage());
                        }
                    }
                }
                //通知参与线程(this)
                taskInfo.setTaskThread(this);
                // A false result skips the run but still goes through the cleanup below, so the
                // task is requeued or unscheduled as usual.
                if (taskInfo.lockTask()) {
                    try {
                        // The count is raised before run, so it counts attempts, including those
                        // that throw.
                        taskInfo.setExecuteCnt(taskInfo.getExecuteCnt() + 1);
                        taskInfo.run();
                    } catch (Exception e) {
                        taskInfo.setErrorCnt(taskInfo.getErrorCnt() + 1);
                        // The error is counted and rethrown, and unlockTask in the finally still
                        // releases the lock.
                        throw e;
                    } finally {
                        taskInfo.unlockTask();
                    }
                } else {
                    //没锁住表示可能被其它服务器锁执行了
                    if (logger != null) {
                        logger.warn(toString() + " not execute because of lockTask return false");
                    }
                }
            } finally {
                if (setThdPri) {
                    try {
                        // The priority is reset to NORM_PRIORITY, not to the value it had before
                        // the task ran.
                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    } catch (Exception e) {
                    }
                }
                //通知参与线程
                taskInfo.setTaskThread(null);
                taskInfo.setStatus(AbstractTask.TASKSTATUS_WAIT); //恢复任务状态
                //判断是否计划中断
                if (taskInfo.isStop()) {
                    // A stop request takes precedence over requeuing, even for stateful tasks.
                    getBackgroundTaskMgr().unscheduleTask(taskInfo);
                } else if (taskInfo.isStateful()) {
                    getBackgroundTaskMgr().resetTaskInWaitQueue(taskInfo); //重新加入等待队列
                }
            }
        } else {
            super.doIt();
        }
    }
}
