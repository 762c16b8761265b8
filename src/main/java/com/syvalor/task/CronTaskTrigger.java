/*
 * Computes a task's next fire time from a cron expression parsed with the Quartz CronExpression
 * class, within an optional start and end time. setCronExpression must be called before
 * calcNextFireTime. The first fire is the next match after the later of now and startTime; later
 * fires are the next match after the last fire time, or after now when misfires are skipped. A
 * null result, when the expression has no time left or the match falls after endTime, ends the
 * schedule. The nested Task1 and main print a hundred successive fire times.
 */
package com.syvalor.task;

import com.syvalor.util.CommonUtil;
import org.quartz.CronExpression;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 根据cron表达式来触发任务调度
 */
public class CronTaskTrigger extends TaskTrigger {

	/**
	 * 任务开始和结束时间，该区间内按表达式执行任务
	 */
	private Calendar startTime;
	private Calendar endTime;
	
	private String cronExpression;
	private CronExpression cronEx = null;
	
	public Calendar calcNextFireTime(AbstractTask task) {
		if (task == null){
			throw new IllegalArgumentException("task is null!");
		}
		// getLastFireTime returns a copy, so setTime below never changes the task.
		Calendar nextTime = task.getLastFireTime();
		Date d;
		//根据上次执行时间计算下次执行时间
		if (nextTime == null) {
			nextTime = Calendar.getInstance();
			
			// A start time in the future moves the search base up to it.
			if (startTime != null && startTime.after(nextTime)) {
				nextTime = (Calendar) startTime.clone();
			}
			d = cronEx.getTimeAfter(nextTime.getTime());
		} else {
			if (isSkipMisFire()){
				// Missed fires are dropped and the next match after the present is taken instead.
				d = cronEx.getTimeAfter(new Date());
			}else{
				d = cronEx.getTimeAfter(nextTime.getTime());
			}
		}
		// The expression has no fire time left.
		if (d == null) {
			return null;
		}
		nextTime.setTime(d);

		if (endTime != null) {
			// A match after endTime ends the schedule; one exactly at endTime is still kept.
			if (nextTime.after(endTime)) {
				return null;
			}
		}

		return nextTime;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) throws ParseException {
		// Parsed before any field is assigned, so a ParseException leaves the previous expression
		// and cronEx in place.
		cronEx = new CronExpression(cronExpression);
		
		this.cronExpression = cronExpression;
		cronEx.setTimeZone(TimeZone.getDefault());

	}
	
    static class Task1 extends AbstractTask {
    	TaskTrigger ctt;
    	
    	Task1(TaskTrigger ctt){
    		this.ctt = ctt;
    	}
    	
    	@Override
		public String getTaskName() {
			return "Task1";
		}

		public String doIt() throws Exception {
			return null;
		}

		@Override
		protected Calendar calcNextFireTime() {
			return ctt.calcNextFireTime(this);
		}
    }
	
	public static void main(String[] args) throws Exception{
		CronTaskTrigger ctt = new CronTaskTrigger();
		String cronExpression = "0 0/30 9-17 * * ?";
		ctt.setCronExpression(cronExpression);
		System.out.println(ctt.cronEx.getExpressionSummary());
		
		Task1 task1 = new Task1(ctt);
		
		//只模拟100次
		for(int i=0;i<100;i++){
			// Each result is fed back as lastFireTime, so the loop walks the schedule forward one
			// match at a time.
			task1.lastFireTime = task1.calcNextFireTime();
			System.err.println(CommonUtil.getDateTimeString(task1.getLastFireTime()));
		}
	}

	public CronExpression getCronEx() {
		return cronEx;
	}
}
