/*
 * Runs the Sigar-based collection as a singleton console command and as a repeating background
 * task that writes to a log. canStartMonitor lazily builds the ConsoleOrFileLogger, finds a Sigar
 * location from sigarPath or tryGetSigarURL, and loads SysPerfSigarGatherImpl through a
 * ConfigurableClassLoader over that location, then routes the gatherer's output to the logger.
 * startGatherTask logs system info once and schedules GathSysPerfTask, which calls gather() every
 * gatherIntervalSec seconds. gather(PrintStream) makes a full one-off dump to a given stream and
 * restores log output afterwards. close releases the gatherer and logger so the next call rebuilds
 * both.
 */
package com.syvalor.util.perf;

import com.syvalor.task.AbstractTask;
import com.syvalor.task.BackgroundTaskMgr;
import com.syvalor.util.ConsoleCmd;
import com.syvalor.util.loader.ConfigurableClassLoader;
import com.syvalor.util.log.ConsoleOrFileLogger;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.web.RequestMonitor;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Calendar;

/**
 * 系统性能采集类
 *
 */
public class SysPerformanceGatherer implements ConsoleCmd {
	/**
	 * Log file path given to the logger when it is created; setLogFileName also updates a live
	 * logger.
	 */
	private String logFileName = "sysPerf.log";
	/**
	 * sigar类路径,可为目录比如"./sigar-bin/lib"或sigar.jar路径比如"./sigar-bin/lib/sigar.jar"
	 */
    private String sigarPath = "";
    /**
     * Read only when the logger is first created, so a change takes effect only after close.
     */
    private boolean logToConsole;
	private ConsoleOrFileLogger logger;
	/**
	 * Seconds from one run of GathSysPerfTask to the next; read at each reschedule, so a change
	 * applies from the following run.
	 */
	private int gatherIntervalSec = 60;
	/**
	 * 收集次数
	 */
	private int gatherCnt;
	/**
	 * Created lazily by canStartMonitor through the Sigar class loader and kept until close.
	 */
	private SysPerfGather sysPerfGather;
	private static SysPerformanceGatherer instance = new SysPerformanceGatherer();
	public static SysPerformanceGatherer getInstance(){
		return instance;
	}
	/**
	 * A failure of the reflective stream swap is logged, not thrown, so gathering goes on with the
	 * previous stream.
	 */
	private void resetGatherShellOut(PrintStream ps){
		try {
			sysPerfGather.registerShellOut(ps);
		} catch (Exception e) {
			logger.error("resetGatherShellOut error", e);
		}
	}
	/**
	 * Search order: ./sigar.jar in the working directory, then the resource jni/.sigar_shellrc
	 * through this class's loader and then the thread context loader. A file URL yields the
	 * directory two levels above the resource, e.g. /opt/app/lib/jni/.sigar_shellrc gives
	 * /opt/app/lib; a jar yields the jar file's URL. Returns null when nothing is found or the URL
	 * has no !/ separator. Relies on logger already created by canStartMonitor.
	 */
	private URL tryGetSigarURL() throws IOException{
			File f = new File("./sigar.jar");
			if(f.exists()){
				return f.toURL();
			}
	        URL url = this.getClass().getClassLoader().getResource("jni/.sigar_shellrc");
	        if(url == null){
	        	url = Thread.currentThread().getContextClassLoader().getResource("jni/.sigar_shellrc");
	        }
	        if(url != null){
	            if( "file".equals(url.getProtocol() ) ){
	            	// Decoding turns escapes such as %20 back into real file name characters.
	            	String filePath = URLDecoder.decode(url.getFile(),"UTF-8");
	            	f = (new File(filePath)).getParentFile().getParentFile();
	            	return f.toURL();
	            }else{
	                URLConnection con = url.openConnection();
	                if ( con instanceof JarURLConnection) {
	                    url = ((JarURLConnection)con).getJarFileURL();
	                }else{
	                	// Fallback for jar-style URLs whose connection is not a JarURLConnection:
	                	// keep the part before !/ and strip a leading file: prefix, e.g.
	                	// file:/opt/x.jar!/jni/.sigar_shellrc becomes /opt/x.jar.
	                	String urlFile = url.getFile();
	                    final String JAR_URL_SEPARATOR = "!/";
	                    final String FILE_URL_PREFIX = "file:";
	                    int separatorIndex = urlFile.indexOf(JAR_URL_SEPARATOR);
	                    if(separatorIndex != -1){
	                    	urlFile = urlFile.substring(0,separatorIndex);
	                    	if(urlFile.startsWith(FILE_URL_PREFIX)){
	                    		f  = new File(urlFile.substring(FILE_URL_PREFIX.length()));
	                    		url = f.toURL();
	                    	}else{
	                    		f  = new File(urlFile);
	                    		url = f.toURL();
	                    	}
	                    }
	                    else{
	                    	String msg  = "unsupported url:"+url;
	                    	System.out.println(msg);
	                    	logger.error(msg);
	                    	return null;
	                    }
	                }
	            }
	        }else{
	        	String msg = "can't load sigar resource!";
	        	System.out.println(msg);
	        	logger.error(msg);
	        	return null;
	        }
			return url;
	}
	/**
	 * Runs before every gather; after the first success it only re-asks the loaded gatherer and
	 * re-registers the logger stream.
	 */
	private boolean canStartMonitor(){
		if(logger == null){
			logger = new ConsoleOrFileLogger();
			logger.setLogFileCnt(10);
			logger.setLogToConsole(this.logToConsole);
			logger.setLogFilePath(this.logFileName);
			logger.setLogToFile(true);
		}
		if(sysPerfGather == null){
			URL url = null;
			try {
				// A null or empty sigarPath means search with tryGetSigarURL; otherwise the path
				// is used as given, as a directory or jar.
				if(sigarPath == null || "".equals(sigarPath)){
					url = tryGetSigarURL();
					String msg = "tryGetSigarURL:"+url;
					logger.warn(msg);
					System.out.println(msg);
				}
				else{
					url = new File(sigarPath).toURL();
				}
			}catch(IOException e){
				logger.error("new URL when canStartMonitor error", e);
				return false;
			}
			String clsName;
			URL[] urlArr = null;
			// A null URL gives an empty array instead of an array holding null.
			if(url != null){
				urlArr = new URL[]{url};
			}else{
				urlArr = new URL[0];
			}
			ConfigurableClassLoader classLoader = new ConfigurableClassLoader(urlArr,Thread.currentThread().getContextClassLoader());
			classLoader.setName("SigarLoader");
			classLoader.setParentFirst(false);
			clsName = "com.syvalor.util.perf.SysPerfSigarGatherImpl";
			try{
				Class<?> clz = Class.forName(clsName,true,classLoader);
				//先load类,如果不报错才创建对象
				sysPerfGather = (SysPerfGather)clz.newInstance();
			}catch(Exception e){
				logger.error("load className["+clsName+"] error", e);
				return false;
			}
		}
		// The logger's stream is registered on each successful check, undoing any earlier
		// redirect.
		boolean b = sysPerfGather.canStartMonitor();
		if(b){
			this.resetGatherShellOut(logger.getOut());
		}
		return b;
	}
	public boolean startGatherTask(){
		// Returns false and schedules nothing when Sigar can't be loaded; the task manager is
		// started only if it is stopped.
		if(this.canStartMonitor()){
			sysPerfGather.gatherSysInfo();
			BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
			taskMgr.scheduleTask(new GathSysPerfTask());
			if(taskMgr.isStop()){
				taskMgr.start();
			}
			return true;
		}else{
			return false;
		}
	}
	public void removeGatherTask(){
		// Unschedules by task name; the loaded gatherer and logger stay until close.
		BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
		taskMgr.unscheduleTask(GathSysPerfTask.TASK_NAME);
	}
	/**
	 * Runs gather() from the task manager; calcNextFireTime sets the next run gatherIntervalSec
	 * seconds after the current time, e.g. 60 gives one run per minute.
	 */
	private class GathSysPerfTask extends AbstractTask{
		public static final String TASK_NAME = "GathSysPerfTask";
		GathSysPerfTask(){
			super();
			this.stateful = true;
		}
		public String getTaskName(){
			return TASK_NAME;
		}
		public String doIt() throws Exception{
	    	SysPerformanceGatherer.this.gather();
	    	return null;
		}
	    protected Calendar calcNextFireTime(){
	        Calendar cal = Calendar.getInstance();
	        cal.add(Calendar.SECOND, SysPerformanceGatherer.this.gatherIntervalSec);
	        return cal;
	    }
	}
	private void gatherJavaThreadCnt(PrintStream ps){
		try{
			// Climbs to the root thread group so activeCount covers the JVM's live threads, not
			// only the current group; the count is approximate.
			ThreadGroup group = Thread.currentThread().getThreadGroup();
			ThreadGroup topGroup = group;
			while(group != null){
				topGroup = group;
				group = group.getParent();
			}
	        ps.println("JavaThreadCnt: "+topGroup.activeCount());
		}catch(Exception e){
			ps.println("gatherJavaThreadCnt error:"+e.toString());
		}
	}
	private void gatherJavaRequestThread(PrintStream ps){
		try{
			RequestMonitor reqMonitor = RequestMonitor.getInstance();
			String msg = reqMonitor.doIt(true);
	        ps.println("LongRequestInfo:\r\n"+msg);
		}catch(Exception e){
			ps.println("gatherJavaRequestThread error:"+e.toString());
		}
	}
	/**
	 * Redirects the gatherer to ps, runs every section, then in finally points it back at the log
	 * stream even if a section throws. Both gather methods are synchronized on this object, so the
	 * scheduled task and a manual dump never swap streams under each other.
	 */
	public synchronized void gather(PrintStream ps){
		if(canStartMonitor()){
			resetGatherShellOut(ps);
			try{
				sysPerfGather.gatherSysInfo();
				sysPerfGather.gatherCpu();
				sysPerfGather.gatherMemory();
				sysPerfGather.gatherProcStat();
				gatherJavaThreadCnt(ps);
				gatherJavaRequestThread(ps);
				sysPerfGather.gatherFileSys();
				sysPerfGather.gatherNetstat();
				sysPerfGather.gatherNet();
				sysPerfGather.gatherProcessList();
				sysPerfGather.gatherWhoList();
			}finally{
				resetGatherShellOut(logger.getOut());
			}
		}
	}
	/**
	 * CPU, memory, process and Java thread data print on every run; file system and network only
	 * when gatherCnt is a multiple of 10, so runs 0, 10, 20 and so on include them, which with the
	 * default 60 s interval is every ten minutes. gatherCnt is not reset by close.
	 */
	public synchronized void gather(){
		if(canStartMonitor()){
			sysPerfGather.gatherCpu();
			sysPerfGather.gatherMemory();
			sysPerfGather.gatherProcStat();
			PrintStream ps = logger.getOut();
			gatherJavaThreadCnt(ps);
			gatherJavaRequestThread(ps);
			//文件系统和网络信息每10次采集一次
			if(gatherCnt %10 == 0){
				sysPerfGather.gatherFileSys();
				sysPerfGather.gatherNetstat();
				sysPerfGather.gatherNet();
			}
			++gatherCnt;
		}
		else{
			logger.warn("can't gather system performace data!");
		}
	}
	/**
	 * close does not unschedule the task; a later scheduled gather() rebuilds logger and gatherer
	 * through canStartMonitor.
	 */
	public void close(){
		if(sysPerfGather != null){
			sysPerfGather.close();
			sysPerfGather = null;
		}
		if(logger != null){
			logger.closeFileStream();
			logger = null;
		}
		System.gc();
	}
	public int getGatherIntervalSec() {
		return gatherIntervalSec;
	}
	public void setGatherIntervalSec(int gatherIntervalSec) {
		this.gatherIntervalSec = gatherIntervalSec;
	}
	/**
	 * Demo: apply properties from the arguments, gather for two minutes, close, start again to
	 * show that a rebuild works, then shut down the shared task manager.
	 */
	public static void main(String[] args) {
		SysPerformanceGatherer gatherer = getInstance();
		gatherer.outputCmdArgs(System.out);
		ObjUtil.setObjPropByStringArr(gatherer, args,null,false,System.out);
		gatherer.setTaskPollDaemon(false);
		gatherer.startGatherTask();
		try{
			Thread.sleep(120000);
		}catch(InterruptedException e){e.printStackTrace();}
		gatherer.removeGatherTask();
		gatherer.close();
		System.out.println("--------------------retry reboot-------------------");
		gatherer.startGatherTask();
		try{
			Thread.sleep(120000);
		}catch(InterruptedException e){e.printStackTrace();}
		gatherer.removeGatherTask();
		BackgroundTaskMgr.getDefaultInstance().shutdown();
	}
	public ConsoleOrFileLogger getLogger() {
		return logger;
	}
	public void outputCmdArgs(PrintStream ps){
		ps.println("--------------------StartCmdInfo--------------------");
		String clsAllName = this.getClass().getName();
		ps.println("cmdLine:"+clsAllName+" [-DpropName=propValue ]*");
		ps.println("1.load prop from cmd arguments");
		ps.println("supported prop:");
		ps.println("logFileName,gatherIntervalSec,logToConsole,taskPollDaemon,sigarPath");
	}
	@Override
	public int newInstanceRun(String[] args) {
		// main blocks for two demo cycles and then shuts the shared task manager down; from the
		// console the gathering task is only started, and input goes on
		SysPerformanceGatherer gatherer = getInstance();
		gatherer.outputCmdArgs(System.out);
		ObjUtil.setObjPropByStringArr(gatherer, args,null,false,System.out);
		gatherer.startGatherTask();
		return DOCMD_ASYNC_GOON;
	}
	public void setLogToConsole(boolean logToConsole) {
		this.logToConsole = logToConsole;
	}
	/**
	 * Changes the shared default task manager, not this object.
	 */
	public void setTaskPollDaemon(boolean taskPollDaemon) {
		BackgroundTaskMgr.getDefaultInstance().setPollThreadDaemon(taskPollDaemon);
	}
	public String getLogFileName() {
		return logFileName;
	}
	public void setLogFileName(String logFileName) {
		if(this.logger != null){
			logger.setLogFilePath(logFileName);
		}
		this.logFileName = logFileName;
	}
	public String getSigarPath() {
		return sigarPath;
	}
	/**
	 * Read only while no gatherer is loaded, so after a successful load a new path takes effect
	 * only after close.
	 */
	public void setSigarPath(String sigarPath) {
		this.sigarPath = sigarPath;
	}
	
}
