package com.syvalor.task;

/**
 * 任务锁定器
 */
public interface TaskLocker {

    /**
     * 锁定当前任务执行序列
     * @param task
     * @return 如果锁定任务成功，则返回true，否则false
     */
    public boolean lockTask(AbstractTask task);

    /**
     * 解锁当前的任务
     * @param task
     * @see #lockTask(AbstractTask) 
     */
    public void unlockTask(AbstractTask task);

    /**
     * 触发任务
     * @param task
     */
    public void triggerTask(AbstractTask task);
}
