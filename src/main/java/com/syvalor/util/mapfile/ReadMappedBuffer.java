package com.syvalor.util.mapfile;

import java.nio.MappedByteBuffer;

public class ReadMappedBuffer extends MappedBuffer {
	
	private final MappedBufferInfo mappedInfo;
	private MappedByteBuffer mappedBuffer;
	
	/**
	 * Resumes at the saved readPos. The limit is the end of published data, so a read never passes
	 * what the writer has finished.
	 */
	ReadMappedBuffer(final MappedBufferInfo mappedInfo) {
		this.mappedInfo = mappedInfo;
		mappedBuffer = getMappedByteBuffer(this.mappedInfo.filePath,this.mappedInfo.fileMaxSize);
		MappedBufferInfo.MappedBufferPosition bufferPos = this.mappedInfo.getBufferPos(mappedBuffer);
		//set read position 
		mappedBuffer.position(bufferPos.readPos);
		//set limit max postion 
		if(bufferPos.mode == MappedBufferInfo.MODE_REGULAR){
			mappedBuffer.limit(bufferPos.writePos);
		}else{//Rewind mode : data has been rewinded, remain data 
			// dataMaxPos is 0 only after the reader's wrap cleared it and no regular-mode write
			// has set it since.
			if(bufferPos.dataMaxPos > 0){//first position is normal
				mappedBuffer.limit(bufferPos.dataMaxPos);
			}else{//first position, write quickly ,read slowly
				mappedBuffer.limit(bufferPos.writePos);
			}
		}
	}
	
	private byte[] readByteArrImpl(){
		int chunkSize = mappedBuffer.getInt();//get int size
        // Example: a 5-byte payload is stored as 11 bytes: a 4-byte length, the payload, then CR
        // LF.
        int arrSize = chunkSize - 4 - 2; //chunk size includes the int size and the 2 end chars.
		byte[] byteArr = new byte[arrSize];
		mappedBuffer.get(byteArr);
		byte first = mappedBuffer.get();
		byte second = mappedBuffer.get();
		if(!(first == 13 && second == 10)){
			throw new RuntimeException("data protocal error!");
		}
		return byteArr;
	}
	
	public byte[] getBlock() {
		return getBlock(mappedInfo.timeout);
	}
	
	private byte[] waitAndGetAgain(final long waitTime){
		if(waitTime>0){
			long startTime = System.currentTimeMillis();
			synchronized(mappedInfo.waitObj){
				try {
					// Any header update wakes this. The retry gets what is left of the budget and
					// returns null once it runs out.
					mappedInfo.waitObj.wait(waitTime);
				} catch (InterruptedException e) {
					return null;
				}
			}
			long elapsed = System.currentTimeMillis() - startTime;
			return getBlock(waitTime - elapsed);
		}else{
			return null;
		}
	}
	
	private byte[] getBlock(long waitTime) {
		if(mappedBuffer.hasRemaining()){
			byte[] block = readByteArrImpl();
			mappedInfo.setReadPos(mappedBuffer,mappedBuffer.position(),false);
			return block;
		}else{//problably wait new data.
			MappedBufferInfo.MappedBufferPosition bufferPos = mappedInfo.getBufferPos(mappedBuffer);
			// Everything up to dataMaxPos is drained before the reader wraps.
			if(mappedBuffer.limit() < bufferPos.dataMaxPos){//first check dataMaxPosition behind limit or not
				mappedBuffer.limit(bufferPos.dataMaxPos);//reset limit
				return getBlock(waitTime);
			}
			if(bufferPos.mode == MappedBufferInfo.MODE_REGULAR){
				if(mappedBuffer.limit() < bufferPos.writePos){//check writePos behind limit or not
					mappedBuffer.limit(bufferPos.writePos);
					return getBlock(waitTime);
				}
				return waitAndGetAgain(waitTime);
			}else{
				// The writer has wrapped. Restart at the first record and switch to regular mode,
				// which clears dataMaxPos.
				if(bufferPos.writePos > MappedBufferInfo.META_LEN){//rewinded,have data to read
					mappedBuffer.position(MappedBufferInfo.META_LEN);
					mappedBuffer.limit(bufferPos.writePos);
					mappedInfo.setReadPos(mappedBuffer,MappedBufferInfo.META_LEN,true);
					return getBlock(waitTime);
				}else{
					return waitAndGetAgain(waitTime);
				}
			}
		}
	}

	public MappedBufferInfo getMappedInfo() {
		return mappedInfo;
	}
	
	
	
	
}
