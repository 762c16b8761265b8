/*
 * Computes a task's next fire time by stepping a fixed interval, repeatInterval times a calendar
 * unit from seconds to years. The first fire is startTime moved forward in whole intervals to the
 * first point at or after now, or one interval from now when there is no start time. Each later
 * fire is one step after lastFireTime and, when misfires are skipped, moved past now in the same
 * way. Month steps keep the start day where the month allows, and a time after endTime gives null,
 * ending the schedule.
 */
package com.syvalor.task;

import com.syvalor.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间间隔来触发任务调度
 * 
 */
public class DateIntervalTaskTrigger extends TaskTrigger {

	/** 任务重复时间单位之一，间隔单位为秒 */
	public static final int UNIT_SECOND = 1;
	/** 任务重复时间单位之一，间隔单位为分钟 */
	public static final int UNIT_MINUTE = 2;
	/** 任务重复时间单位之一，间隔单位为小时 */
	public static final int UNIT_HOUR = 3;
	/** 任务重复时间单位之一，间隔单位为天 */
	public static final int UNIT_DAY = 4;
	/** 任务重复时间单位之一，间隔单位为周 */
	public static final int UNIT_WEEK = 5;
	/** 任务重复时间单位之一，间隔单位为月 */
	public static final int UNIT_MONTH = 6;
	/** 任务重复时间单位之一，间隔单位为年 */
	public static final int UNIT_YEAR = 7;
	
	/**
	 * 任务开始和结束时间，该区间内按表达式执行任务
	 */
	private Calendar startTime;
	private Calendar endTime;
	
	/** 任务重复时间单位. */
	private int repeatIntervalUnit = UNIT_DAY;
	/** 时间间隔值. 单位和间隔的乘积即为实际间隔。 */
	private int repeatInterval;
	
	/**
	 * Adds one interval to the Calendar in place; an unknown unit leaves it unchanged.
	 */
	private void stepNextTime(Calendar nextTime){
		switch(repeatIntervalUnit){
			case UNIT_SECOND:
				nextTime.add(Calendar.SECOND, repeatInterval);
				break;
			case UNIT_MINUTE:
				nextTime.add(Calendar.MINUTE, repeatInterval);
				break;
			case UNIT_HOUR:
				nextTime.add(Calendar.HOUR_OF_DAY, repeatInterval);
				break;
			case UNIT_DAY:
				nextTime.add(Calendar.DAY_OF_YEAR, repeatInterval);
				break;
			case UNIT_WEEK:
				nextTime.add(Calendar.WEEK_OF_YEAR, repeatInterval);
				break;
			case UNIT_MONTH:
				nextTime.add(Calendar.MONTH, repeatInterval);
				keepStartDay(nextTime);
				break;
			case UNIT_YEAR:
				nextTime.add(Calendar.YEAR, repeatInterval);
				break;
		}
	}
	
	/**
	 * A month step keeps the start day where the month has it: a start on the 31st fires on the
	 * 28th in February and on the 31st again in March.
	 */
	private void keepStartDay(Calendar nextTime){
		if (startTime != null){
			nextTime.set(Calendar.DAY_OF_MONTH, Math.min(startTime.get(Calendar.DAY_OF_MONTH), nextTime.getActualMaximum(Calendar.DAY_OF_MONTH)));
		}
	}
	
	/**
	 * When more than 20 intervals lie ahead, jumps most but not all of them: 30 becomes 24 (times
	 * 0.8), 100 becomes 90 (times 0.9), and 20 or fewer jump none. The caller's loop then finishes
	 * one interval at a time.
	 */
	private void skipJumpTime(Calendar nextTime, long jumpCount, int calUnit){
		if (jumpCount > 20){
			//动态调整步伐系数
			//隔很长时间的，可以多跳一些，节约循环时间
			if (jumpCount < 50){
				jumpCount = (long)(jumpCount * 0.8);
			}else if(jumpCount < 500){
				jumpCount = (long)(jumpCount * 0.9);
			}else{
				jumpCount = (long)(jumpCount * 0.95);
			}
			nextTime.add(calUnit,(int)(getRepeatInterval() * jumpCount));
		}
	}
	
