package com.syvalor.fs;

/**
 * 文件系统配置
 * 
 */
public class FileSystemConfig {
	/**
	 * 文件系统的根目录路径
	 */
	private String rootDir = ".";
	/**
	 * 一个数据文件的总大小(单位/字节)
	 */
	private int fileSetSize = Integer.MIN_VALUE;
	/**
	 * 保存文件meta信息的db文件全路径
	 */
	private String metaDBFile = rootDir + "/meta/db";
	/**
	 * FileSet存储单元所对应的元数据信息保存的文件
	 * 该参数只是保存文件前缀,根据该变量和fileSetCntInAMeta
	 * 的文件集数据可以计算得到 
	 */
	private String fileSetMeta = rootDir + "/meta/fileset";
	/**
	 * 一个fileset元数据文件计算出文件集个数的
	 */
	private int fileSetCntInAMeta = 1048576;
	/**
	 * There are no setters, so the defaults always apply. metaDBFile and fileSetMeta are built
	 * from rootDir's initial ".".
	 */
	public FileSystemConfig() {
	}
	/**
	 * @return the rootDir
	 */
	public String getRootDir() {
		return rootDir;
	}
	/**
	 * @return the fileSetSize
	 */
	public int getFileSetSize() {
		return fileSetSize;
	}
	/**
	 * @return the metaDBFile
	 */
	public String getMetaDBFile() {
		return metaDBFile;
	}
	/**
	 * @return the fileSetMeta
	 */
	public String getFileSetMeta() {
		return fileSetMeta;
	}
	/**
	 * @return the fileSetCntInAMeta
	 */
	public int getFileSetCntInAMeta() {
		return fileSetCntInAMeta;
	}
	
}
