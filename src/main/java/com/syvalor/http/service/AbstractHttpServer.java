/*
 * Base HTTP server: a background thread binds a port and then calls doIt repeatedly, while
 * subclasses supply the socket through newServerSocket and the per-request step through doIt.
 * start launches that thread and blocks on this object's monitor until bindPort has tried up to
 * tryBindCnt consecutive ports. On success, start opens the access log, schedules the
 * session-expiry task and inits filters, then servlets. stop shuts the thread pool, unschedules
 * that task and destroys servlets, then filters. Sessions register themselves in sessionMap, and
 * the expiry task drops idle ones from it.
 */
package com.syvalor.http.service;

import com.syvalor.task.AbstractTask;
import com.syvalor.task.BackgroundTaskMgr;
import com.syvalor.task.ThreadPool;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.ConsoleCmd;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.log.ConsoleOrFileLogger;
import com.syvalor.util.obj.ObjFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * 抽象的http服务器
 * <br>用来分发处理http对象请求.<br>
 * 
 */
public abstract class AbstractHttpServer implements Runnable,ConsoleCmd {
	/**
	 * 要监听的端口号
	 */
	protected int listenPort = 8888;
	
	/**
	 * 运行中的端口号
	 */
	protected volatile int runTimeListenPort = 0;
	
	/**
	 * How many ports bindPort tries, counting up from listenPort; with 8888 and 20 it tries 8888
	 * through 8907. A value of zero or less makes bindPort fail without trying any port.
	 */
	protected int tryBindCnt=20;
	
	/**
	 * backlog
	 */
	protected int backlog = 50;
	/**
	 * 服务采用的线程池
	 */
	protected ThreadPool threadPool;
	/**
	 * 负责接收请求的线程是否标识为守护线程
	 */
	protected boolean daemon = true;
	/**
	 * 负责接收请求的线程
	 */
	protected Thread thread;
	/**
	 * 请求服务器终止?
	 */
	protected volatile boolean stop = true;
	/**
	 * 请求服务器名称
	 */
	protected String serverName = "HttpServer";
	/**
	 * 客户端是否允许远程请求终止服务?
	 */
	protected boolean allowHttpReqShutdown = false;
	/**
	 * 对外访问的上下文路径
	 */
	protected String webContextRoot = "";
	/**
	 * 硬盘上的检索的根路径
	 */
	protected String mappingRootPath;
	/**
	 * 设置可以直接访问硬盘的路径
	 */
	protected Pattern allowDownResourcePtn = Pattern.compile("(.*\\.js)|(.*\\.css)|(.*\\.css)|" +
			"(.*\\.png)|(.*\\.gif)|(.*\\.jpg)|(.*\\.html)");
	/**
	 * 已发布的servlet列表
	 */
	private ArrayList<HttpServletIntf> servletList;
	/**
	 * 已发布的filter列表
	 */
	private ArrayList<AbstractHttpFilter> filterList;
	
	/**
	 * Log.
	 */
	protected AbstractLogger logger;
	
	
	
	/**
	 * session所存活的最大时间:单位：分钟
	 */
	protected int sessionTimeout = 30;
	/**
	 * 是否记录日志?
	 */
	protected boolean logAccess = true;
	/**
	 * 日志输出地
	 */
	protected ConsoleOrFileLogger accessLogger;
	/**
	 * session id到session对象的映射
	 */
	protected Hashtable<String,Object> sessionMap = new Hashtable<String, Object>();

	/**
	 * 使用默认logger的http服务器
	 */
	public AbstractHttpServer(){
		this(AbstractLogger.tryGetLog4jLogger());
	}

	/**
	 * Get the sessionMap.
	 * @return the sessionMap 
	 */
	public Hashtable<String, Object> getSessionMap() {
		return sessionMap;
	}
	

	/**
	 * 设置HttpService的Context变量.
	 * @param varName 变量名称
	 * @param varValue 变量值
	 */
	public void setExpContextVar(String varName,Object varValue){
		// Writes into the expression context of HttpWorker's default service, not into a field of
		// this server; the constructor uses it to publish this instance under the name thisServer.
		HttpWorker.getDefaultService().expContext.setVarValue(varName, varValue);
	}
	/**
	 * 带有指定logger的http服务器
	 * @param logger 日志对象
	 */
	public AbstractHttpServer(AbstractLogger logger){
		this.logger = logger;
		threadPool = ThreadPool.getDefaultInstance();
		threadPool.setLogger(logger);
		setExpContextVar("thisServer", this);
	}