	/**
	 * Moves a time that lies before now forward by whole intervals, so it lands on the first
	 * interval point at or after now; a time already at or after now is left alone.
	 */
	private void skipToAfterCurrTime(Calendar nextTime){
		Calendar baseTime = Calendar.getInstance();
		if (nextTime.before(baseTime)){
			long distance = baseTime.getTimeInMillis() - nextTime.getTimeInMillis();
			
			//换算成秒，如果有余数，则总数应再加一
			distance = distance % 1000 == 0 ? distance / 1000 : (distance / 1000) + 1;			
		
			switch(repeatIntervalUnit){
			case UNIT_SECOND:
				// Ceiling division: 7 s behind with a 5 s interval gives (7+4)/5 = 2 steps, adding
				// 10 s.
				distance = (distance + repeatInterval - 1) / repeatInterval;
				nextTime.add(Calendar.SECOND, ((int)distance) * repeatInterval);
				break;
			case UNIT_MINUTE:
				// For example, 130 s behind with a 1-minute interval gives (130+59)/60 = 3 steps.
				distance = (distance + repeatInterval*60 - 1) / (repeatInterval*60);
				nextTime.add(Calendar.MINUTE, ((int)distance) * repeatInterval);
				break;
			case UNIT_HOUR:
				distance = (distance + repeatInterval*60*60 - 1) / (repeatInterval*60*60);
				nextTime.add(Calendar.HOUR_OF_DAY, ((int)distance) * repeatInterval);
				break;
			case UNIT_DAY:
				distance = distance/ (repeatInterval*24*60*60);
				distance = distance % (repeatInterval * 24 * 60 * 60) != 0 ? distance+1 : distance;
				skipJumpTime(nextTime,distance,Calendar.DAY_OF_YEAR);
				//剩下的再按间隔逐步处理
				while(nextTime.before(baseTime)){
					nextTime.add(Calendar.DAY_OF_YEAR, repeatInterval);
				}
				break;
			case UNIT_WEEK:
				distance = distance/ (repeatInterval*7*24*60*60);
				distance = distance % (repeatInterval*7*24*60*60) != 0 ? distance+1 : distance;
				skipJumpTime(nextTime,distance,Calendar.WEEK_OF_YEAR);
				//剩下的再一周一周处理
				while(nextTime.before(baseTime)){
					nextTime.add(Calendar.WEEK_OF_YEAR, repeatInterval);
				}
				break;
			case UNIT_MONTH:
				// Months and years vary in length, so these units step one interval at a time,
				// clamping the day as stepNextTime does.
				while(nextTime.before(baseTime)){
					nextTime.add(Calendar.MONTH, repeatInterval);
					keepStartDay(nextTime);
				}
				break;
			case UNIT_YEAR:
				while(nextTime.before(baseTime)){
					nextTime.add(Calendar.YEAR, repeatInterval);
				}
				break;
			}
		}
	}
	
	public Calendar calcNextFireTime(AbstractTask task) {
		if (task == null){
			throw new IllegalArgumentException("task is null!");
		}
		Calendar nextTime = task.getLastFireTime();
		//根据上次执行时间计算下次执行时间
		if (nextTime == null) {
			// A copy of startTime is moved, so the configured start itself is never changed.
			nextTime = (startTime == null) ? null : (Calendar) startTime.clone();
			if (nextTime == null){
				nextTime = Calendar.getInstance();
				// With no start time the first fire is one interval from now, e.g. 11:15 for a
				// 1-hour interval at 10:15.
				stepNextTime(nextTime);
			}else{
				skipToAfterCurrTime(nextTime);
			}
		} else {
			// Stepping from the previous scheduled time keeps later fires in phase even when a run
			// starts late.
			stepNextTime(nextTime);
			// With misfire skipping, intervals missed while the task was late are dropped and the
			// time moves to now or later.
			if (isSkipMisFire()){
				skipToAfterCurrTime(nextTime);
			}
		}

		if (endTime != null) {
			if (nextTime.after(endTime)) {
				return null;
			}
		}
		
		return nextTime;
	}

	public static void main(String[] args) throws Exception{
		DateIntervalTaskTrigger ctt = new DateIntervalTaskTrigger();
		Calendar cal = Calendar.getInstance();
		
		String str = "2013-06-01";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date d=sdf.parse(str);
		
		cal.setTimeInMillis(d.getTime());
		
		// A past start date with a 1-minute interval makes the first call jump to the first minute
		// point at or after now; each later call adds one minute.
		ctt.setStartTime(cal);
		ctt.setRepeatInterval(1);
		ctt.setRepeatIntervalUnit(UNIT_MINUTE);
		
		CronTaskTrigger.Task1 task1 = new CronTaskTrigger.Task1(ctt);

		for(int i=0;i<100;i++){
			task1.lastFireTime = task1.calcNextFireTime();
			java.lang.System.err.println(CommonUtil.getDateTimeString(task1.lastFireTime));
		}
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

	public int getRepeatIntervalUnit() {
		return repeatIntervalUnit;
	}

	public void setRepeatIntervalUnit(int repeatIntervalUnit) {
		this.repeatIntervalUnit = repeatIntervalUnit;
	}

	public int getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(int repeatInterval) {
		// The field stays 0 until this is called, so it must be set before calcNextFireTime. Zero
		// or less is rejected because the skip code divides by the interval and a zero step would
		// never advance.
		if (repeatInterval < 1){
			throw new IllegalArgumentException("repeatInterval必须大于等于1");
		}
		this.repeatInterval = repeatInterval;
	}
}
