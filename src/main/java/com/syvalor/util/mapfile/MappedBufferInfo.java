/*
 * Keeps the shared state of a queue stored in one file: the first 16 bytes hold four big-endian
 * ints (mode, read position, write position and data-max position), and the reader and writer each
 * read and update them through their own mapping of the same file. The constructor seeds a new or
 * short file with regular mode and all three positions at 16, so data starts right after the
 * header. setReadPos and setWritePos change the header in place, write the mode last, then wake
 * every thread waiting on waitObj. Each header access restores the buffer's own position, so the
 * caller's read or write cursor is left where it was.
 */
package com.syvalor.util.mapfile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

public class MappedBufferInfo extends MappedBuffer {
	
	/**
	 * Four header ints of 4 bytes each; the first data byte sits at this offset.
	 */
	public static final int META_LEN = 16;
	public static final int MODE_REGULAR = 1;
	/**
	 * The writer has wrapped: older data runs from readPos up to dataMaxPos, and newer data from
	 * 16 up to writePos.
	 */
	public static final int MODE_REWIND = 2;	
	
	String filePath;
	
	public static class MappedBufferPosition {
		int readPos;
		int dataMaxPos;
		int writePos;
		int  mode;
		public MappedBufferPosition(int readPos, int writePos, int dataMaxPos, int mode) {
			this.readPos = readPos;
			this.writePos = writePos;
			this.dataMaxPos = dataMaxPos;
			this.mode = mode;
		}
		public int getReadPos() {
			return readPos;
		}
		public void setReadPos(int readPos) {
			this.readPos = readPos;
		}
		public int getDataMaxPos() {
			return dataMaxPos;
		}
		public void setDataMaxPos(int dataMaxPos) {
			this.dataMaxPos = dataMaxPos;
		}
		public int getWritePos() {
			return writePos;
		}
		public void setWritePos(int writePos) {
			this.writePos = writePos;
		}
	}
	
	/**
	 * Mapped size in bytes, read when a reader or writer is constructed, so a change only affects
	 * ones built afterwards.
	 */
	int fileMaxSize = 1024;
	/**
	 * Monitor that readers and writers wait on for up to the remaining timeout.
	 */
	final Object waitObj = new Object();
	/**
	 * Default wait budget in milliseconds for one getBlock or putBlock call.
	 */
	long timeout = 1000;
	
	public MappedBufferInfo(String filePath) {
		this.filePath = filePath;
		initMetaInfo();
	}
	
	ReadMappedBuffer getReadMappedBuffer() {
		return new ReadMappedBuffer(this);
	}
	
	WriteMappedBuffer getWriteMappedBuffer() {
		return new WriteMappedBuffer(this);
	}
	
	private void initMetaInfo() {
		RandomAccessFile raf = getRandomAccessFile(filePath);
		try {
			// An existing file keeps its header, so a reopened queue resumes from the stored
			// positions.
			if(raf.length() < MappedBufferInfo.META_LEN){//the first position int is mode
				raf.writeInt(MappedBufferInfo.MODE_REGULAR);//then readPosition,writePosition,dataMaxPosition
				raf.writeInt(MappedBufferInfo.META_LEN);
				raf.writeInt(MappedBufferInfo.META_LEN);
				raf.writeInt(MappedBufferInfo.META_LEN);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			try {
				raf.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * The header is read in file order (mode, read, write, data-max), which differs from the
	 * constructor's argument order.
	 */
	public MappedBufferPosition getBufferPos(MappedByteBuffer mapBuffer) {
		int savedPos = mapBuffer.position();//save
		try{
			mapBuffer.position(0);
			int mode = mapBuffer.getInt();
			int readPos = mapBuffer.getInt();
			int writePos = mapBuffer.getInt();
			int dataMaxPos = mapBuffer.getInt();
			return new MappedBufferPosition(readPos, writePos, dataMaxPos, mode);
		}finally{
			mapBuffer.position(savedPos);
		}
	}
	
	/**
	 * if reach the dataMaxPos, and totally read over,then set readPosition to MODE_REGULAR. 
	 */
	public void setReadPos(MappedByteBuffer mappedBuffer, int position,boolean toRegular) {
		int savedPos = mappedBuffer.position();//save
		try{
			// Offset 4 is the read position, offset 12 is data-max and offset 0 is the mode.
			mappedBuffer.putInt(4, position);
			if(toRegular){
				mappedBuffer.putInt(12,0); //reset datamaxposition to 0.
				//save mode,modify mode must be Last operation.
				mappedBuffer.putInt(0,MappedBufferInfo.MODE_REGULAR);
			}
			synchronized(waitObj){
				waitObj.notifyAll();//to call waiting
			}
		}finally{
			mappedBuffer.position(savedPos);
		}
	}
	
	/**
	 *  one write thread writefile and another thread readfile.
	 */
	public void setWritePos(MappedByteBuffer mappedBuffer, int position,boolean toRewind) {
		int savedPos = mappedBuffer.position();//save
		try{
			mappedBuffer.position(0);
			// Reading mode and then skipping readPos leaves the cursor at offset 8, so the next
			// relative putInt lands on writePos and the one after it on data-max.
			int preMode = mappedBuffer.getInt();
			mappedBuffer.getInt();//skip readPos
			
			mappedBuffer.putInt(position);
			//in regular mode without rewind, dataMaxPosition follows writePosition.
			if(!toRewind && preMode == MappedBufferInfo.MODE_REGULAR){
				mappedBuffer.putInt(position);//set dataMaxPos
			}
			//dataMaxPosition must be written before the mode.
			if(toRewind){
				//rewind,must be last operation.
				mappedBuffer.putInt(0,MappedBufferInfo.MODE_REWIND); //set mode
			}
			
			synchronized(waitObj){
				waitObj.notifyAll();   //to call waiting
			}
			
		}finally{
			mappedBuffer.position(savedPos);
		}
	}

	public int getFileMaxSize() {
		return fileMaxSize;
	}

	public void setFileMaxSize(int fileMaxSize) {
		this.fileMaxSize = fileMaxSize;
	}

	public String getFilePath() {
		return filePath;
	}
	
}
