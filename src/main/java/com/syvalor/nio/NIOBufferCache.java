/*
 * Keeps a list of buffer kinds, each holding a name, a size and a queue of free heap ByteBuffers,
 * and the index that putBufferInfo returns is the kind callers pass later. getNIOBuffer polls that
 * kind's queue and allocates a new big-endian buffer only when the queue is empty, counting each
 * allocation. backNIOBuffer clears a buffer and offers it back to the queue as idle. No limit is
 * placed on how many buffers one kind allocates.
 */
package com.syvalor.nio;

import com.syvalor.util.log.AbstractLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

//缓冲池管理器
public class NIOBufferCache {
	//缓冲对象
	public static class NIOBuffer {
		ByteBuffer bb;
		/**
		 * Set true by backNIOBuffer when the buffer is queued as free, and false by getNIOBuffer
		 * when it is handed out again.
		 */
		boolean idel=false;//是否空闲

		NIOBuffer(ByteBuffer bb) {
			this.bb = bb;
		}

		public ByteBuffer getByteBuffer() {
			return bb;
		}

		public boolean equals(Object obj) {
			if (obj instanceof NIOBuffer) {
				// Two wrappers are equal only when they hold the very same ByteBuffer instance;
				// equal contents are not enough.
				if (bb == ((NIOBuffer) obj).bb)
					return true;
				else
					return false;
			} else
				return false;
		}
		public boolean isIdel(){
			return this.idel;
		}
	}
	
	//缓冲区信息
	static class BufferInfo {
		int bufferSize;
		/**
		 * Counts every buffer allocated for this kind, while bufferList.size() counts the free
		 * ones, so 5 allocated with 2 queued means 3 are out.
		 */
		AtomicInteger allBufferCnt;
		ConcurrentLinkedQueue<NIOBuffer> bufferList;
		String name;
		static final Object BUFFER_VALUE = new Object();

		BufferInfo(int bufferSize,String name) {
			this.bufferSize = bufferSize;
			this.name=name;
			this.allBufferCnt = new AtomicInteger();
			this.bufferList=new ConcurrentLinkedQueue<NIOBuffer>();

		}
		
		public void toString(StringBuffer sbf){
			sbf.append("NIOBufferCache:")
			   .append(name)
			   .append(";bufferSize:").append(bufferSize)
			   .append(";allBufferCnt:").append(allBufferCnt)
			   .append(";freeBufferCnt:").append(bufferList.size());
		}
	}

	protected List<BufferInfo> bufferInfoList = new ArrayList<BufferInfo>(); //缓冲区信息设置
	
	
	protected AbstractLogger logger;

	
	public NIOBufferCache(AbstractLogger logger) {
		this.logger = logger;
	}

	
	//新建一个缓冲区
	private NIOBuffer newNIOBuffer(BufferInfo bufferInfo) {
		if (logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
			logger.debug(new StringBuilder("new a ").append(bufferInfo.name).toString());
		// Allocates on the heap, not directly, with the capacity fixed by the kind's bufferSize.
		ByteBuffer bb = ByteBuffer.allocate(bufferInfo.bufferSize);
		bb.order(ByteOrder.BIG_ENDIAN);
		NIOBuffer nioBb = new NIOBuffer(bb);
		bufferInfo.allBufferCnt.getAndIncrement(); //自增1
		return nioBb;
	}

	//压入缓冲区信息
	public int putBufferInfo(String bufferName,int bufferSize) {
		BufferInfo bi = new BufferInfo(bufferSize,bufferName);
		bufferInfoList.add(bi);
		// The new kind's position is its key, so the third kind registered gets 2.
		return bufferInfoList.size() - 1;
	}

	//修改
	public void putBufferInfo(int index,String bufferName, int bufferSize) {
		int currSize = bufferInfoList.size();

		// With 3 kinds, index 3 appends, index 4 throws, and index 1 replaces that entry; a
		// negative index makes ArrayList.set throw.
		if (currSize == index) {
			putBufferInfo(bufferName, bufferSize);
		}
		else if (index >= currSize) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + currSize);
		} else {
			BufferInfo bi = new BufferInfo(bufferSize,bufferName);
			// The replacement starts with an empty queue and a zero count, so buffers handed out
			// earlier are later offered into this new entry.
			bufferInfoList.set(index, bi);
		}
	}
	
	public int indexOf(String bufferName){
		for(int i=0;i<bufferInfoList.size();i++){
			// A linear scan in which the first matching name wins when names repeat, and -1 means
			// the name is not registered.
			if(bufferInfoList.get(i).name.equals(bufferName)){
				return i;
			}
		}
		return -1;
	}

	//获得缓冲区对象
	public NIOBuffer getNIOBuffer(int bufferKind) {
		// bufferKind must be an index from putBufferInfo, otherwise ArrayList.get throws
		// IndexOutOfBoundsException.
		BufferInfo bufferInfo = bufferInfoList.get(bufferKind);
		if (logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
			logger.debug(new StringBuilder("get ").append(bufferInfo.name).append(" from bufferCache").toString());
		// poll removes atomically, so two threads never receive the same free buffer.
		NIOBuffer bb= bufferInfo.bufferList.poll();
		if (bb != null){
			bb.idel=false;
			return bb;
		}
		
		else {
			return newNIOBuffer(bufferInfo);
		}
	}
	//回收缓冲对象
	public void backNIOBuffer(NIOBuffer nioBb, int bufferKind) {
		// clear only resets position to 0 and limit to capacity; the old bytes stay in the array
		// for the next user.
		nioBb.bb.clear();
		BufferInfo bufferInfo = bufferInfoList.get(bufferKind);
		if (logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
			logger.debug(new StringBuilder("back ").append(bufferInfo.name).append(" to bufferCache").toString());
		nioBb.idel=true;
		bufferInfo.bufferList.offer(nioBb);
	}
	
	public void toString(StringBuffer sbf){
		
		for(int i=0;i<bufferInfoList.size();i++){
			// Entries are separated by CRLF, with none after the last one.
			if(i>0)	sbf.append("\r\n");
			BufferInfo info = bufferInfoList.get(i);
			info.toString(sbf);
		}
		
	}
	
	public String toString(){
		StringBuffer sbf=new StringBuffer(512);
		toString(sbf);		
		return sbf.toString();
	}

}
