/*
 * Process-wide coordinator that loads task definitions from the database and keeps the
 * BackgroundTaskMgr schedule in step with them. startScheduleTasks schedules the rows in state 1
 * or 2 that are not locked elsewhere, records the load time and starts a PollTask. Every five
 * minutes that task re-reads rows edited since the last sync, scheduling those in state 1 or 2 and
 * unscheduling those in state 0. scheduleTask filters rows and resets a state-2 row last run here
 * to 1. The server's ip:port is worked out once, cached statically and used in lock and log
 * columns.
 */
package com.syvalor.task.db;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.task.AbstractTask;
import com.syvalor.task.BackgroundTaskMgr;
import com.syvalor.task.db.domain.Task;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.WLSUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactory;

import java.util.Calendar;
import java.util.List;

/**
 * DB任务管理器,一个环境中只会有一个此类实例
 *
 */
public class DBTaskManager {
	static AbstractLogger log=AbstractLogger.tryGetLog4jLogger();
	
	/**
	 * Created eagerly at class load; the private constructor keeps it the only instance.
	 */
	private static DBTaskManager instance=new DBTaskManager();
	
	/**
	 * 最后一次同步Task的时间,若为空,则不按修改时间限制
	 */
	private Calendar syncTaskTime;

	/**
	 * Package-visible, so DBBaseTask reaches it directly through getInstance().taskDao.
	 */
	DBTaskDao taskDao;
		
	
	/**
	 * 标识该服务器的ip:port
	 */
	private static String serverIpPort;
	
	/**
	 * 只允许getInstance方法再创建此类对象一个Manager只有一个实例
	 */
	private DBTaskManager(){
		taskDao=new DBTaskDao();
	}
	
	/**
	 * 获取服务级运行的环境信息,方法开始会尽量从Cache取数据
	 * 若Cache中无有效数据,则通过JDK的接口来获取
	 * 若仍获取不到,则返回127.0.0.1,默认端口8080
	 * @return "ip:port"
	 */
	public static String getServerIpPort(){
		return getServerIpPort(false);
	}
	
	/**
	 * 获取服务级运行的环境信息,方法开始会尽量从Cache取数据
	 * @param byMBean 若不直接从Cache中获取,是否通过WLS的接口来取数据
	 * 若Cache中无有效数据且ByWLSMBean=false,则通过JDK的方法来获取ip:port
	 * 若不在J2EE的WLS环境下,无法通过WLS的接口获取
	 * 则直接返回本地机器的ip和端口,默认端口8080
	 * @return "ip:port"
	 */
	public static String getServerIpPort(boolean byMBean){
		// Once any path sets the value it is returned on every later call, so byMBean matters only
		// until the first success.
		if(serverIpPort!=null){
			return serverIpPort;
		}
		if(byMBean){
			GetConnection getConn=(GetConnection)ObjFactory.getInstance().getObjectByKey("GetConnectionImpl");
			ConnectionCfg connCfg=getConn.getConnectionCfg(null);
			// The WebLogic lookup is tried only when the connection config reports that server
			// type; a failure is logged and falls through to the JDK address.
			if(connCfg.getJ2eeServerType()==ConnectionCfg.J2EESEVER_WEBLOGIC){
				try{
					String[] ipPortArr=WLSUtil.getServerIpPort();
					serverIpPort=ipPortArr[0]+":"+ipPortArr[1];
				}catch(Exception e){
					log.error("getServerIpPortByWLSMBean error", e);
				}
			}
		}
		if(serverIpPort==null||"".equals(serverIpPort)){
			try{
				// The port is fixed at 8080 here; only the WebLogic path supplies a real port.
				serverIpPort=CommonUtil.getIpAddress()+":8080";
			}catch(Exception e){
				log.error("getServerIpPortByJDK error:",e);
			}
		}
		if(serverIpPort==null||"".equals(serverIpPort)){
			serverIpPort="127.0.0.1:8080";
		}
		return serverIpPort;
	}
	
	
	public static DBTaskManager getInstance(){
		return instance;
	}

	public DBTaskDao getTaskDao(){
		return taskDao;
	}
	
	/**
	 * 启动所有可启动的Task
	 */
	public void startScheduleTasks(){
		Integer[] taskState={1,2};//待执行和执行中的都启动
		Calendar loadTime=Calendar.getInstance();
		// A null editTime loads matching rows whatever their edit time.
		List<Task> taskList=taskDao.getExecuteTaskList(getServerIpPort(), null, taskState);
		for(int i=0;i<taskList.size();i++){
			// Each task is scheduled in its own try, so one bad row does not stop the rest.
			try{
				scheduleTask(taskList.get(i));
			}catch(Exception e){
				log.error("排程出错",e);
			}
		}
		// Taken before the initial load, so the first poll fetches only rows edited since then.
		syncTaskTime=loadTime;
		BackgroundTaskMgr taskMgr=BackgroundTaskMgr.getDefaultInstance();
		
		//排程轮询任务
		taskMgr.scheduleTask(new PollTask());
		taskMgr.start();
	}
	
	/**
	 * 启动taskId对应的Task
	 */
	public void scheduleTask(String taskId){
		Task task=taskDao.getTaskByTaskId(taskId);
		scheduleTask(task);
	}
	
