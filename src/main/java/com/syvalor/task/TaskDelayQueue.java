/*
 * Wraps a DelayQueue so that each task name can wait only once at a time. offer registers the task
 * in two name-keyed maps: one of every task ever accepted, kept until remove or clear, and one of
 * tasks still waiting, cleared by poll so the same name can be offered again. take and drainTo
 * throw, because they would hand out tasks without updating the waiting map; consumers must use
 * poll.
 */
package com.syvalor.task;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

/**
 * 任务延期队列。
 * 同名任务在等待队列中只能存在一个，重复加入时抛出异常；
 * 已从队列取出的任务可再次加入。
 *
 * @param <E>
 */
public class TaskDelayQueue<E extends AbstractTask> extends DelayQueue<E> {

    /**
     * The first object offered under a name is kept; later offers of that name do not replace it,
     * so getTask keeps returning the first one.
     */
    ConcurrentHashMap<String, AbstractTask> allTaskMap = new ConcurrentHashMap<String, AbstractTask>(); //接受触发的任务
    /**
     * 等待安排执行的任务列表
     */
    private ConcurrentHashMap<String, AbstractTask> taskInQueueMap = new ConcurrentHashMap<String, AbstractTask>(); //触发线程等待安排执行的任务

    @Override
    public boolean offer(E task) {
        String taskName = task.getTaskName();
        //已从等待队列取出的任务可再次加入，等待队列中已有的同名任务不能重复加入
        if (!taskInQueueMap.containsKey(taskName)) {
            //接受触发的任务序列
            if (!allTaskMap.containsKey(taskName)) {
                // The entry is added only if the name is absent, so a re-offered task keeps its
                // original registration.
                allTaskMap.put(taskName, task);
            }
            //队列: the name is recorded before the task can be polled, so a poll always removes it
            taskInQueueMap.put(taskName, task);
            // Ordering and release time come from the tasks' getDelay, as DelayQueue requires of
            // its elements.
            super.offer(task);
            return true;
        } else {
            // A duplicate is rejected with an exception rather than the false that offer normally
            // returns.
            throw new RuntimeException(new StringBuilder("task[").append(taskName).append("] is already exists in task wait queue!").toString());
        }
    }

    @Override
    public E take() throws InterruptedException {
        // Blocking take is refused; consumers wait with the timed poll instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        E task = super.poll(timeout, unit);
        if (task != null) {
            // Removing the name here lets the same task be offered again once it has run.
            taskInQueueMap.remove(task.getTaskName());
        }
        return task;
    }

    @Override
    public E poll() {
        E task = super.poll();
        if (task != null) {
            taskInQueueMap.remove(task.getTaskName());
        }
        return task;
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        // Draining would bypass the waiting map and leave names stuck in it.
        throw new UnsupportedOperationException();
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // All three structures are emptied together, so every name becomes offerable again.
        super.clear();
        allTaskMap.clear();
        taskInQueueMap.clear();
    }

    @Override
    public boolean remove(Object o) {
        if (o instanceof AbstractTask) {
            AbstractTask task = (AbstractTask) o;
            String taskName = task.getTaskName();
            //接受触发的任务序列中存在
            if (allTaskMap.containsKey(taskName)) {
                //也在队列中
                if (taskInQueueMap.containsKey(taskName)) {
                    // The queue entry is removed by equals on the given object, and the name is
                    // then dropped from the waiting map.
                    super.remove(o);
                    taskInQueueMap.remove(taskName);

                }
                allTaskMap.remove(taskName);
                // Returns true for any known name, whether it was waiting or had already been
                // polled; unknown names leave everything untouched.
                return true;
            }
        }
        return false;
    }

    /**
     * Looks in all accepted tasks, not just the waiting ones.
     */
    public AbstractTask getTask(String taskName) {
        return allTaskMap.get(taskName);
    }

    public boolean containsTask(String taskName) {
        return allTaskMap.containsKey(taskName);
    }
}
