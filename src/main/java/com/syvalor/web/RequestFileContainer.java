package com.syvalor.web;

import java.io.File;

/**
 * 大文件(大小超过4M)通过此接口获取File对象来进行存放,以避免占用大量堆.
 */
public interface RequestFileContainer {
	/**
	 * File对象可以后来作为其它资源的访问,所以需要主动指定临时文件的存放路径
	 * @param fieldName
	 */
	public File getNewFile(String fieldName);
}