	/**
	 * 启动指定的Task 
	 * @param task
	 */
	public void scheduleTask(Task task){
		// Checks run in order: state, end time, lock server, then duplicate; the first failing one
		// logs and returns.
		if(task.getTaskState()!=1&&task.getTaskState()!=2){
			log.warn("此任务不为(等待执行状态或正在执行中),无法启用任务!");
			return;
		}
		Calendar now=Calendar.getInstance();
		// A past end time also marks the row stopped (3) in the DB.
		if(task.getEndTime()!=null&&task.getEndTime().before(now)){
			taskDao.updateTaskState(task.getTaskId(), 3);
			task.setTaskState(3);
			log.warn(new StringBuilder("当前时间:").append(CommonUtil.getDateTimeString(now)).append("在此任务(id:").append(task.getTaskId()).append(")的结束时间之后,无法启用任务!").toString());
			return;
		}
		String lockServer=task.getLockServer();
		// An empty lock server counts as none, so any server may run the task.
		if(lockServer!=null&&!"".equals(lockServer)&&!lockServer.equals(getServerIpPort())){
			log.warn(new StringBuilder("此任务已经锁定特定服务器,此服务器无法启用任务(id:").append(task.getTaskId()).append(")!").toString());
			return;
		}
		// isScheduled looks up by task id, which is also what DBBaseTask.getTaskName returns.
		if(isScheduled(task.getTaskId())){
			log.warn(new StringBuilder("此任务已在Schedule中,不能重复启用任务(id:").append(task.getTaskId()).append(")!").toString());
			return;
		}
		try{
			DBBaseTask hrTask=DBBaseTask.getInstance(task);
			// A state-2 row last run elsewhere is scheduled unchanged; its checkTask then skips
			// runs until the overrun limit passes.
			if(task.getTaskState()==2){
				String serverIpPort=getServerIpPort();
				if(serverIpPort.equals(task.getLastRunServer())||serverIpPort.equals(task.getLockServer())){
					//此任务上次运行为本服务器,此时判断需要创建,说明之前的该任务没执行完(执行过程中服务器故障)需要重置以便再执行
					try{
						// A failed DB reset is only logged, and the local copy is still set to 1.
						taskDao.updateTaskState(task.getTaskId(), 1);
					}catch(Exception e){
						log.error("任务状态复位出错", e);
					}
					task.setTaskState(1);
				}
			}
			BackgroundTaskMgr taskMgr=BackgroundTaskMgr.getDefaultInstance();
			taskMgr.scheduleTask(hrTask);
		}catch(RuntimeException e){
			log.error("排程任务出错", e);
			return;
		}
	}
	
	/**
	 * taskId对应的Task是否在BackgroundTaskMgr中
	 * @param taskId
	 * @return
	 */
	public boolean isScheduled(String taskId){
		BackgroundTaskMgr taskMgr=BackgroundTaskMgr.getDefaultInstance();
		if(taskMgr.getTask(taskId)!=null){
			return true;
		}else{
			return false;
		}
	}
	
	public void stopScheduleTasks(){
	}
	
	/**
	 * 停止taskId对应的Task
	 */
	public void stopTask(String taskId){
		BackgroundTaskMgr taskMgr=BackgroundTaskMgr.getDefaultInstance();
		taskMgr.unscheduleTask(taskId);
	}
	
	/**
	 * Inner class; it reads and writes the manager's taskDao and syncTaskTime directly.
	 */
	class PollTask extends AbstractTask{
		private static final int POLL_FREQ_MIN=5;//轮询频率(分钟)
		PollTask(){
			setStateful(true);//状态化
		}
		
		public String getTaskName(){
			return new StringBuilder("PollTask").append(hashCode()).toString();
		}
		
		@Override
		public String doIt() throws Exception {
			// Rows edited between the query and the assignment below have edit times after
			// pollTime, so the next poll still catches them.
			Calendar pollTime=Calendar.getInstance();
			List<Task> taskList=taskDao.getExecuteTaskList(DBTaskManager.getServerIpPort(), syncTaskTime, null);
			for(int i=0;i<taskList.size();i++){
				try{
					Task task=taskList.get(i);
					int taskState=task.getTaskState();
					// Rows in state 3 or any other value are ignored here.
					if(taskState==2||taskState==1){
						if(!isScheduled(task.getTaskId())){
							//如果不存在,则添加此任务
							scheduleTask(task);
						}
					}else if(taskState==0){
						if(isScheduled(task.getTaskId())){
							stopTask(task.getTaskId());
						}
					}
				}catch(Exception e){
					log.error("后台轮循Job出错", e);
				}
			}
			// The new sync time, taken before the query, is stored only after all rows are handled.
			syncTaskTime=pollTime;
			return null;
		}
		@Override
		protected Calendar calcNextFireTime() {
			// The next poll is five minutes after the moment the scheduler asks; a request at
			// 10:00 gives 10:05.
			Calendar cal=Calendar.getInstance();
			cal.add(Calendar.MINUTE, POLL_FREQ_MIN);
			return cal;
		}
	}
}
