package com.syvalor.util.perf;

import java.io.PrintStream;

/**
 * Performance gatherer driven in this order: canStartMonitor, then registerShellOut, then the
 * gather methods, then close.
 */
public interface SysPerfGather {
	/**
	 * Probe states: UNCHECK until probed, then ABLE or UNABLE; close returns to UNCHECK.
	 */
	public static final int STATUS_UNCHECK = 0;
	public static final int STATUS_UNABLE = 1;
	public static final int STATUS_ABLE = 2;
	/**
	 * 是否可以监测系统性能
	 * @return
	 */
	boolean canStartMonitor();
	/**
	 * 注册打印输出流
	 * @param ps
	 * @throws Exception
	 */
	void registerShellOut(PrintStream ps) throws Exception;
	/**
	 * 收集系统信息
	 */
	void gatherSysInfo();
	/**
	 * 收集CPU信息
	 */
	void gatherCpu();
	/**
	 * 收集内存信息
	 */
	void gatherMemory();
	/**
	 * 收集进程列表
	 */
	void gatherProcessList();
	/**
	 * 收集进程状态信息
	 */
	void gatherProcStat();
	/**
	 * 收集文件系统信息
	 */
	void gatherFileSys();
	/**
	 * 收集网络信息
	 */
	void gatherNetstat();
	/**
	 * 收集网络信息
	 */
	void gatherNet();
	/**
	 * 收集登陆用户列表
	 */
	void gatherWhoList();
	/**
	 * 最后关闭
	 */
	void close();
	/**
	 * 本进程id
	 * @return
	 */
	long getCurrProcessId();
}
