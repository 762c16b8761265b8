/*
 * Manages one data file, named by its index under the root directory, into which file bodies are
 * appended one after another. insertFile asks FileSetMeta to reserve header-plus-body bytes and
 * gets back the start offset. It then writes a FileInSetMeta header there, followed by the
 * stream's bytes. getFile later seeks past that header using the startPos stored in FileMeta and
 * loads the body into memory. Each insert or read opens its own RandomAccessFile and closes it in
 * a finally block, so no handle outlives a call.
 */
package com.syvalor.fs;

import com.syvalor.util.stream.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 文件集<br/>
 * 文件系统实际的存储单元数据文件
 * 
 */
public class FileSet {
	/**
	 * Pairs a RandomAccessFile with its channel; closing the RandomAccessFile also closes the
	 * channel, and close sets raf to null so finalize does not close it a second time.
	 */
	public class FSChannel{
		protected RandomAccessFile raf;
		protected FileChannel fileChannel;
		public FSChannel(RandomAccessFile raf) {
			super();
			this.raf = raf;
			this.fileChannel = raf.getChannel();
		}
		public void close(){
			try {
				this.raf.close();
				this.raf = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void finalize(){
			if(this.raf != null)
				close();
		}
	}
	/**
	 * 文件系统配置
	 */
	protected FileSystemConfig fsConfig;
	/**
	 * 索引号
	 */
	protected int index;
	/**
	 * 文件存储单元文件全路径
	 */
	protected String fileSetPath;
	/**
	 * The path is rootDir + "/" + index; with root "." and index 3 that is "./3". A missing file
	 * is created empty, and a directory at that path makes the constructor throw.
	 */
	public FileSet(FileSystemConfig fsConfig, int index){
		this.fsConfig = fsConfig;
		this.index = index;
		fileSetPath = new StringBuilder().append(this.fsConfig.getRootDir()).append("/").append(index).toString();
		File file = new File(fileSetPath);
		if(!file.exists()){
			try {
				FileOutputStream fos = new FileOutputStream(file);
				fos.close();
			} catch (IOException e) {}
		}
		if(!file.isFile()){
			throw new RuntimeException(new StringBuilder().
					append("File[").
					append(fileSetPath).
					append("] is not a file!").toString());
		}
	}
	public FSChannel instanceChannel(){
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(fileSetPath, "rw");
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		return new FSChannel(raf);
	}
	/**
	 * Reserves header plus body in this set. With the 33-byte header (16 + 17) and dataLen 100, it
	 * reserves 133 bytes: if the set's counter was 0, startPos becomes 0 and the counter becomes
	 * 133.
	 */
	protected FileInSetMeta getNext(int fileType, 
					int dataLen, FileSetMeta fsm) {
		FileInSetMeta fm = new FileInSetMeta(fileType, dataLen);
		int currPos = fsm.moveToNextUsePos(index, fm.getAllLen());
		fm.setStartPos(currPos);
		return fm;
	}
	
	/**
	 * 将流转到文件系统中
	 * @param fm
	 * @param fsm
	 * @param is
	 * @return
	 */
	public FileInSetMeta insertFile(FileMeta fm, FileSetMeta fsm, InputStream is){
		FileInSetMeta fism = getNext(fm.getFileType(), 
				fm.getDataLen(), fsm);
		FSChannel fsChnl = instanceChannel();
		try{
			FileChannel fc = fsChnl.fileChannel;
			// The header goes at the reserved offset. The write loop repeats because a single
			// channel write may write only part of the buffer.
			fc.position(fism.getStartPos());
			//write the meta
			int metaSize = FileInSetMeta.getMetaLen();
			ByteBuffer bb = ByteBuffer.allocate(metaSize);
			fism.writeTo(bb);
			// flip switches the buffer from filling to draining so the write sends the header
			// bytes just put in.
			bb.flip();
			while(bb.hasRemaining()){
				fc.write(bb);
			}
			// The body length comes from fm.getDataLen(), not from the stream's end. This method
			// never closes the caller's stream.
			StreamUtil.inputStreamMoveChannel(is, fc, fm.getDataLen());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			fsChnl.close();
		}
		// The returned header carries startPos, which the caller needs to store in FileMeta so
		// getFile can find the body again.
		return fism;
	}
	/**
	 * 读文件
	 * 将文件数据通过内存流返回
	 * @param fsm
	 * @return
	 */
	public InputStream getFile(FileMeta fsm){
		//先将元数据构造出来
		FileInSetMeta fm = new FileInSetMeta(fsm.getFileType(), 
				fsm.getDataLen());
		// This header is built only to compute the body offset, startPos + 33. Nothing is read
		// back from disk, so the length comes entirely from FileMeta.
		fm.setStartPos(fsm.getStartPos());
		//先将文件数据读入到内存中
		FSChannel fsChnl = instanceChannel();
		try{
			FileChannel fc = fsChnl.fileChannel;
			fc.position(fm.getDataPos());
			//read the data
			byte[] bytes = new byte[fm.getDataLen()];
			ByteBuffer bb = ByteBuffer.wrap(bytes);
			// Reads until the whole body is in the buffer or the file ends.
			while(bb.hasRemaining()){
				if(fc.read(bb) == -1)
					break;
			}
			// Bytes still missing mean the data file is shorter than startPos + header + dataLen.
			if(bb.hasRemaining()){
				throw new RuntimeException("fileset format error!");
			}
			return new ByteArrayInputStream(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			fsChnl.close();
		}
	}
	/**
	 * 取得当前的fileset的索引值
	 * @return
	 */
	public int getIndex() {
		return index;
	}
}
