package com.syvalor.dboperate.service;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for per-method stream codecs. Both defaults do nothing, and loading returns null unless a
 * subclass overrides it.
 */
public abstract class AbstractTransform {
	/**
	 * 将数据项格式化输出
	 * @param os 输出流
	 * @param obj 待输出对象
	 */
	public void saveToStream(OutputStream os, Object obj) {}
	
	/**
	 * 从字节流中读取数据项
	 * @param is 输入流
	 * @param invokerInfo 方法调用位置标识
	 * @return 读取到的obj对象
	 */
	public Object loadFromStream(InputStream is, String invokerInfo) { return null; }
}
