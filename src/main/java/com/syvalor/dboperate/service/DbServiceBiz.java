package com.syvalor.dboperate.service;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * 
 * <pre>
 * 数据库操作服务接口
 * 缺省CHARSET是GBK
 * </pre>
 * 
 */
public interface DbServiceBiz {
	/**
	 * Charset that every transform in DefaultTransform uses to read and write strings on the
	 * streams.
	 */
	public static final String CHARSET = "GBK";
	public static final String REQBODYSTR_KEY = "REQBODYSTR_KEY";

	/**
	 * 操作处理流程
	 * 
	 * @param methodName 待调用方法名
	 * @param is 输入流
	 * @param os 输出流
	 * @throws Exception 出错的时候抛出异常
	 */
	public void processIt(String methodName, InputStream is, OutputStream os)
			throws Exception;
}
