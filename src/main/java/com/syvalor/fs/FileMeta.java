package com.syvalor.fs;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 文件元数据<br/>
 * 保存到数据库中的字段
 * 
 */
public class FileMeta implements Serializable {
	/**
	 * Entries are Java-serialized into the catalog file; keep this value so existing catalog files
	 * still load.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 文件名(系统内嵌的)<br/>
	 * 唯一表示了文件
	 */
	private String name;
	/**
	 * 应用系统定义的名字(业务定义)<br/>
	 * 必须定义后缀名
	 */
	private String bizName;
	/**
	 * 文件创建日期,包含毫秒
	 */
	private Calendar creatTime;
	/**
	 * 文件长度
	 * 实际数据内容的长度
	 */
	private int dataLen = 0;
	/**
	 * 文件所在的set
	 */
	private int fileSetIndex;
	/**
	 * 该文件在数据文件集中的起始位置索引
	 */
	private int startPos;
	/**
	 * 记录所占的数据空间<br/>
	 * 文件系统分配给本条记录的内存空间大小
	 */
	private int dataConsumeSize;
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Throws if creatTime is null.
		SimpleDateFormat sdf = new SimpleDateFormat(FileInSetMeta.CREATE_TIME_FMT);
		StringBuilder sb = new StringBuilder();
		sb.append("name:").append(name)
		.append(";bizName:").append(bizName)
		.append(";createTime:").append(sdf.format(creatTime.getTime()))
		.append(";startPos:").append(startPos)
		.append(";size:").append(dataLen);
		return sb.toString();
	}
	/**
	 * @return the bizName
	 */
	public String getBizName() {
		return bizName;
	}
	/**
	 * 取得文件类型
	 * @return
	 */
	public int getFileType() {
		// Takes the text after the last dot, e.g. "a.b.PDF" gives "PDF". With no dot the index is
		// -1 and the whole name becomes the extension. A null bizName throws.
		int index = bizName.lastIndexOf('.');
		String fileExt = bizName.substring(index+1);
		return FileType.getFileType(fileExt);
	}
	/**
	 * @param bizName the bizName to set
	 */
	public void setBizName(String bizName) {
		this.bizName = bizName;
	}
	/**
	 * @return the creatTime
	 */
	public Calendar getCreatTime() {
		return creatTime;
	}
	/**
	 * @param creatTime the creatTime to set
	 */
	public void setCreatTime(Calendar creatTime) {
		this.creatTime = creatTime;
	}
	/**
	 * @return the size
	 */
	public int getDataLen() {
		return dataLen;
	}
	/**
	 * @param dataLen the size to set
	 */
	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}
	/**
	 * @return the startPos
	 */
	public int getStartPos() {
		return startPos;
	}
	/**
	 * @param startPos the startPos to set
	 */
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}
	/**
	 * @return the dataConsumeSize
	 */
	public int getDataConsumeSize() {
		return dataConsumeSize;
	}
	/**
	 * @param dataConsumeSize the dataConsumeSize to set
	 */
	public void setDataConsumeSize(int dataConsumeSize) {
		this.dataConsumeSize = dataConsumeSize;
	}
	/**
	 * @return the fileSetIndex
	 */
	public int getFileSetIndex() {
		return fileSetIndex;
	}
	/**
	 * @param fileSetIndex the fileSetIndex to set
	 */
	public void setFileSetIndex(int fileSetIndex) {
		this.fileSetIndex = fileSetIndex;
	}
	/**
	 * 获得当前文件的唯一名字
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	void setName(String name) {
		// Package-private, so only code in this package assigns the name that serves as the
		// catalog key.
		this.name = name;
	}
	/**
	 * 计算当前的文件在文件系统中的集索引
	 * 在保存元数据前必须计算得到，
	 * 在查找该对象的文件内容时要用
	 * @param fm
	 */
	public static void calFileSetIndex(FileMeta fm){
		// 先直接赋值为0
		fm.fileSetIndex = 0;
		//TODO: 计算文件在哪个文件集合里头
	}
}
