/*
 * Data access for the T_TASK_DESC definition table, reached by DBBaseTask and DBTaskManager
 * through the manager's shared instance. Queries select one fixed column list and turn the rows
 * into Task objects. Updates change the state, claim a run, or refresh the run-notification time.
 * Row IDs arrive as Strings and are bound as BIGINT. The conditional UPDATE in lockTask is the
 * point where servers meet: its row count tells whether this server won the run.
 */
package com.syvalor.task.db;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.task.db.domain.Task;
import com.syvalor.util.obj.ObjFactory;

import java.sql.Types;
import java.util.Calendar;
import java.util.List;

public class DBTaskDao {

	private DBOper getDBOper(){
		return (DBOper)ObjFactory.getInstance().getObjectByKey("DBOper");
	}
	
	private DBTableOper getDBTableOper(){
		return (DBTableOper)ObjFactory.getInstance().getObjectByKey("DBTableOper");
	}
	
	/**
	 * Column list shared by all three SELECTs, so a new column is added here once.
	 */
	private String taskTabFlds="ID,TASK_NAME,TASK_CODE,TASK_STATE,TASK_CYCLE,TASK_STARTTIME,TASK_ENDTIME," +
			"TASK_PARAM,TASK_EDITTIME,TASK_LASTFIRETIME,LASTSERVER,TASK_RUNNOTIFY,LOCKSERVER,IS_SYSDEFINE," +
			"TASK_CLSNAME,TRIGGER_TYPE,INTVALUE,INTTYPE,TRIGGER_EXP,MAXEXEMINUTE ";
	/**
	 * Must match the six placeholders in the lockTask SQL.
	 */
	private static final int LOCKTASK_SQL_PARAMCNT=6;
	
	/**
	 * 更新状态
	 * @param taskId
	 * @param taskState
	 */
	public void updateTaskState(String taskId,int taskState){
		// The state is bound as INTEGER and the String id as BIGINT.
		String sql="UPDATE T_TASK_DESC SET TASK_STATE=? WHERE ID=?";
		PreParamStatement ppst=new PreParamStatement(sql,2);
		ppst.setTypeAndData(1, Types.INTEGER, taskState);
		ppst.setTypeAndData(2, Types.BIGINT, taskId);
		getDBOper().executePreSQL(ppst);
	}
	
	/**
	 * 查找当前服务器可执行的任务(未锁定其他服务器且未过结束时间)
	 * @param serverIpPort 当前服务器ip:port
	 * @param editTime 比此时间新的任务,若为空,则不限制
	 * @param taskState 查询参数的任务状态,若为空,则不限制
	 * @return
	 */
	public List<Task> getExecuteTaskList(String serverIpPort,Calendar editTime,Integer[] taskState){
		//不返回锁定其他服务器的任务
		String sql="SELECT "+taskTabFlds+" FROM T_TASK_DESC TASK \r\n" +
			" WHERE (TASK.LOCKSERVER=? OR TASK.LOCKSERVER IS NULL OR TASK.LOCKSERVER='')\r\n";
		// Built without SQL text; setPreSql is called once all conditions are appended, so
		// placeholder order follows paramIndex, with parameter 1 always the server.
		PreParamStatement ppst=new PreParamStatement();
		int paramIndex=1;
		ppst.setTypeAndData(paramIndex++, Types.VARCHAR, serverIpPort);
		// Each state adds one placeholder inside a single OR group: for {1,2} the SQL gains " AND
		// ( TASK.TASK_STATE=?  OR  TASK.TASK_STATE=? )" with 1 and 2 bound to parameters 2 and 3.
		if(taskState!=null){
			for(int i=0;i<taskState.length;i++){
				if(i==0){
					sql+=" AND (";
				}else if(taskState.length>1){
					sql+=" OR ";
				}
				sql+=" TASK.TASK_STATE=? ";
				ppst.setTypeAndData(paramIndex++, Types.INTEGER, taskState[i]);
			}
			sql+=")";
		}
		// Only rows edited strictly after editTime are returned; PollTask passes its last sync
		// time here.
		if(editTime!=null){
			sql+=" AND TASK.TASK_EDITTIME>?";
			ppst.setTypeAndData(paramIndex++, Types.TIMESTAMP, editTime);
		}
		// Expiry is judged by the database clock, not this server's.
		sql+=" AND (TASK.TASK_ENDTIME>CURRENT TIMESTAMP OR TASK.TASK_ENDTIME IS NULL)";
		ppst.setPreSql(sql);
		DBTableObject tabObj=getDBTableOper().getTableObjectByPreSQL(ppst);
		return Task.getInstanceListByTab(tabObj);
	}
	
