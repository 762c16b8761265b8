/*
 * Decodes whatever bytes remain in the buffer as one raw byte array, with no length prefix or
 * terminator; a single shared instance serves every lookup.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;

import java.nio.ByteBuffer;

public class AnyConverter extends VarBinConverter{

	public static final String KEY="ANY";
	
	protected AnyConverter(){
		
	}
	
	public static final AnyConverter INSTANCE=new AnyConverter();
	
	/**
	 * A given buffer decides the length; with only a context, the length is that of its byte[]
	 * block; -1 when both are null.
	 */
	public int getDataLen(ByteBuffer byteBuffer, CodecObject context) {
		if(byteBuffer!=null) {
			return byteBuffer.remaining();
		}else if (context != null) {
			byte[] bytes = (byte[]) context.getCodecBlock();
			return bytes.length;
		}
		return -1;	
	}

	public int getDataLen(Object data) {
		byte[] bytes = (byte[]) data;
		return bytes.length;
	}

	public Object parse(ByteBuffer byteBuffer, CodecObject context) {
		int dataLen = getDataLen(byteBuffer,context);
		byte[] bs = new byte[dataLen];
		byteBuffer.get(bs);
		return bs;
	}

	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		return new byte[] {'a','b','c','d',13,10};//abcd\r\n
	}

	public String getDBFieldType() {
		return "VARCHAR(1024)";
	}

	@Override
	public String checkRule() {
		return null;
	}

}
