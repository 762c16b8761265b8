/*
 * Builds one MappedBufferInfo and a single reader and writer over the same file, so putBlock
 * appends a byte block and getBlock takes the oldest one, each waiting up to the shared timeout.
 */
package com.syvalor.util.mapfile;

public class ObjInMapFileQueue {
	
	MappedBufferInfo mappedInfo;
	ReadMappedBuffer readMappedBuffer;
	WriteMappedBuffer writeMappedBuffer;
	
	public ObjInMapFileQueue(String filePath) {
		mappedInfo = new MappedBufferInfo(filePath);
		readMappedBuffer = new ReadMappedBuffer(mappedInfo);
		writeMappedBuffer = new WriteMappedBuffer(mappedInfo);
	}

	public boolean putBlock(byte[] byteArr){
		return writeMappedBuffer.putBlock(byteArr);
	}
	
	public byte[] getBlock(){
		return readMappedBuffer.getBlock();
	}

	public MappedBufferInfo getMappedInfo() {
		return mappedInfo;
	}

	public ReadMappedBuffer getReadMappedBuffer() {
		return readMappedBuffer;
	}

	public WriteMappedBuffer getWriteMappedBuffer() {
		return writeMappedBuffer;
	}
	
	
	
	

	
}