	/**
	 * 根据TASK_ID返回指定任务
	 * @param taskId
	 * @return
	 */
	public Task getTaskByTaskId(String taskId){
		String sql="SELECT "+taskTabFlds+" FROM T_TASK_DESC TASK \r\n" +
				  " WHERE ID=?";
		PreParamStatement ppst=new PreParamStatement(sql,1);
		ppst.setTypeAndData(1, Types.BIGINT, taskId);
		DBTableObject tabObj=getDBTableOper().getTableObjectByPreSQL(ppst);
		// Only the first row is read; the result is null when no row has this ID.
		if(tabObj.next()){
			return Task.getInstanceByTabRow(tabObj);
		}else{
			return null;
		}
	}
	
	/**
	 * 通过TASK_CODE获取TASK
	 * @param taskCode
	 * @return
	 */
	public Task getTaskByTaskCode(String taskCode){
		String sql="SELECT "+taskTabFlds+" FROM T_TASK_DESC TASK \r\n" +
		  " WHERE TASK_CODE=?";
		PreParamStatement ppst=new PreParamStatement(sql,1);
		ppst.setTypeAndData(1, Types.VARCHAR, taskCode);
		DBTableObject tabObj=getDBTableOper().getTableObjectByPreSQL(ppst);
		// If several rows share a TASK_CODE, only the first returned is used.
		if(tabObj.next()){
			return Task.getInstanceByTabRow(tabObj);
		}else{
			return null;
		}
	}
	
	/**
	 * 获取指定任务的执行标记
	 * @return 更新的行数,1代表获得"执行标记",0代表失败
	 */
	public int lockTask(String taskId,Calendar lastFireTime){
		// The row is updated only while it is in state 1 or 2 and its last fire time is null or
		// strictly earlier. When two servers claim fire time T, the first sets TASK_LASTFIRETIME
		// to T; the second finds T<T false and gets 0.
		String sql="UPDATE T_TASK_DESC SET LASTSERVER=?,TASK_STATE=?,TASK_LASTFIRETIME=?,TASK_RUNNOTIFY=? \r\n" +
				"WHERE ID =? AND (TASK_STATE=1 OR TASK_STATE=2) \r\n" +
				"AND (TASK_LASTFIRETIME IS NULL OR TASK_LASTFIRETIME<?) ";
		PreParamStatement ppst=new PreParamStatement(sql,LOCKTASK_SQL_PARAMCNT);
		int paramIndex=1;
		ppst.setTypeAndData(paramIndex++, Types.VARCHAR, DBTaskManager.getServerIpPort());
		ppst.setTypeAndData(paramIndex++, Types.INTEGER, 2);
		ppst.setTypeAndData(paramIndex++, Types.TIMESTAMP, lastFireTime);
		ppst.setTypeAndData(paramIndex++, Types.TIMESTAMP, lastFireTime);
		ppst.setTypeAndData(paramIndex++, Types.BIGINT, taskId);
		ppst.setTypeAndData(paramIndex++, Types.TIMESTAMP, lastFireTime);
		// The first element of the executePreSQL result is taken as the affected-row count.
		return getDBOper().executePreSQL(ppst)[0];
	}
	
	public void runNotifyTask(String taskId){
		// The stamp comes from the database clock, while checkTask subtracts it from this server's
		// current time.
		String sql="UPDATE T_TASK_DESC SET TASK_RUNNOTIFY=CURRENT TIMESTAMP WHERE ID=?";
		PreParamStatement ppst=new PreParamStatement(sql,1);
		ppst.setTypeAndData(1, Types.BIGINT, taskId);
		getDBOper().executePreSQL(ppst);
	}
}
