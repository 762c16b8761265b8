/*
 * Holds every FileMeta in an insertion-ordered map keyed by its unique name. The map is loaded
 * from metaDBFile with Java serialization when the object is built and written back only by close
 * or writeToFile, so changes made in between exist only in memory. saveFileMeta and rmFile are
 * synchronized; listFile and iterateFile are not.
 */
package com.syvalor.fs;

import com.syvalor.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryFileCatalogDB extends FileCatalogDB{
	/**
	 * 缓存所有的元数据
	 */
	private Map<String, FileMeta> fileMetaMap = new LinkedHashMap<>();
	/**
	 * An existing regular file is loaded, a directory at that path throws, and a missing file is
	 * created. Because readFromFile skips zero-length files, that new empty file gives an empty
	 * catalog.
	 */
	public MemoryFileCatalogDB(FileSystemConfig fsConfig) {
		super(fsConfig);
		//read from the file
		File file = new File(this.fsConfig.getMetaDBFile());
		if(file.exists() ){
			if(file.isFile())
				readFromFile();
			else
				throw new RuntimeException(new StringBuilder().
						append("File[").
						append(file).
						append("] is not a file!").toString());
		}else{
			CommonUtil.chkExistsAndCreateFile(file);
		}
	}

	@Override
	public void close() {
		//write the meta into the db file
		writeToFile();
	}

	/* (non-Javadoc)
	 * @see com.syvalor.fs.FileCatalogDB#listFile(java.lang.String)
	 */
	@Override
	public FileMeta listFile(String name) {
		// Returns null when no record has this name.
		return fileMetaMap.get(name);
	}

	/* (non-Javadoc)
	 * @see com.syvalor.fs.FileCatalogDB#rmFile(java.lang.String)
	 */
	@Override
	public synchronized FileMeta rmFile(String name) {
		return fileMetaMap.remove(name);
	}
	
	/**
	 * FileOutputStream truncates the file, so each call replaces the whole catalog with a snapshot
	 * of the current map.
	 */
	public void writeToFile(){
		String filePath = this.fsConfig.getMetaDBFile();
		File file = new File(filePath);
		if(!file.exists()){
			CommonUtil.chkExistsAndCreateFile(file);
		}
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(fileMetaMap);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally{
			try {
				if(oos != null)
					oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Replaces the map with the deserialized one, and any read or class failure is wrapped in a
	 * RuntimeException. If the file is missing or empty, the current map is left as it is.
	 */
	public void readFromFile(){
		String filePath = this.fsConfig.getMetaDBFile();
		File file = new File(filePath);
		ObjectInputStream ois = null;
		if(file.exists() && file.length()>0){
			try {
				ois = new ObjectInputStream(new FileInputStream(filePath));
				fileMetaMap = (Map<String, FileMeta>) ois.readObject();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally{
				try {
					if(ois!= null)
						ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public static void main(String[] args) { 
        String str = "/aa/";
        String [] valueArray = str.split("/");
        System.out.println(Arrays.toString(valueArray));
    } 

	/* (non-Javadoc)
	 * @see com.syvalor.fs.FileCatalogDB#saveFileMeta(com.syvalor.fs.FileMeta)
	 */
	@Override
	public synchronized void saveFileMeta(FileMeta meta) {
		// Saving under a name that already exists replaces the earlier record.
		fileMetaMap.put(meta.getName(), meta);
	}

	/* (non-Javadoc)
	 * @see com.syvalor.fs.FileCatalogDB#iterateFile()
	 */
	@Override
	public FileMetaIterator iterateFile() {
		// Iterates the live map values in insertion order, so changing the map during iteration
		// makes the iterator fail with ConcurrentModificationException.
		return new FileMetaIterator() {
			private Iterator<FileMeta> metaItr = MemoryFileCatalogDB.this.fileMetaMap.values().iterator();
			@Override
			public boolean hasNext() {
				return metaItr.hasNext();
			}

			@Override
			public FileMeta next() {
				return metaItr.next();
			}
		};
	}
}
