package com.syvalor.task.db.domain;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.task.CronTaskTrigger;
import com.syvalor.task.DateIntervalTaskTrigger;
import com.syvalor.task.SimpleTaskTrigger;
import com.syvalor.task.TaskTrigger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 一行T_TASK_DESC任务定义
 * TASK_STATE: 0停止,1等待,2运行,3完成
 * TRIGGER_TYPE: 0 SimpleTaskTrigger(INTVALUE秒),1 DateIntervalTaskTrigger(INTVALUE,INTTYPE单位),2 CronTaskTrigger(TRIGGER_EXP)
 */
public class Task {

	public static final int DFT_TASKMAXRUNMINUTES=60;
	public static final String SEQ_NAME="SEQ_TASK_LOG";

	public static final int TRIGGER_DATEINTERVAL=1;
	public static final int TRIGGER_CRON=2;

	private String taskId;
	private String taskName;
	private int taskState;
	private String taskCycle;
	private Calendar startTime;
	private Calendar endTime;
	private Calendar editTime;
	private Calendar lastFireTime;
	private String lastRunServer;
	private Calendar runNotifyTime;
	private String lockServer;
	private String taskClassName;
	private int triggerType;
	private int intValue;
	private int intType;
	private String triggerExp;
	private int maxExeMinute;

	public static List<Task> getInstanceListByTab(DBTableObject tabObj){
		List<Task> list=new ArrayList<Task>();
		tabObj.beforeFirst();
		while(tabObj.next()){
			list.add(getInstanceByTabRow(tabObj));
		}
		return list;
	}

	/**
	 * 由tabObj的当前行生成任务
	 */
	public static Task getInstanceByTabRow(DBTableObject tabObj){
		Task task=new Task();
		task.taskId=tabObj.getFieldValue("ID");
		task.taskName=tabObj.getFieldValue("TASK_NAME");
		task.taskState=tabObj.getFieldInt("TASK_STATE");
		task.taskCycle=tabObj.getFieldValue("TASK_CYCLE");
		task.startTime=toCalendar(tabObj.getFieldObject("TASK_STARTTIME"));
		task.endTime=toCalendar(tabObj.getFieldObject("TASK_ENDTIME"));
		task.editTime=toCalendar(tabObj.getFieldObject("TASK_EDITTIME"));
		task.lastFireTime=toCalendar(tabObj.getFieldObject("TASK_LASTFIRETIME"));
		task.lastRunServer=tabObj.getFieldValue("LASTSERVER");
		task.runNotifyTime=toCalendar(tabObj.getFieldObject("TASK_RUNNOTIFY"));
		task.lockServer=tabObj.getFieldValue("LOCKSERVER");
		task.taskClassName=tabObj.getFieldValue("TASK_CLSNAME");
		task.triggerType=tabObj.getFieldInt("TRIGGER_TYPE");
		task.intValue=tabObj.getFieldInt("INTVALUE");
		task.intType=tabObj.getFieldInt("INTTYPE");
		task.triggerExp=tabObj.getFieldValue("TRIGGER_EXP");
		task.maxExeMinute=tabObj.getFieldInt("MAXEXEMINUTE");
		return task;
	}

	private static Calendar toCalendar(Object value){
		if(value==null){
			return null;
		}
		if(value instanceof Calendar){
			return (Calendar)value;
		}
		Calendar cal=Calendar.getInstance();
		cal.setTime((Date)value);
		return cal;
	}

	public TaskTrigger getTaskTrigger(){
		switch(triggerType){
			case TRIGGER_DATEINTERVAL:
				DateIntervalTaskTrigger dit=new DateIntervalTaskTrigger();
				dit.setStartTime(startTime);
				dit.setEndTime(endTime);
				dit.setRepeatInterval(intValue);
				dit.setRepeatIntervalUnit(intType);
				return dit;
			case TRIGGER_CRON:
				CronTaskTrigger ctt=new CronTaskTrigger();
				ctt.setStartTime(startTime);
				ctt.setEndTime(endTime);
				try {
					ctt.setCronExpression(triggerExp);
				} catch (ParseException e) {
					throw new IllegalArgumentException("task "+taskId+" TRIGGER_EXP error:"+triggerExp,e);
				}
				return ctt;
			default:
				SimpleTaskTrigger stt=new SimpleTaskTrigger();
				stt.setStartTime(startTime);
				stt.setEndTime(endTime);
				if(intValue>0){
					stt.setRepeatInterval(intValue);
				}
				return stt;
		}
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public int getTaskState() {
		return taskState;
	}

	public void setTaskState(int taskState) {
		this.taskState = taskState;
	}

	public String getTaskCycle() {
		return taskCycle;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public Calendar getEditTime() {
		return editTime;
	}

	public void setLastFireTime(Calendar lastFireTime) {
		this.lastFireTime = lastFireTime;
	}

	public String getLastRunServer() {
		return lastRunServer;
	}

	public void setLastRunServer(String lastRunServer) {
		this.lastRunServer = lastRunServer;
	}

	public Calendar getRunNotifyTime() {
		return runNotifyTime;
	}

	public void setRunNotifyTime(Calendar runNotifyTime) {
		this.runNotifyTime = runNotifyTime;
	}

	public String getLockServer() {
		return lockServer;
	}

	public String getTaskClassName() {
		return taskClassName;
	}

	public int getMaxExeMinute() {
		return maxExeMinute;
	}

	public void setMaxExeMinute(int maxExeMinute) {
		this.maxExeMinute = maxExeMinute;
	}
}
