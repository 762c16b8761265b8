/*
 * Contract for a field codec: byte length from a buffer or a value, decode and encode against a
 * ByteBuffer, plus test data, a column type and a configuration check.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;

import java.nio.ByteBuffer;

public interface Converter{
	int getDataLen(ByteBuffer byteBuffer, CodecObject context);
	
	int getDataLen(Object data);
	
	Object parse(ByteBuffer byteBuffer, CodecObject context);
	
	CodecObject.CodecResult toBytes(ByteBuffer byteBuffer, CodecObject context);
	
	boolean supportedEncodePart(CodecObject context);
	
	boolean supportedDecodePart(CodecObject context);
	
	Object buildTestData(CodecObject codecObject,Object advisedObj);
	
	String getDBFieldType();
	
	String checkRule();
}
