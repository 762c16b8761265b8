/*
 * Provides a level-filtered logging base. debug, info, warn and error check their level through
 * isEnableFor, add a tag, and pass the text to the subclass's forceLog, which writes without any
 * level check. Static helpers accept a logger that may be null and fall back to standard output or
 * standard error. tryGetLog4jLogger probes the context class loader for the log4j Logger class and
 * returns the shared log4j adapter only if that class loads.
 */
package com.syvalor.util.log;

/**
 * 一个简单的记录日志的抽象类
 * <p>支持Log4j：通过tryGetLog4jLogger方法来获得一个Log4j logger（不会影响代码是否Log4j相关）。</p>
 */
public abstract class AbstractLogger {
	/**
	 * Levels rise with severity. A call is written when its level is at least the threshold, so
	 * with threshold WARN (3), WARN and ERROR pass while DEBUG (1) and INFO (2) are dropped.
	 */
	public static final int LOGLEVEL_DEBUG = 1;
	public static final int LOGLEVEL_INFO = 2;
	public static final int LOGLEVEL_WARN = 3;
	public static final int LOGLEVEL_ERROR = 4;
	
	private int logLevel = LOGLEVEL_WARN;
	
	public AbstractLogger(int logLevel){
		this.logLevel = logLevel;
	}
	
	public AbstractLogger(){
		this.logLevel = LOGLEVEL_WARN;
	}

	public int getLogLevel(){
		return logLevel;
	}
	
	/**
	 * Passing true lowers the threshold to DEBUG so every level passes; passing false restores the
	 * default WARN.
	 */
	public void setSimpleLogLevel(boolean debug){
		if(debug){
			setLogLevel(LOGLEVEL_DEBUG);
		}else{
			setLogLevel(LOGLEVEL_WARN);
		}
	}
	
	/**
	 * There is no range check here. A threshold above 4 silences all four level methods, and one
	 * at or below 1 lets all of them through.
	 */
	public void setLogLevel(int logLevel){
		this.logLevel = logLevel;
	}
	
	/**
	 * 是否可以记录对应日志级别的日志
	 */
	public boolean isEnableFor(int argLogLevel){
		if(argLogLevel >= logLevel){
			return true;
		}
		return false;
	}
	
	public void debug(Object msg){
		if(isEnableFor(LOGLEVEL_DEBUG)){
			// String concatenation turns a null msg into the text "null" instead of throwing.
			forceLog("[DEBUG] "+msg);
		}
	}
	
	public void info(Object msg){
		if(isEnableFor(LOGLEVEL_INFO)){
			forceLog("[INFO] "+msg);
		}
	}
	
	public void warn(Object msg){
		if(isEnableFor(LOGLEVEL_WARN)){
			forceLog("[WARN] "+msg);
		}
	}
	
	public void error(Object msg){
		if(isEnableFor(LOGLEVEL_ERROR)){
			forceLog("[ERROR] "+msg);
		}
	}
	
	public void error(Object msg, Throwable ex){
		if(isEnableFor(LOGLEVEL_ERROR)){
			forceLog("[ERROR] "+msg, ex);
		}
	}
	
	/**
	 * 忽略设置的日志级别，强制执行日志的记录操作
	 */
	public abstract void forceLog(Object msg);
	public abstract void forceLog(Object msg, Throwable ex);
	
	public static boolean existLog4j(){
		ClassLoader cld = Thread.currentThread().getContextClassLoader();
		String log4jClsName = "org.apache.log4j.Logger";
		try {
			cld.loadClass(log4jClsName);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	
	public static AbstractLogger tryGetLog4jLogger(){
		if(existLog4j()){
			// Returns null when log4j is absent, and callers can hand that null straight to the
			// static helpers below.
			return Log4jLogger.getInstance();
		}
		return null;
	}
	
	/**
	 * With a null logger, warnings and forced messages go to stdout and errors go to stderr, with
	 * no level filtering and no tag.
	 */
	public static void warnMsg(AbstractLogger logger, Object msg){
		if(logger != null){
			logger.warn(msg);
		}else{
			System.out.println(msg);
		}
	}


	public static void forceLog(AbstractLogger logger, Object msg){
		if(logger != null){
			logger.forceLog(msg);
		}else{
			System.out.println(msg);
		}
	}
	
	public static void errorMsg(AbstractLogger logger, Object msg){
		if(logger != null){
			logger.error(msg);
		}else{
			System.err.println(msg);
		}
	}
	
	public static void errorMsg(AbstractLogger logger, Object msg, Throwable ex){
		if(logger != null){
			logger.error(msg, ex);
		}else{
			System.err.println(msg);
			if(ex != null){
				ex.printStackTrace();
			}
		}
	}
}