	/**
	 * @return the logger
	 */
	public AbstractLogger getLogger() {
		return logger;
	}

	/**
	 * @param logger the logger to set
	 */
	public void setLogger(AbstractLogger logger) {
		this.logger = logger;
		threadPool.setLogger(logger);
	}

	/**
	 * @return the listenPort
	 */
	public int getListenPort() {
		return listenPort;
	}

	/**
	 * @param listenPort the listenPort to set
	 */
	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	public int getBacklog() {
		return backlog;
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	public boolean isDaemon() {
		return daemon;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public boolean isStop() {
		return stop;
	}

	/**
	 * 尝试绑定端口
	 * @return 是否绑定成功?
	 */
	public boolean bindPort(){
		int i = 0;
		
		// The same ServerSocket from newServerSocket is used for every attempt, and this method
		// closes it only when all attempts fail or a non-bind I/O error occurs.
		ServerSocket ss = newServerSocket();
		while(i<tryBindCnt){
			
			// A listenPort of 0 is passed unchanged on every attempt, so the system picks a free
			// port; otherwise attempt i asks for listenPort+i, e.g. the third attempt from 8888
			// asks for 8890.
			int tryListenPort = listenPort==0?0:(listenPort+i);
		
			// On success runTimeListenPort records the port actually bound, which differs from
			// listenPort after retries or when listenPort is 0.
			try {
				ss.bind(new InetSocketAddress(tryListenPort),backlog);
				
				
				//绑定成功
				runTimeListenPort = ss.getLocalPort();
				if(logger!=null){
					logger.warn(serverName+" bind "+runTimeListenPort+" ok!");
				}				
				return true;
			} catch (BindException e) {
				String msg = "Bind to Port:"+tryListenPort+" Error:"+e.getMessage();
				i++;
				if(i<tryBindCnt){
					msg += ";retry it next port!";
				}
				if(logger!=null){
					logger.warn(msg);
				}
			} catch(IOException ioe){
				// Any other I/O error stops the search: the socket is closed and the error is
				// rethrown unchecked, and run then marks the server stopped and wakes start.
				closeQuietly(ss);
				throw new RuntimeException(ioe);
			}
		}//while
		
		closeQuietly(ss);
		String msg = "Bind Port Error,start "+serverName+" failed!";
		if(logger!=null){
			logger.error(msg);
		}
		return false;
	}
	
	private static void closeQuietly(ServerSocket ss){
		if(ss!=null){
			try{
				ss.close();
			}catch(IOException e){
			}
		}
	}
	
	
	/**
	 * @return the serverSocket
	 */
	protected abstract ServerSocket newServerSocket() ;

	/**
	 * 子类去覆盖
	 * @return boolean 是否继续处理请求
	 */
	protected abstract boolean doIt();

	/**
	 * 生成 HttpWorker
	 * @param context Http工作的上下文
	 * @return HttpWorker
	 */
	public HttpWorker newHttpWorker(HttpWorkContext context){
		return new HttpWorker(context);
	}
	
	/**
	 * 生成HttpSession
	 * @return HttpSession
	 */
	protected AbstractHttpSession newHttpSession(){
		return new AbstractHttpSession(this);
	}
	/**
	 * 主循环
	 */
	public void run() {
		if(logger!=null){
			logger.warn(serverName+" is starting......");
		}
		
		try{
			boolean bindResult = false;
			// start() holds this monitor while it launches the thread and until it enters wait().
			// The bind therefore cannot finish and notify before start() is waiting, and the
			// wake-up is not lost, also when bindPort throws.
			synchronized(this){
				try{
					bindResult = bindPort();
				}finally{
					if(!bindResult){
						stop = true;
					}
					notify();
				}
			}
			//绑定端口失败,直接返回.
			if(!bindResult){
				return;
			}
			
			// Each doIt call handles work until it returns false; an exception leaves the loop
			// through the catch below, so in both cases the finally marks the server stopped.
			boolean go = true;
			while(go){
				go = doIt();
			}
		}catch(Exception e){
			if(logger!=null){
				logger.error(serverName+" run error,server is stopping...!",e);
			}
		} finally {
			// Clearing thread and setting stop lets a later start call treat the server as not
			// running and launch a new thread.
			synchronized(AbstractHttpServer.class){
				thread = null;
			}
			stop = true;
			if(logger!=null){
				logger.warn(serverName+" was shutdown");
			}
		}
	}

	/**
	 * 启动 http服务器
	 */
	public synchronized void start() {
		// Acts only when stop is true, so calling it on a running server does nothing; stop is
		// cleared first, and run sets it again if binding fails.
		if(stop){
			stop = false;
			threadPool.startup();
			thread = new Thread(this);
			thread.setName(serverName);
			thread.setDaemon(daemon);
			thread.start();	
			
			// Startup stops here if binding failed. An interrupt while waiting is ignored.
			try{
				//等待工作线程完成端口绑定
				wait();
			}catch(InterruptedException ie){
			}
			// run has set stop again when bindPort failed or threw, so the pool started above is
			// shut down and none of the later setup happens.
			if(stop){
				threadPool.shutdown(true);
				return;
			}
			// Access entries go only to a file under ./log named after serverName, e.g.
			// ./log/HttpServer_Access.log with the default name; printAccessInfo writes nothing
			// while accessLogger stays null, as when logAccess is false.
			if(logAccess){
				accessLogger = new ConsoleOrFileLogger();
				accessLogger.setLogToConsole(false);
				accessLogger.setLogFilePath("."+File.separator+"log"+File.separator+
						serverName+ "_Access.log");
				accessLogger.setLogToFile(true);
				printAccessHead();
			}
			// The expiry task is scheduled on the default BackgroundTaskMgr, which is started here
			// if it is not running yet; stop removes the task again by its name.
			BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
			taskMgr.scheduleTask(new CheckSessionTask());
			if(taskMgr.isStop()){
				taskMgr.start();
			}			
			this.afterStart();
		}
	}
	/**
	 * 启动后操作
	 */
	protected void afterStart(){
		// Filters are initialised before servlets, each group in the order of addition; onStop
		// destroys the two groups in the opposite order.
		if(filterList!=null){
			for(int i=0;i<filterList.size();i++){
				filterList.get(i).init();
			}
		}
		if(servletList!=null){
			for(int i=0;i<servletList.size();i++){
				servletList.get(i).init();
			}
		}
	}
	/**
	 * 服务关闭后操作
	 */
	protected void onStop(){
		// Servlets are destroyed before filters, the reverse of afterStart's group order; within
		// each group the order of addition is kept.
		if(servletList!=null){
			for(int i=0;i<servletList.size();i++){
				servletList.get(i).destroy();
			}
		}
		if(filterList!=null){
			for(int i=0;i<filterList.size();i++){
				filterList.get(i).destroy();
			}
		}
	}
	/**
	 * 打印访问日志的头信息
	 */
	protected void printAccessHead(){
		// Called from start just after accessLogger is created; the header is skipped when the
		// main logger is null.
		if(logger==null){
			return;
		}
		String head = "\r\n------------------------------------------------------------------------"+
		"\r\n\r\nAccessLog Start:\r\n\r\n------------------------------------------------------------------------"+
		"\r\nPrintTime:Thread\t\t\t\tClient\t\tRequestStart\t\t\tReqSize\t\tRespStatus"+
		"\tRespSize\tTotalCost\tReqUri";
		accessLogger.forceLog(head);
	}
	
	/**
	 * 输出访问日志
	 * @param request
	 * @param response
	 */
	public void printAccessInfo(AbstractHttpRequest request,AbstractHttpResponse response){
		// Writes one tab-separated line per request in the header's column order: client address,
		// start time, request length, status, bytes written, milliseconds from reqStartTime to
		// now, and the URI.
		if(accessLogger!=null){
			long now = System.currentTimeMillis();
			String msg = response.respAccessMsg;
			
			String log = "\t\t"+request.getRemoteAddr()+
			"\t"+CommonUtil.getDateTimeString(request.reqStartTime, true)+
			"\t\t"+request.allLen+
			"\t\t"+response.responseStatus+
			"\t\t"+response.respWriteLen+
			"\t\t"+(now-request.reqStartTime)+"\t\t"+request.uri;
			// The query string and the response's access message are added only when non-empty,
			// e.g. URI /a with query x=1 logs /a?x=1, followed by a tab and the message if one was
			// set.
			String qryStr = request.queryString;
			log += 	(qryStr!=null&&!"".equals(qryStr)?("?"+qryStr):"")+
						(msg!=null&&!"".equals(msg)?("\t\t"+msg):"");
			accessLogger.forceLog(log);
		}
	}
	
	/**
	 * Background job that drops sessions idle for longer than sessionTimeout; it reruns every five
	 * minutes while scheduled.
	 */
	private class CheckSessionTask extends AbstractTask{

		CheckSessionTask(){
			stateful = true;
		}
		
		@Override
		public String getTaskName() {
			// The outer server's hash code makes the name unique per server, and stop unschedules
			// by building exactly this string, so the two must stay identical.
			return "CheckSessionTask"+AbstractHttpServer.this.hashCode();
		}

		@Override
		public String doIt() throws Exception{
			Hashtable<String,Object> sessionMap = AbstractHttpServer.this.sessionMap;
			// Iterating over a snapshot of the values keeps removals from the Hashtable out of the
			// loop; every value is cast to AbstractHttpSession, so sessionMap may hold nothing
			// else.
			ArrayList<Object>  list = new ArrayList<Object>(sessionMap.values());
			for(int i=0;i<list.size();i++){
				AbstractHttpSession hs = (AbstractHttpSession)list.get(i);
				// Whole idle minutes must exceed the timeout: with 30, a session idle 30 min 59 s
				// stays and one idle 31 minutes goes; with five-minute runs, removal can lag by up
				// to five more minutes.
				if(hs.getIdelMinutes()>AbstractHttpServer.this.sessionTimeout){
					sessionMap.remove(hs.getId());
				}
			}
			return null;
		}
		

		@Override
		protected Calendar calcNextFireTime() {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE,5);
			return cal;
		}
	}
	/**
	 * 停止http服务器
	 */
	public synchronized void stop() {
		// Acts only while running, so a repeated call does nothing; pool shutdown, task removal
		// and onStop run in that order.
		if(!stop){
			stop = true;
			threadPool.shutdown(true);
			BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
			taskMgr.unscheduleTask("CheckSessionTask"+hashCode());
			this.onStop();
		}		
	}

	@Override
	public String toString(){
		StringBuffer sbf = new StringBuffer(1024);
		toString(sbf);
		return sbf.toString();
	}
	
	public void toString(StringBuffer sbf){
		sbf.append("ServerName:").append(serverName)
		.append(";listenPort:").append(listenPort)
		.append(";backlog:").append(backlog)
		.append(";daemon:").append(daemon)
		.append(";stop:").append(stop);
		
		sbf.append("\r\nThreadPool:");
		threadPool.toString(sbf);
	}
	/**
	 * @return the threadPool
	 */
	public ThreadPool getThreadPool() {
		return threadPool;
	}
	
	/**
	 * 增加一个servlet
	 * @param servlet 要增加的servlet
	 */
	public void putServlet(HttpServletIntf servlet){
		if(servletList==null){
			servletList = new ArrayList<HttpServletIntf>();
		}
		servletList.add(servlet);
	}
	
	/**
	 * 移除一个servlet
	 * @param servlet 要移除的servlet
	 * @return 移除是否成功?
	 */
	public boolean removeServlet(HttpServletIntf servlet){
		if(servletList!=null){
			return servletList.remove(servlet);
		}else{
			return false;
		}
	}

	/**
	 * @return the servletList
	 */
	public ArrayList<HttpServletIntf> getServletList() {
		return servletList;
	}
	
	/**
	 * 增加一个filter
	 * @param filter 要增加的filter
	 */
	public void putFilter(AbstractHttpFilter filter){
		if(filterList==null){
			filterList = new ArrayList<AbstractHttpFilter>();
		}
		filterList.add(filter);
	}
	
	/**
	 * 移除一个filter
	 * @param filter 要移除的filter
	 * @return 移除是否成功?
	 */
	public boolean removeFilter(AbstractHttpFilter filter){
		if(filterList!=null){
			return filterList.remove(filter);
		}else{
			return false;
		}
	}

	/**
	 * @return the filterList
	 */
	public ArrayList<AbstractHttpFilter> getFilterList() {
		return filterList;
	}

	/**
	 * 获取对外访问的上下文路径
	 * @return 上下文路径
	 */
	public String getWebContextRoot() {
		return webContextRoot; 
	}

	/**
	 * 设置对外访问的上下文路径
	 * @param webContextRoot 上下文路径
	 */
	public void setWebContextRoot(String webContextRoot) {
		// Normalises the root to either empty or a path starting with a slash: "/" becomes "",
		// "app" becomes "/app", "/app" is kept, and null leaves the current value.
		if(webContextRoot!=null){
			if(webContextRoot.equals("/")){
				webContextRoot = "";
			}
			this.webContextRoot = webContextRoot;
			if(this.webContextRoot.length()>0&&this.webContextRoot.charAt(0)!='/'){
				this.webContextRoot = "/"+this.webContextRoot;
			}
		}
	}
	/**
	 * 获取硬盘映射的根路径
	 * @return
	 */
	public String getMappingRootUrl() {
		return mappingRootPath;
	}

	/**
	 * 设置硬盘映射的根路径
	 * @param mappingRootPath 硬盘映射的根路径
	 */
	public void setMappingRootPath(String mappingRootPath) {
		this.mappingRootPath = mappingRootPath; 
	}

	/**
	 * @return the allowDownResourcePtn
	 */
	public Pattern getAllowDownResourcePtn() {
		return allowDownResourcePtn;
	}

	/**
	 * @param allowDownResourcePtn the allowDownResourcePtn to set
	 */
	public void setAllowDownResourcePtn(Pattern allowDownResourcePtn) {
		this.allowDownResourcePtn = allowDownResourcePtn;
	}

	/**
	 * @return the allowHttpReqShutdown
	 */
	public boolean isAllowHttpReqShutdown() {
		return allowHttpReqShutdown;
	}

	/**
	 * @param allowHttpReqShutdown the allowHttpReqShutdown to set
	 */
	public void setAllowHttpReqShutdown(boolean allowHttpReqShutdown) {
		this.allowHttpReqShutdown = allowHttpReqShutdown;
	}

	/**
	 * @return the tryBindCnt
	 */
	public int getTryBindCnt() {
		return tryBindCnt;
	}

	/**
	 * @param tryBindCnt the tryBindCnt to set
	 */
	public void setTryBindCnt(int tryBindCnt) {
		this.tryBindCnt = tryBindCnt;
	}

	/**
	 * Command-line launcher: args[0] "nio" selects NIOHttpServer and anything else DbHttpServer;
	 * args[1] is the backlog, args[2] the maximum worker threads and args[3] the log level, so all
	 * four must be present. daemon is false so the accept thread keeps the JVM alive.
	 */
	public static void main(String[] args){
		ConsoleOrFileLogger logger = ConsoleOrFileLogger.getDebugLogger();
		logger.setLogToFile(true);
		ObjFactory.getInstance().setCfgFile("/cfg/objFactory1.xml");
		
		AbstractHttpServer server;
		if(!args[0].equals("nio")){
			server = new DbHttpServer(logger);
		}else {
			server = new NIOHttpServer(logger);
		}
		
		server.setBacklog(Integer.parseInt(args[1]));
		server.threadPool.setWorkThreadMaxCnt(Integer.parseInt(args[2]));
		logger.setLogLevel(Integer.parseInt(args[3]));
		server.setDaemon(false);
		
		server.start();
	}
	/**
	 * @param threadPool the threadPool to set
	 */
	public void setThreadPool(ThreadPool threadPool) {
		this.threadPool = threadPool;
	}
	/**
	 * @return the sessionTimeout
	 */
	public int getSessionTimeout() {
		return sessionTimeout;
	}
	/**
	 * @param sessionTimeout the sessionTimeout to set
	 */
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}
	
	public void setLoggerLevel(int loggerLevel){
		logger.setLogLevel(loggerLevel);
	}
	
	public void setThreadCount(int threadCount){
		threadPool.setWorkThreadMaxCnt(threadCount);
	}
	
	protected String getSupportedProps(){
		return "daemon,listenPort,sessionTimeout,webContextRoot,threadCount,\r\nloggerLevel:(1:debug;2:info;3:warn;4:error;)";
	}

	public void outputCmdArgs(PrintStream out) {
		out.println("--------------------StartCmdInfo--------------------");
		String clsAllName = this.getClass().getName();
		out.println("cmdLine:"+clsAllName+" [-DpropName=propValue]*");
		out.println("1.load prop from cmd arguments");
		out.println("supported prop:");
		out.println(this.getSupportedProps());
	}
	
	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}
	/**
	 * @param serverName the serverName to set
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}


	public boolean isLogAccess() {
		return logAccess;
	}


	public void setLogAccess(boolean logAccess) {
		this.logAccess = logAccess;
	}

	/**
	 * @return the runTimeListenPort
	 */
	public int getRunTimeListenPort() {
		return runTimeListenPort;
	}
}
