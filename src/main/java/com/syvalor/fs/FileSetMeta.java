/*
 * Keeps, for each file set, the next free offset as a 4-byte big-endian int at slot fileSetIndex *
 * 4 of a meta file. That file is named by the configured prefix plus this object's index, with no
 * separator. The constructor opens the file and takes an exclusive lock on all of it, held until
 * close. getCurrPos only reads a counter. moveToNextUsePos reads a counter, advances it and
 * returns the old value. Both methods are synchronized because they move the shared channel
 * position.
 */
package com.syvalor.fs;

import com.syvalor.util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 文件集元数据
 * 
 */
public class FileSetMeta {
	protected RandomAccessFile raf;
	protected FileChannel fileChannel;
	protected FileSystemConfig fsConfig;
	protected int index = 0;
	public FileSetMeta(FileSystemConfig fsConfig, int index){
		this.fsConfig = fsConfig;
		this.index = index;
		String path = new StringBuilder().
				append(this.fsConfig.getFileSetMeta()).
				append(index).toString();
		File file = new File(path);
		if(!file.exists()){
			CommonUtil.chkExistsAndCreateFile(file);
		}
		if(file.isFile()){
			try {
				raf = new RandomAccessFile(file, "rw");
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
			fileChannel = raf.getChannel();
			try {
				// If locking throws a RuntimeException, the file is closed before rethrowing. An
				// IOException is wrapped without closing.
				fileChannel.lock();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (RuntimeException e) {
				close();
				throw e;
			}
		}else{
			throw new RuntimeException(new StringBuilder().
					append("File[").
					append(path).
					append("] is not a file!").toString());
		}
	}
	/***
	 * 关闭通道
	 */
	public void close(){
		try {
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取保存的数据单元下一个可用的位置,不做修改
	 * @param fileSetIndex
	 * @return
	 */
	public synchronized int getCurrPos(int fileSetIndex){
		// Set 2 uses bytes 8 to 11. A slot wholly past the end of the file (4 bytes left unread)
		// counts as 0; a slot with only 1 to 3 bytes present is a format error.
		int pos = fileSetIndex * 4;
		try {
			int retValue = 0;
			fileChannel.position(pos);
			ByteBuffer bb = ByteBuffer.allocateDirect(4);
			while(bb.hasRemaining()){
				if(fileChannel.read(bb) != -1 )
					continue;
				break;
			}
			int rest = bb.remaining();
			if(rest != 0 && rest != 4)
				throw new RuntimeException("filesetmeta format error!");
			if(rest == 0){
				bb.flip();
				retValue = bb.getInt();
			}
			return retValue;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * 获取保存的数据单元下一个可用的位置并在该值加上{@code currSize}大小
	 * @param fileSetIndex
	 * @param currSize	数据实际消耗的大小(即FileInSetMeta的getAllLen)
	 * @return
	 */
	synchronized int moveToNextUsePos(int fileSetIndex, int currSize){
		int pos = fileSetIndex * 4;
		try {
			int retValue = 0;
			fileChannel.position(pos);
			ByteBuffer bb = ByteBuffer.allocateDirect(4);
			while(bb.hasRemaining()){
				if(fileChannel.read(bb) != -1 )
					continue;
				break;
			}
			int rest = bb.remaining();
			if(rest != 0 && rest != 4)
				throw new RuntimeException("filesetmeta format error!");
			if(rest == 0){
				bb.flip();
				retValue = bb.getInt();
			}
			// Example: stored 133 and currSize 50 writes back 183 and returns 133. The write goes
			// to the same slot and extends the file if the slot was past its end.
			int nextUsePos = retValue + currSize;
			//return to the position
			fileChannel.position(pos);
			bb.clear();
			bb.putInt(nextUsePos);
			bb.flip();
			while(bb.hasRemaining())
				fileChannel.write(bb);
			return retValue;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
}
