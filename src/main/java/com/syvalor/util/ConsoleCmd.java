package com.syvalor.util;

import java.io.PrintStream;

/**
 * Console command. newInstanceRun returns one of the DOCMD_* values, telling whether the call
 * blocked or input continues asynchronously.
 */
public interface ConsoleCmd
{
	/** 返回值类型，是个阻塞命令，运行时会阻塞当前线程，运行结束后返回 */
	public final static int DOCMD_BLOCK=1;
	/** 返回值类型，是个非阻塞命令，并且还有后续输入 */
	public final static int DOCMD_ASYNC_GOON=2;
	/** 返回值类型，是个非阻塞命令，将转换为其他命令，后续输入由其他命令执行器负责 */
	public final static int DOCMD_ASYNC_SHIFT=3;
	/**
	 * 输出命令行参数说明
	 */
	public abstract  void outputCmdArgs(PrintStream out);
	/**
	 * 执行命令
	 * @param args 命令行参数
	 * @return 返回是否同步，注意都是同步调用
	 */
	public int newInstanceRun(String[] args);
}
