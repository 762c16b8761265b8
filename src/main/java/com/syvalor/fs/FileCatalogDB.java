/*
 * Defines the catalog contract for file metadata records: save one, look one up or remove one by
 * its unique name, and walk all of them through a closable iterator. Subclasses decide where the
 * records live, and close is the hook for persisting them before the application exits.
 */
package com.syvalor.fs;

import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

/**
 * 文件目录
 * 
 */
public abstract class FileCatalogDB{
	/**
	 * Iterator handed out by iterateFile; close does nothing by default, and remove always throws,
	 * so entries can only be removed through rmFile.
	 */
	public static abstract class FileMetaIterator implements Iterator<FileMeta>{
		public void close() {
			
		}
		@Override
		public abstract boolean hasNext();
		@Override
		public abstract FileMeta next();
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	protected FileSystemConfig fsConfig;
	/**
	 * 保存一个文件的元数据
	 * @param meta 
	 */
	public abstract void saveFileMeta(FileMeta meta);
	/**
	 * 根据文件名(name)找文件
	 * @param name
	 * @return
	 */
	public abstract FileMeta listFile(String name);
	/**
	 * 根据文件名(name)删除一个文件
	 * @param name
	 * @return
	 */
	public abstract FileMeta rmFile(String name);
	/**
	 * 遍历所有文件 ,返回迭代器
	 * @return
	 */
	public abstract FileMetaIterator iterateFile();
	public FileCatalogDB(FileSystemConfig fsConfig) {
		super();
		this.fsConfig = fsConfig;
	}
	/**
	 * close action before shutdown java application forever!
	 */
	public void close(){
		
	}
	
	/**
	 * Builds a fresh record whose name is a random UUID string, so each call gets its own key. The
	 * set index comes from FileMeta.calFileSetIndex, which sets it to 0. dataConsumeSize equals
	 * dataLen, so no spare space is reserved beyond the data itself.
	 */
	protected FileMeta instanceFile(String bizName, int dataSize){
		FileMeta fsm = new FileMeta();
		fsm.setBizName(bizName);
		String fName = UUID.randomUUID().toString();
		fsm.setName(fName);
		// calFileSetIndex
		FileMeta.calFileSetIndex(fsm);
		fsm.setDataLen(dataSize);
		fsm.setDataConsumeSize(dataSize);
		fsm.setCreatTime(Calendar.getInstance());
		return fsm;
	}
}
