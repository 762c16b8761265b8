/*
 * Adapts AbstractLogger onto a single log4j Logger named after this class. The level methods and
 * isEnableFor delegate to log4j, so log4j's configuration, not the stored threshold, decides what
 * is written. getInstance hands out one shared instance, and forceLog writes at log4j's ERROR
 * level.
 */
package com.syvalor.util.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 参照org.apache.log4j.Logger和Level继承AbstractLogger
 */
public class Log4jLogger extends AbstractLogger{
	protected Log4jLogger(int logLevel){
		super(logLevel);
	}
	
	protected Log4jLogger(){}
	
	private static final Logger logger = Logger.getLogger(Log4jLogger.class);
	
	private static final Log4jLogger instance = new Log4jLogger();
	

	public static Log4jLogger getInstance(){
		return instance;
	}
	
	@Override
	public int getLogLevel(){
		final Level log4jLevel = logger.getEffectiveLevel();
		// Maps log4j's effective level, which may be inherited from ancestor loggers, onto the
		// four constants. TRACE counts as DEBUG, FATAL counts as ERROR, and any other level
		// reports WARN.
		switch(log4jLevel.toInt()){
			case Level.TRACE_INT:
			case Level.DEBUG_INT:
				return LOGLEVEL_DEBUG;
			case Level.INFO_INT:
				return LOGLEVEL_INFO;
			case Level.WARN_INT:
				return LOGLEVEL_WARN;
			case Level.ERROR_INT:
			case Level.FATAL_INT:
				return LOGLEVEL_ERROR;
			default:
				return LOGLEVEL_WARN;
		}
	}
	
	@Override
	public boolean isEnableFor(int argLogLevel){
		switch(argLogLevel){
        	case LOGLEVEL_DEBUG:
        		return logger.isEnabledFor(Level.DEBUG);
        	case LOGLEVEL_INFO:
        		return logger.isEnabledFor(Level.INFO);
        	case LOGLEVEL_WARN:
        		return logger.isEnabledFor(Level.WARN);
        	case LOGLEVEL_ERROR:
        		return logger.isEnabledFor(Level.ERROR);
        	default:
        		// Any unknown level constant is reported as enabled.
        		return true;
        }
	}
	
	@Override
	public void debug(Object msg){
		logger.debug(msg);
	}
	
	@Override
	public void info(Object msg){
		logger.info(msg);
	}
	
	@Override
	public void warn(Object msg){
		logger.warn(msg);
	}
	
	@Override
	public void error(Object msg){
		logger.error(msg);
	}
	
	@Override
	public void error(Object msg, Throwable ex){
		logger.error(msg, ex);
	}
	
	@Override
	public void forceLog(Object msg){
		// ERROR is the highest ordinary log4j level, but a log4j level of OFF still drops these
		// calls.
		logger.error(msg);
	}
	
	@Override
	public void forceLog(Object msg, Throwable ex){
		logger.error(msg, ex);
	}
}
