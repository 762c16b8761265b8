package com.syvalor.util.loader;

/**
 * A module's single service entry point; the meaning of cmd and args is left to each
 * implementation.
 */
public interface DynModService {
	
	/**
	 * 执行动态服务
	 * @param cmd 调用指令
	 * @param args 调用参数数组
	 * @return 调用结果
	 */
	public Object doIt(String cmd,Object ... args);
}
