/*
 * Manual tests of BackgroundTaskMgr, using small AbstractTask subclasses that print when they run.
 * Task1 recomputes its next fire ten seconds ahead. While its counter is low, Task0 also schedules
 * new tasks and unschedules others from inside its run. Task2 repeats every 10 or 4 seconds
 * depending on whether its number is even. main runs only test2.
 */
package com.syvalor.task;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.ConsoleOrFileLogger;

import java.util.Calendar;

/**
 * 测试BackgroundTaskMgr
 */
public class TestTask {

    //新建任务时使用的序号
    private static int pp = 1;

    /**
     * Task names are "Task" plus the number, and Task2 uses the same pattern, so the two kinds
     * would clash on names if scheduled together.
     */
    public static class Task1 extends AbstractTask {

        private int i;
        private int cnt;

        public Task1(int i) {
            this.i = i;
        }

        @Override
        protected Calendar calcNextFireTime() {
            // cnt counts calls to this method, and it limits how often Task0 spawns new tasks.
            cnt++;
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, 10);
            // Clearing the milliseconds puts the next fire ten seconds ahead, truncated to a whole
            // second.
            cal.set(Calendar.MILLISECOND, 0);

            return cal;
        }

        @Override
        public String doIt() throws Exception {
            // With pp starting at 1, the first pass schedules Task1001, Task1002 and Task1003 and
            // unschedules Task12, Task13 and Task14 by passing fresh objects with those names; pp
            // ends at 4.
            if (this.i == 0 && cnt < 2){
                BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
                int taskId = pp++;
                taskMgr.scheduleTask(new Task1(1000 + taskId));
                taskMgr.unscheduleTask(new Task1(10 + pp));
                taskId = pp++;
                taskMgr.scheduleTask(new Task1(1000 + taskId));
                taskMgr.unscheduleTask(new Task1(10 + pp));
                taskId = pp++;
                taskMgr.scheduleTask(new Task1(1000 + taskId));
                taskMgr.unscheduleTask(new Task1(10 + pp));
            }
            
            System.out.println(getTaskName() + " doIt");
            return null;
        }

        @Override
        public String getTaskName() {
            return new StringBuilder("Task").append(i).toString();
        }
    }

     public static class Task2 extends AbstractTask {

        private int i;

        public Task2(int i) {
            this.i = i;
        }

        @Override
        protected Calendar calcNextFireTime() {
            Calendar cal = Calendar.getInstance();
            // Even numbers come back every 10 seconds and odd ones every 4.
            if(i%2==0){
                cal.add(Calendar.SECOND, 10);
            }else{
                cal.add(Calendar.SECOND, 4);
            }
            return cal;
        }

        @Override
        public String doIt() throws Exception {
            System.out.println(CommonUtil.getDateTimeString(Calendar.getInstance())+" "+getTaskName() + " doIt;execnt:"+getExecuteCnt());
            return null;
        }

        @Override
        public String getTaskName() {
            return new StringBuilder("Task").append(i).toString();
        }
    }
    
    static void test1() throws Exception {
        BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
        ConsoleOrFileLogger consoleLogger = new ConsoleOrFileLogger(1);
        taskMgr.setLogger(consoleLogger);

        // Task0 through Task99 are scheduled before start, so the names unscheduled from Task0
        // refer to tasks created here.
        for (int i = 0; i < 100; i++) {
            Task1 task = new Task1(i);
            taskMgr.scheduleTask(task);
        }
        taskMgr.setPollThreadDaemon(false); //设为非后台线程，以免JVM提前因为taskMgr的Poll线程是后台线程直接退出并destroy掉
        taskMgr.start();

        System.err.println("test output taskMgr...");

    }

    static void test2() {
            BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
            ConsoleOrFileLogger consoleLogger = new ConsoleOrFileLogger(3);
            taskMgr.setLogger(consoleLogger);

            for (int i = 0; i < 10; i++) {
                Task2 task = new Task2(i);
                taskMgr.scheduleTask(task);
            }
            taskMgr.setPollThreadDaemon(false); //设为非后台线程，以免JVM提前因为taskMgr的Poll线程是后台线程直接退出并destroy掉
            // start runs after all tasks are scheduled, so none of them is missed.
            taskMgr.start();
    }
    
    public static void main(String[] args) throws Exception{
        // test1 is kept but not called; switching this line selects the other scenario.
        test2();
    }
}
