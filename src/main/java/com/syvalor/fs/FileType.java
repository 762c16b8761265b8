/*
 * Maps a file extension, case-insensitively, to an integer type code, so "PDF" gives 5, and
 * returns UNKNOWN (0) for any extension not in the map.
 */
package com.syvalor.fs;

import java.util.HashMap;

/**
 * 文件类型定义
 * 
 */
public class FileType {
	/**
	 * 未知
	 */
	public static final int UNKNOWN = 0;
	/**
	 * 所有支持的文件类型定义
	 */
	public static HashMap<String, Integer> fileTypeMap = 
			new HashMap<String, Integer>();
	static{
		fileTypeMap.put("txt", 1);
		fileTypeMap.put("doc", 2);
		fileTypeMap.put("xls", 3);
		fileTypeMap.put("ppt", 4);
		fileTypeMap.put("pdf", 5);
	}
	public static int getFileType(String fileExt){
		// A null extension throws NullPointerException here.
		fileExt = fileExt.toLowerCase();
		Integer intObj = fileTypeMap.get(fileExt);
		if(intObj != null){
			return intObj.intValue();
		}
		return UNKNOWN;
	}
	
}
