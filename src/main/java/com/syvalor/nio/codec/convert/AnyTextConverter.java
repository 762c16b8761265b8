/*
 * Same as the raw any-bytes conversion, except parse turns all remaining bytes into a String using
 * the platform's default charset.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;

import java.nio.ByteBuffer;

public class AnyTextConverter extends AnyConverter{
	public static final String KEY="ANY_TEXT";

	private AnyTextConverter(){
	
	}
	
	public static final AnyTextConverter INSTANCE=new AnyTextConverter();
	
	public Object parse(ByteBuffer byteBuffer, CodecObject context) {
		byte[] bs = (byte[]) super.parse(byteBuffer, context);
		return new String(bs);
	}
}
