/*
 * Computes the next fire time for a fixed-period schedule, with an optional start time, a period
 * in seconds and an optional inclusive end time. The first fire comes from the start time, pushed
 * past the current time if it was missed, or otherwise from the current time plus one period. Each
 * later fire adds one period to the task's last fire time and, when isSkipMisFire allows, jumps
 * over missed periods through skipToAfterCurrTime. A null result tells the caller there are no
 * more fires.
 */
package com.syvalor.task;

import java.util.Calendar;

/**
 * 普通任务触发器策略类。
 * 用于制定某个任务按什么时间策略执行。
 */
public class SimpleTaskTrigger extends TaskTrigger {

    /**
     * 开始时间
     */
    private Calendar startTime;
    /**
     * 结束时间,如果为null，则表示一直执行下去
     */
    private Calendar endTime;
    //以秒为单位周期执行
    private int repeatInterval = 24 * 60 * 60; //缺省每隔一天执行一次

    /**
     * 缺省构造函数
     */
    public SimpleTaskTrigger() {
    }

    /**
     * @return the startTime
     */
    public Calendar getStartTime() {
        return startTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the endTime
     */
    public Calendar getEndTime() {
        return endTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the repeatInterval
     */
    public int getRepeatInterval() {
        return repeatInterval;
    }

    /**
     * @param repeatInterval the repeatInterval to set
     */
    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    /**
     * 将已错过的时间按周期推到当前时间之后
     *
     * @param nextTime 下一次时间
     * @return 推算后的时间，如果无周期且已错过则返回null
     */
    private Calendar skipToAfterCurrTime(Calendar nextTime) {
        // Only a time already in the past is moved; a future time is returned unchanged.
        Calendar currTime = Calendar.getInstance();
        if (nextTime.before(currTime)) {//上次时间已错过
            // Without a period, a missed time can never recur.
            if (repeatInterval <= 0) {
                return null;
            }

            //计算出需要多少个周期才超过当前时间
            long distance = currTime.getTimeInMillis() - nextTime.getTimeInMillis();
            // The gap is rounded up to whole seconds and then to whole periods. For example, a
            // nextTime of 10:00:00, a current time of 10:00:07.300 and a period of 5 give 7300 ms,
            // then 8 s, then 2 periods, so the result is 10:00:10.
            distance = ((distance % 1000) == 0) ? (distance / 1000) : ((distance / 1000) + 1);

            // An exact multiple is not rounded up, so the result can land exactly on the current
            // time rather than after it.
            if ((distance % repeatInterval) == 0) {
                distance = distance / repeatInterval;
            } else {
                distance = (distance / repeatInterval) + 1;
            }

            //距离上次触发大概差了多少个周期
            nextTime.add(Calendar.SECOND, (int) distance * repeatInterval);
        }
        return nextTime;
    }

    @Override
    public Calendar calcNextFireTime(AbstractTask task) {

        if (task == null) {
            throw new IllegalArgumentException("task is null!");
        }
        Calendar nextTime = task.getLastFireTime();

        if (nextTime == null) { //第一次执行
            // The start time is cloned so that the add calls below never move the configured
            // startTime.
            nextTime = (startTime == null) ? null : (Calendar) startTime.clone();
            if (nextTime == null) { //没有设置开始时间
                //从当前时间开始计算
                nextTime = Calendar.getInstance();
                // A period of zero or less fires at the current time with no delay.
                if (repeatInterval > 0) {
                    nextTime.add(Calendar.SECOND, repeatInterval);
                }
            } else {
                // A future start time is used as it stands; a past one is advanced by whole
                // periods.
                nextTime = skipToAfterCurrTime(nextTime);
            }
        } else { //非第一次执行
            // Without a period there is no fire after the first.
            if (repeatInterval <= 0) {
                return null;
            }
            nextTime.add(Calendar.SECOND, repeatInterval);
            //判断是否需要跳过已错过的时间
            if (isSkipMisFire()) {
                nextTime = skipToAfterCurrTime(nextTime);
            }
        }

        if (endTime != null && nextTime != null) {
            // after() is strict, so a fire exactly at endTime still happens.
            if (nextTime.after(endTime)) {
                return null;
            }
        }
        return nextTime;
    }
}
