/*
 * Abstract base for a server whose socket work is spread over several NIO selectors; subclasses
 * supply the select handler and the text listing supported properties. Settings reach the instance
 * through setters, which launchServer drives by reflection from a properties file and then from
 * command-line arguments, and unmatched names land in customArgs. start() runs onBeforeStart
 * (logger, optional thread pool, admin console, init script) and initSelector under the instance
 * lock, then calls onStart outside it, which may block reading console commands. stop() stops the
 * selectors and then runs onStop to release the pool, the admin console and the logger. The
 * volatile stop flag guards both paths, so repeated calls are ignored.
 */
package com.syvalor.nio;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.task.ThreadPool;
import com.syvalor.util.OrderedRepeatedProperties;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.log.ConsoleOrFileLogger;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.util.stream.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class NIOSelectorsServer {
	protected String serverName = null;
	protected int socketTimeout = 10 * 60 * 1000;// 空闲socket超时时间(毫秒)
	/**
	 * True means not running; it starts true so the first start() proceeds, and it is volatile
	 * because reload's thread reads it without holding the lock.
	 */
	protected volatile boolean stop = true;
	protected final NIOSelectHandler nioHandler;
	protected NIOSelectorMgrArray selMgrArray;
	protected ThreadPool threadPool;
	/**
	 * Changed only through setUseThreadPool, which keeps threadPool non-null exactly while this is
	 * true; onBeforeStart and onStop rely on that.
	 */
	private boolean useThreadPool;
	protected boolean interactive = false;
	protected Object adminConsoleServer;
	protected boolean adminConsoleOpen = true;
	protected int adminConsolePort = 8888;
	protected int logLevel = AbstractLogger.LOGLEVEL_WARN;
	protected boolean logToFile = true;
	protected boolean logToConsole = true;
	protected int logFileCnt = 20;
	protected int logFileSize = 10 * 1024 * 1024;
	protected AbstractLogger logger;
	protected NIOBufferCache bufferCache;
	protected String initScript = null;
	protected String[] vmMainArgs = null;
	protected String logDir = "." + File.separator + "log" + File.separator;
	/**
	 * Created lazily on the first setCustomArg, so getters must handle null.
	 */
	protected Map<String, String> customArgs;// 用户自定义参数
	protected NIOServerCmdHandler cmdHandler = new NIOServerCmdHandler();

	/**
	 * The selector count is the processor count capped at 8, e.g. 16 cores give 8 and 4 cores give
	 * 4. newNIOSelectHandler runs here, before any subclass field initializers, so an
	 * implementation must not read its own instance fields.
	 */
	public NIOSelectorsServer(AbstractLogger logger) {
		this.logger = logger;
		selMgrArray = new NIOSelectorMgrArray(logger);
		int selectorCnt = Runtime.getRuntime().availableProcessors();
		if (selectorCnt > 8) {
			selectorCnt = 8;
		}
		selMgrArray.setSelectorCnt(selectorCnt);
		nioHandler = newNIOSelectHandler();
	}

	protected abstract NIOSelectHandler newNIOSelectHandler();

	/**
	 * Returns null both when no custom argument was ever set and when the key is absent.
	 */
	public String getCustomArg(String argKey) {
		if (customArgs == null) {
			return null;
		} else {
			return customArgs.get(argKey);
		}
	}

	public void setCustomArg(String argKey, String argValue) {
		if (customArgs == null) {
			customArgs = new HashMap<String, String>();
		}
		customArgs.put(argKey, argValue);
	}

	/**
	 * Null until a custom argument exists; otherwise a read-only view that still shows later
	 * setCustomArg calls.
	 */
	public Map<String, String> getCustomArgs() {
		if (customArgs == null) {
			return null;
		} else {
			return Collections.unmodifiableMap(customArgs);
		}
	}

	/**
	 * Only allowed while stopped. Enabling takes the shared default pool and sizes it to 25
	 * threads per processor (8 processors give 200) with a queue of 1,000,000.
	 */
	public void setUseThreadPool(boolean useThreadPool) {
		if (!stop) {
			throw new RuntimeException(
					"can't invoke this method in server running!");
		}

		if (this.useThreadPool != useThreadPool) {
			if (useThreadPool) {
				threadPool = ThreadPool.getDefaultInstance();
				threadPool.setLogger(logger);
				threadPool.setWorkThreadMaxCnt(Runtime.getRuntime()
						.availableProcessors() * 25);
				threadPool.setWorkQueueMaxLen(1000 * 1000);
			} else {
				threadPool = null;
			}
			this.useThreadPool = useThreadPool;
		}
	}

	public boolean IsUseThreadPool() {
		return useThreadPool;
	}

	public ThreadPool getThreadPool() {
		return threadPool;
	}

	/**
	 * Does nothing when no pool is set, and enabling the pool later resets the queue length, so
	 * this must be set after setUseThreadPool(true).
	 */
	public void setWorkQueueMaxLen(int workQueueMaxLen) {
		if (threadPool != null) {
			threadPool.setWorkQueueMaxLen(workQueueMaxLen);
		}
	}

	/**
	 * 0 means no thread pool is in use.
	 */
	public int getWorkQueueMaxLen() {
		if (threadPool != null)
			return threadPool.getWorkQueueMaxLen();
		return 0;
	}

	public void setWorkThreadMaxCnt(int workThreadMaxCnt) {
		if (threadPool != null) {
			threadPool.setWorkThreadMaxCnt(workThreadMaxCnt);
		}
	}

	public int getWorkThreadMaxCnt() {
		if (threadPool != null) {
			return threadPool.getWorkThreadMaxCnt();
		}
		return 0;
	}

	/**
	 * With logDir "./log/" and server name "Echo", this gives "./log/Echo.log".
	 */
	private String getLogFilePathName() {
		return this.logDir + getServerName() + ".log";
	}

	/**
	 * Builds a ConsoleOrFileLogger from the stored fields only when no logger exists; the file
	 * size, count, path and console flag are applied only when logToFile is true. The selector
	 * array then receives this logger unless it already has one.
	 */
	protected void checkLogger() {
		if (logger == null) {
			ConsoleOrFileLogger cfLogger = new ConsoleOrFileLogger();
			logger = cfLogger;
			cfLogger.setLogLevel(logLevel);
			if (logToFile) {
				cfLogger.setOneLogFileSize(logFileSize);
				cfLogger.setLogFileCnt(logFileCnt);
				cfLogger.setLogFilePath(getLogFilePathName());
				cfLogger.setLogToFile(logToFile);
				cfLogger.setLogToConsole(logToConsole);
			}
		}

		if (selMgrArray.getLogger() == null) {
			selMgrArray.setLogger(logger);
		}
	}

	public final AbstractLogger getLogger() {
		return logger;
	}

	public void setLogger(AbstractLogger logger) {
		this.logger = logger;
	}

	public NIOBufferCache getBufferCache() {
		return bufferCache;
	}

	public NIOSelectHandler getNioHandler() {
		return nioHandler;
	}

	/**
	 * Only an array reporting isExternal() is accepted; the selector count set in the constructor
	 * belonged to the replaced array.
	 */
	public void setSelMgrArray(NIOSelectorMgrArray selMgrArr) {
		if (selMgrArr.isExternal()) {
			this.selMgrArray = selMgrArr;
		} else {
			throw new IllegalArgumentException("selMgrArr must be external!");
		}
	}

	public NIOSelectorMgrArray getSelMgrArray() {
		return selMgrArray;
	}

	public int getSelectorCnt() {
		return selMgrArray.getSelectorCnt();
	}

	public void setSelectorCnt(int selectorCnt) {
		selMgrArray.setSelectorCnt(selectorCnt);
	}

	public String getLogDir() {
		return logDir;
	}

	/**
	 * Converts the other platform's separator, e.g. "logs\\app" on Unix becomes "logs/app/", and
	 * appends a trailing separator. An existing file logger is pointed at the new path at once.
	 */
	public void setLogDir(String logDir) {
		char oldChar = File.separatorChar == '\\' ? '/' : '\\';
		logDir = logDir.replace(oldChar, File.separatorChar);
		if (!logDir.endsWith(File.separator)) {
			logDir += File.separator;
		}
		this.logDir = logDir;
		if (logger != null) {
			if (logger instanceof ConsoleOrFileLogger) {
				((ConsoleOrFileLogger) logger)
						.setLogFilePath(getLogFilePathName());
			} else {
				logger.error("setLogFileName failed,because not ConsoleOrFileLogger!");
			}
		}
	}

	/**
	 * Kept locally as well so a logger created later by checkLogger uses it.
	 */
	public void setLogLevel(int logLevel) {
		if (logger != null) {
			logger.setLogLevel(logLevel);
		}
		this.logLevel = logLevel;
	}

	public int getLogLevel() {
		if (logger != null) {
			return logger.getLogLevel();
		}
		return logLevel;
	}

	public boolean isLogToFile() {
		if (logger != null && (logger instanceof ConsoleOrFileLogger)) {
			return ((ConsoleOrFileLogger) logger).isLogToFile();
		}
		return logToFile;
	}

	/**
	 * The path is set before enabling file output, so it reflects the current logDir and server
	 * name.
	 */
	public void setLogToFile(boolean logToFile) {
		if (logger != null) {
			if (logger instanceof ConsoleOrFileLogger) {
				ConsoleOrFileLogger cofLog = (ConsoleOrFileLogger) logger;
				cofLog.setLogFilePath(getLogFilePathName());
				cofLog.setLogToFile(logToFile);
			} else if (logger != null) {
				logger.error("setLogToFile failed,because not ConsoleOrFileLogger!");
			}
		}
		this.logToFile = logToFile;
	}

	/**
	 * Null or empty falls back to the simple class name, which then drives the properties file
	 * name, the log file name and the admin context root.
	 */
	public String getServerName() {
		if (serverName == null || "".equals(serverName)) {
			return this.getClass().getSimpleName();
		} else {
			return serverName;
		}
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public boolean isAdminConsoleOpen() {
		return adminConsoleOpen;
	}

	public void setAdminConsoleOpen(boolean adminConsoleOpen) {
		this.adminConsoleOpen = adminConsoleOpen;
	}

	public int getAdminConsolePort() {
		return adminConsolePort;
	}

	public void setAdminConsolePort(int adminConsolePort) {
		this.adminConsolePort = adminConsolePort;
	}

	/**
	 * The system property cfgPropFileName overrides the default "<serverName>.properties".
	 */
	protected String getCfgPropFileName() {
		String cfgPropFileName = getServerName() + ".properties";
		cfgPropFileName = System.getProperty("cfgPropFileName",
				cfgPropFileName);
		return cfgPropFileName;
	}

	/**
	 * Receives every configuration entry that has no matching setter and keeps it as a custom
	 * argument.
	 */
	private ObjUtil.SetObjPropNotFoundHanlder onNotFoundProp = new ObjUtil.SetObjPropNotFoundHanlder() {
		public void setObjProp(String propName, String propValue) {
			NIOSelectorsServer.this.setCustomArg(propName, propValue);
		}
	};

	/**
	 * A name containing a separator is used as a path, otherwise it is resolved under the current
	 * directory; if no such file exists, the context class loader's resource is tried. Returns
	 * false only when neither source is found, and a load error is logged but still returns true.
	 */
	protected boolean setAttrByPropFile() {
		InputStream is = null;
		String propResourceName = getCfgPropFileName();
		String propPath;
		if (propResourceName.contains(File.separator)) {
			propPath = propResourceName;
		} else {
			propPath = "." + File.separator + propResourceName;
		}
		File propFile = new File(propPath);
		if (propFile.exists()) {
			try {
				is = new FileInputStream(propFile);
				AbstractLogger.warnMsg(logger, "load propfile["
						+ propFile.getAbsolutePath() + "]");
			} catch (FileNotFoundException e) {
				AbstractLogger.errorMsg(logger, "new FileInputStream", e);
			}
		} else {
			is = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(propResourceName);
			if (is != null) {
				URL url = Thread.currentThread().getContextClassLoader()
						.getResource(propResourceName);
				AbstractLogger.warnMsg(logger, "load propfile[" + url + "]");
			}
		}

		if (is != null) {
			try {
				Properties prop = new OrderedRepeatedProperties();
				prop.load(is);
				ObjUtil.setObjPropByMap(this, prop, this.onNotFoundProp, false,
						System.out);
			} catch (IOException e) {
				AbstractLogger.errorMsg(logger, "setAttrByPropFile error:"
						+ e.toString());
			} finally {
				try {
					// Closing in finally releases the stream even when loading or property setting
					// fails; a close error is ignored.
					is.close();
				} catch (IOException e) {
				}
			}
		} else {
			AbstractLogger.errorMsg(logger, "not found prop resource file["
					+ propResourceName + "]!");
			return false;
		}
		return true;
	}

	/**
	 * The HTTP server class is looked up by name, so it need only be present at runtime. It shares
	 * this server's logger, sees this server as "proxyServer" in its expression context, and runs
	 * one selector on adminConsolePort without access logging under context root
	 * "<serverName>Admin". Any failure becomes a RuntimeException.
	 */
	protected void startAdminConsole() {
		try {
			Class<?> adminServerCls = getClass().getClassLoader().loadClass(
					"com.syvalor.http.service.NIOHttpServer");
			Constructor<?> adminServerConstr = adminServerCls
					.getConstructor(AbstractLogger.class);
			adminConsoleServer = adminServerConstr.newInstance(logger);
			Method setMethod = adminServerCls.getMethod("setExpContextVar",
					String.class, Object.class);
			setMethod.invoke(adminConsoleServer, "proxyServer", this);
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("serverName", "AdminServer");
			props.put("selectorCnt", 1);
			props.put("listenPort", adminConsolePort);
			props.put("logAccess", false);
			props.put("webContextRoot", getServerName() + "Admin");
			ObjUtil.setObjPropByMap(adminConsoleServer, props, null, true, null);
			Method startMethod = adminServerCls.getMethod("start");
			startMethod.invoke(adminConsoleServer);
		} catch (Exception e) {
			throw new RuntimeException("startAdminConsole Failed", e);
		}
	}

	/**
	 * Asks the running console for its actual listen port; returns 0 when no console exists.
	 */
	protected int getRuntimeAdminConsolePort() {
		if (adminConsoleServer != null) {
			try {
				Method getMethod = adminConsoleServer.getClass().getMethod(
						"getRunTimeListenPort");
				return (Integer) getMethod.invoke(adminConsoleServer);
			} catch (Exception e) {
				throw new RuntimeException("getRuntimeAdminConsolePort Failed",
						e);
			}
		}
		return 0;
	}

	/**
	 * The field is cleared only after a successful stop, because a failure throws first.
	 */
	protected void stopAdminConsole() {
		if (adminConsoleServer != null) {
			try {
				Method stopMethod = adminConsoleServer.getClass().getMethod(
						"stop");
				stopMethod.invoke(adminConsoleServer);
			} catch (Exception e) {
				throw new RuntimeException("stopAdminConsole Failed", e);
			}
			adminConsoleServer = null;
		}
	}

	public final NIOSelectorMgr getNextSelectorMgr() {
		return selMgrArray.getNextSelectorMgr();
	}

	protected NIOSelectorMgr getNIOSelectorMgr(int idx) {
		return selMgrArray.getNIOSelectorMgr(idx);
	}

	protected void startSelectors() {
		selMgrArray.startSelector();
	}

	/**
	 * The recreation is queued to the matching selector's own work list, and wakeup makes that
	 * selector leave a blocking select to run it. Only the first selector with that name is
	 * handled, and an unknown name does nothing.
	 */
	public void recreateSelector(String selectorName) {
		for (int i = 0; i < selMgrArray.getSelectorCnt(); i++) {
			final NIOSelectorMgr selMgr = getNIOSelectorMgr(i);
			if (selMgr.selectorName.equals(selectorName)) {
				selMgr.addWork(new Runnable() {
					public void run() {
						selMgr.recreateSelector(true);
					}
				});
				selMgr.wakeup();
				break;
			}
		}
	}

	/**
	 * Reads stdin byte by byte, ends a command at CR or LF, trims it and hands it to cmdHandler,
	 * stopping once doWithCmd returns false. With "stop\r\n" the handler sees "stop" and then an
	 * empty line for the LF. End of input is treated as "quit". Bytes use the platform charset.
	 * After an exception the stack trace is printed and the loop pauses one second before
	 * continuing.
	 */
	protected void doWithStdInput() {
		if (interactive) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (true) {
				try {
					baos.reset();
					String cmdLine = null;
					while (true) {
						int ch = System.in.read();
						if (ch == '\r' || ch == '\n') {
							cmdLine = new String(baos.toByteArray());
							cmdLine = cmdLine.trim();
							break;
						} else if (ch == -1) {
							cmdLine = "quit";
							break;
						} else {
							baos.write(ch);
						}
					}
					if (!cmdHandler.doWithCmd(this, cmdLine)) {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	protected void initSelector() {
		initSelector(false);
	}

	/**
	 * hasAcceptSel is passed through unchanged; the no-argument form passes false.
	 */
	protected final void initSelector(boolean hasAcceptSel) {
		selMgrArray.initSelector(getServerName(), hasAcceptSel);
	}

	protected static NIOSelectorsServer launchServer(String clsName,
			String[] args) {
		return launchServer(clsName, args, false);
	}

	public void outputCmdArgs(PrintStream out) {
		out.println("--------------------StartCmdInfo--------------------");
		String clsAllName = this.getClass().getName();
		out.println("cmdLine:" + clsAllName + " [-DpropName=propValue]*");
		out.println("1.load prop from properties file["
				+ this.getClass().getSimpleName() + "]");
		out.println("2.load prop from cmd arguments");
		out.println("supported prop:");
		out.println(getSupportedProps());
	}

	protected abstract String getSupportedProps();

	/**
	 * The logger is prepared first so the pool and the console get it. If the admin console fails,
	 * the started pool is shut down and the exception propagates, so start() aborts with stop
	 * still true. Init script errors are only logged and do not stop startup.
	 */
	protected void onBeforeStart() {
		checkLogger();
		if (useThreadPool) {
			if (threadPool.getLogger() != logger) {
				threadPool.setLogger(logger);
			}
			threadPool.startup();
		}

		if (adminConsoleOpen) {
			try {
				startAdminConsole();
			} catch (RuntimeException e) {
				if (useThreadPool) {
					threadPool.shutdown(true);
				}
				throw e;
			}
		}

		if (initScript != null && initScript.length() > 0) {
			try {
				// 检查initScript是否来自文件(如果是文件,则读取文件内容)
				if (initScript.startsWith("file:")) {
					// "file:init.txt" gives "init.txt"; the file contents then replace initScript,
					// so a later start runs the text directly.
					String fileName = initScript.substring(5);
					FileInputStream fis = new FileInputStream(fileName);
					try {
						initScript = StreamUtil.inputStreamToString(fis, null);
					} finally {
						fis.close();
					}
				}
				Expression exp = Parser.parseExp(initScript);
				ExpContext expContext = new ExpContext();
				exp.getResult(expContext);
				logger.warn("run initScript ok!");
			} catch (Exception e) {
				logger.error("run initScript error;", e);
			}
		}
	}

	protected void onStart() {
		doWithStdInput();
	}

	/**
	 * The check, onBeforeStart, the flag change and initSelector happen under the lock so two
	 * starts cannot interleave. onStart runs outside it because the stdin loop can block, and the
	 * synchronized stop() must still be able to run.
	 */
	public void start() {
		synchronized (this) {
			if (!stop) {
				return;
			}
			onBeforeStart();
			stop = false;
			initSelector();
		}
		onStart();
	}

	/**
	 * The logger is dropped, so a later start builds a new ConsoleOrFileLogger from the stored
	 * settings even if a logger was supplied to the constructor.
	 */
	protected void onStop() {
		if (useThreadPool) {
			threadPool.shutdown(true);
		}

		stopAdminConsole();
		if (logger != null) {
			if (logger instanceof ConsoleOrFileLogger) {
				((ConsoleOrFileLogger) logger).closeFileStream();
			}
			logger = null;
		}
	}

	/**
	 * The flag is set first so repeated or concurrent calls return early.
	 */
	public synchronized void stop() {
		if (stop) {
			return;
		}

		stop = true;
		selMgrArray.stopSelector();
		onStop();
	}

	/**
	 * The class is loaded with this class's loader and then with the context loader, and it needs
	 * a public no-argument constructor. Arguments are applied after the properties file, so they
	 * override it. Starting on the caller's thread may block there while interactive.
	 */
	protected static NIOSelectorsServer launchServer(String clsName,
			String[] args, boolean startInOtherThread) {
		NIOSelectorsServer proxyTmp = null;
		Class<?> cls = null;
		try {
			cls = NIOSelectorsServer.class.getClassLoader()
					.loadClass(clsName);
		} catch (ClassNotFoundException e) {
			try {
				cls = Thread.currentThread().getContextClassLoader()
						.loadClass(clsName);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}

		try {
			Constructor<?> con = cls.getConstructor();
			proxyTmp = (NIOSelectorsServer) con.newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}

		final NIOSelectorsServer proxy = proxyTmp;
		proxy.vmMainArgs = args;
		proxy.outputCmdArgs(System.out);
		for (String arg : args) {
			// Only the first such argument is used, and it must be applied before
			// setAttrByPropFile.
			String prefix = "-DserverName=";// 在参数当中,要先指定serverName,确定使用哪个属性文件
			if (arg.startsWith(prefix)) {
				String name = arg.substring(prefix.length());
				proxy.setServerName(name);
				break;
			}
		}
		boolean bProp = proxy.setAttrByPropFile();
		boolean bArgs = ObjUtil.setObjPropByStringArr(proxy, args,
				proxy.onNotFoundProp, false, System.out);
		// The server starts if either source reports success; otherwise the instance is returned
		// unstarted.
		if (bArgs || bProp) {
			System.out
					.println("--------------------StartServer--------------------");
			// run this server
			if (startInOtherThread) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						proxy.start();
					}
				});
				thread.start();
			} else {
				proxy.start();
			}
		} else {
			System.out.println("not found server prop info,so exit!");
		}
		return proxy;
	}

	/**
	 * Runs on its own non-daemon thread. It stops this instance and launches a new instance of the
	 * same class with the original arguments on a further thread, so references to this object are
	 * stale afterwards.
	 */
	public void reload() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (!stop) {
					stop();
				}
				NIOSelectorsServer.launchServer(
						NIOSelectorsServer.this.getClass().getName(),
						vmMainArgs, true);
			}
		});
		thread.setDaemon(false);
		thread.start();
	}

	protected void dumpServerInfo(StringBuffer sbf, boolean verbose) {
		String name = getServerName();
		sbf.append(name).append("_Info:").append(";socketTimeout:")
				.append(socketTimeout).append(";adminConsoleOpen:")
				.append(adminConsoleOpen);
		if (adminConsoleOpen) {
			// Shows the port the console actually bound, not the configured one.
			sbf.append(";adminConsolePort:").append(
					getRuntimeAdminConsolePort());
		}
	}

	/**
	 * getBriefInfo passes false and toString passes true; the flag reaches each selector's
	 * dumpInfo and dumpServerInfo.
	 */
	public void toString(StringBuffer sbf, boolean verbose) {
		dumpServerInfo(sbf, verbose);
		sbf.append("\r\n---------------------------------------------------------");
		sbf.append("\r\nSelectorArray[").append(selMgrArray.getSelectorCnt())
				.append("]").append(",selectorIdx:")
				.append(selMgrArray.getSelectorIdx()).append(":\r\n");
		for (int i = 0; i < selMgrArray.getSelectorCnt(); i++) {
			if (i > 0) {
				sbf.append("\r\n");
			}
			getNIOSelectorMgr(i).dumpInfo(sbf, verbose);
		}

		if (this.bufferCache != null) {
			sbf.append("\r\n---------------------------------------------------------");
			sbf.append("\r\n");
			bufferCache.toString(sbf);
		}
	}

	public String getBriefInfo() {
		StringBuffer sbf = new StringBuffer(1024 * 4);
		toString(sbf, false);
		return sbf.toString();
	}

	public String toString() {
		StringBuffer sbf = new StringBuffer(1024 * 4);
		toString(sbf, true);
		return sbf.toString();
	}

	public NIOServerCmdHandler getCmdHandler() {
		return cmdHandler;
	}

	public void setCmdHandler(NIOServerCmdHandler cmdHandler) {
		this.cmdHandler = cmdHandler;
	}

	public boolean isLogToConsole() {
		if (logger != null && (logger instanceof ConsoleOrFileLogger)) {
			return ((ConsoleOrFileLogger) logger).isLogToConsole();
		}
		return logToConsole;
	}

	public void setLogToConsole(boolean logToConsole) {
		if (logger != null) {
			if (logger instanceof ConsoleOrFileLogger) {
				ConsoleOrFileLogger cofLog = (ConsoleOrFileLogger) logger;
				cofLog.setLogToConsole(logToConsole);
			} else if (logger != null) {
				logger.error("setLogToConsole failed,because not ConsoleOrFileLogger!");
			}
		}
		this.logToConsole = logToConsole;
	}

}
