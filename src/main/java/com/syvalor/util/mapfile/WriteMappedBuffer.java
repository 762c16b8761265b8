/*
 * Appends framed blocks to the mapped file and publishes each new write position in the header. A
 * block is a 4-byte total length, then the payload, then a CR LF pair. When the end of the mapping
 * is reached, it wraps back to just past the header if the reader has freed enough room. Otherwise
 * it waits on the shared monitor and retries until the time budget runs out.
 */
package com.syvalor.util.mapfile;

import java.nio.MappedByteBuffer;

public class WriteMappedBuffer extends MappedBuffer {
	
	private final MappedBufferInfo mappedInfo;
	private MappedByteBuffer mappedBuffer;
	
	WriteMappedBuffer(final MappedBufferInfo mappedInfo) {
		this.mappedInfo = mappedInfo;
		//getmappedbuffer
		mappedBuffer = getMappedByteBuffer(this.mappedInfo.filePath,this.mappedInfo.fileMaxSize);
		MappedBufferInfo.MappedBufferPosition bufferPos = this.mappedInfo.getBufferPos(mappedBuffer);
		//set write position 
		mappedBuffer.position(bufferPos.writePos);
		//set limit max postion 
		if(bufferPos.mode != MappedBufferInfo.MODE_REGULAR){
			// In rewind mode, writes must stop at the reader's position so unread data stays
			// intact.
			mappedBuffer.limit(bufferPos.readPos);//rewind and write data later 
		}
	}
	
	private void putByteArrWrap(byte[] byteArr,int reqSize){
		mappedBuffer.putInt(reqSize);
		mappedBuffer.put(byteArr);
		byte[] endSign = {'\r','\n'};
		mappedBuffer.put(endSign);
	}
	
	private boolean waitAndPutAgain(byte[] byteArr,final long waitTime){
		if(waitTime>0){
			long startTime = System.currentTimeMillis();
			synchronized(mappedInfo.waitObj){
				try {
					mappedInfo.waitObj.wait(waitTime);
				} catch (InterruptedException e) {
					return false;
				}
			}
			long elapsed = System.currentTimeMillis() - startTime;
			// Retries with the time left; once that drops to zero or below, the call returns
			// false.
			return putBlock(byteArr,waitTime - elapsed);
		}else{
			return false;
		}
	}
	
	private boolean putBlock(byte[] byteArr, long waitTime) {
		// Total frame size: a 5-byte payload needs 4 + 5 + 2 = 11 bytes.
		int reqSize = 4 + byteArr.length + 2;
		if(mappedBuffer.remaining() >= reqSize){
			putByteArrWrap(byteArr,reqSize);
			mappedInfo.setWritePos(mappedBuffer, mappedBuffer.position(),false);
			return true;
		}else{
			MappedBufferInfo.MappedBufferPosition bufferPos = mappedInfo.getBufferPos(mappedBuffer);
			if(bufferPos.mode == MappedBufferInfo.MODE_REGULAR){
				// The limit can still sit at an old read position from before the reader returned
				// to regular mode; lifting it to the full size exposes the tail space.
				if(mappedBuffer.limit() != mappedInfo.fileMaxSize){
					mappedBuffer.limit(mappedInfo.fileMaxSize);
					return putBlock(byteArr,waitTime);
				}
				//limit == fileMaxSize then check remain data size, try rewind.
				int left = bufferPos.readPos - MappedBufferInfo.META_LEN;
				if(left >= reqSize){ //rewind file
					mappedBuffer.position(MappedBufferInfo.META_LEN);
					mappedBuffer.limit(bufferPos.readPos);
					// Wrapping leaves data-max at the old end of the data, so the reader knows
					// where the older blocks stop.
					mappedInfo.setWritePos(mappedBuffer,mappedBuffer.position(),true);
					return putBlock(byteArr,waitTime);
				}else{//wait read some data away
					return waitAndPutAgain(byteArr,waitTime);
				}
			}else{//wait read some data away
				// The reader has moved on since the limit was set, so the freed bytes up to its
				// new position can be used.
				if(mappedBuffer.limit() < bufferPos.readPos){
					mappedBuffer.limit(bufferPos.readPos);
					return putBlock(byteArr,waitTime);
				}
				return waitAndPutAgain(byteArr,waitTime);
			}
		}
	}

	public boolean putBlock(byte[] byteArr) {
		return putBlock(byteArr, mappedInfo.timeout);
	}

	public MappedBufferInfo getMappedInfo() {
		return mappedInfo;
	}
	
	
	
}
