/*
 * Bundles the connection config, the open result set, optional paging info and the prepared
 * statement for one fetch, and writes an oversize-fetch warning through the connection's SQL
 * logger. logSql with a count of 0 uses the configured logging row count and is skipped once a
 * warning was already logged, while a nonzero count always logs, so a hard-limit message still
 * appears after an earlier periodic warning.
 */
package com.syvalor.dboperate;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;

import java.sql.ResultSet;

/**
 * ResultSetWrapper上下文对象
 * 
 */
public final class ResultSetWrapperContext {
	
	ConnectionCfg connCfg;
	
	ResultSet resultSet;
	
	/**
	 * Paging info; the constructor leaves it null and setRpi fills it, and a null value means the
	 * row copy has no page-size cap.
	 */
	RecPageInfor rpi;
	
	PreParamStatement ppst;
	
	/**
	 * Set after every logSql call, even when no logger is configured; it only blocks later calls
	 * made with a count of 0.
	 */
	boolean alreadyLogSql;

	public ResultSetWrapperContext(final ConnectionCfg connCfg,final ResultSet resultSet,final PreParamStatement ppst) {
		super();
		this.connCfg = connCfg;
		this.resultSet = resultSet;
		this.ppst = ppst;
	}
	
	/**
	 * 记录超标sql到connCfg的SqlLogger中
	 * @param cnt 记录条数，为0时使用ConnectionCfg.getLogSqlRowCnt
	 */
	public void logSql(int cnt) {
		if(cnt ==0 && alreadyLogSql) {
			return;
		}
		if (cnt ==0 && connCfg != null) {
			cnt = connCfg.getLogSqlRowCnt();
		}
		String msg = "found fetch "+cnt+" records;warnning;it maybe cause outofmemory!sql:\n";
		if(ppst != null) {
			msg += ppst.toString();
		}
		AbstractLogger logger = (connCfg != null ? connCfg.getSqlLogger() : null) ;
		if (logger != null) {
			logger.warn(msg);
			// 如果开启了DEBUG级别，则同时记录堆栈到日志中
			if (logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
				logger.debug(CommonUtil.getCurrentStackTrace());
			}
		}
		alreadyLogSql = true;
	}
	
	/**
	 * 记录超标sql到connCfg的SqlLogger中,使用默认的logSql条数(即ConnectionCfg.getLogSqlRowCnt)
	 */
	public void logSql() {
		logSql(0);
	}

	public ConnectionCfg getConnCfg() {
		return connCfg;
	}

	public void setConnCfg(ConnectionCfg connCfg) {
		this.connCfg = connCfg;
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	public void setResultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public RecPageInfor getRpi() {
		return rpi;
	}

	public void setRpi(RecPageInfor rpi) {
		this.rpi = rpi;
	}

	public PreParamStatement getPpst() {
		return ppst;
	}

}
