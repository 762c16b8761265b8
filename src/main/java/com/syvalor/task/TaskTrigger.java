package com.syvalor.task;

import java.util.Calendar;

/**
 * 任务触发器策略类。
 * 用于制定某个任务按什么时间策略执行。
 */
public abstract class TaskTrigger {

    /**
     * 是否忽略错过的时间。
     * 如果返回true，则错过的触发时间会抛弃，
     * 下一次时间按周期推到当前时间之后。
     * 缺省为true。
     *
     * @return 是否忽略错过的时间
     */
    public boolean isSkipMisFire() {
        // Return false to keep missed fire times, which may then lie in the past.
        return true;
    }

    /**
     * 计算下一次触发时间
     * @param task
     * @return 如果已无执行机会，则返回null，否则返回下一次执行的时间
     */
    public abstract Calendar calcNextFireTime(AbstractTask task);
}
