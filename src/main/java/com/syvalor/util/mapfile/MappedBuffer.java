package com.syvalor.util.mapfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MappedBuffer {

	/**
	 * Opens the file in "rw" mode, creating the file and any missing parent directories. Throws a
	 * RuntimeException if the path is an existing directory.
	 */
	protected RandomAccessFile getRandomAccessFile(String filePath) {
		//check file exists and is a file
		File f = new File(filePath);
		if(f.exists()){
			if(!f.isFile()){
				throw new RuntimeException(f.getAbsolutePath()+" is not a file!");
			}
		}else{//if not exists make parent dirs, the file is created by RandomAccessFile
			File pFile = f.getParentFile();
			if(pFile != null && !pFile.exists()){
				if(!pFile.mkdirs()){
					throw new RuntimeException(pFile.getAbsolutePath()+",make dirs error!");
				}
			}
		}
		//make RandomAccessFile
		RandomAccessFile result = null;
		try {
			result = new RandomAccessFile(f, "rw");
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	protected MappedByteBuffer getMappedByteBuffer(String filePath,int mapSize) {
		RandomAccessFile raf = getRandomAccessFile(filePath);
		try {
			// A READ_WRITE mapping grows a shorter file to mapSize. The mapping stays usable after
			// the file is closed in finally.
			MappedByteBuffer buffer = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, mapSize);
			// Big-endian matches RandomAccessFile.writeInt, which writes the initial header.
			buffer.order(ByteOrder.BIG_ENDIAN);
			return buffer;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			try {//there after the map method,close the file at once.
				raf.close();
			} catch (IOException e) {
			}
		}
	}
	
	protected MappedByteBuffer getReadOnlyMappedByteBuffer(String filePath,int mapSize) {
		RandomAccessFile raf = getRandomAccessFile(filePath);
		try {
			MappedByteBuffer buffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, mapSize);
			buffer.order(ByteOrder.BIG_ENDIAN);
			return buffer;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			try {//there after the map method,close the file at once.
				raf.close();
			} catch (IOException e) {
			}
		}
	}

}
