/*
 * Raw byte field of a fixed length set by the constructor or by configuration; both length queries
 * return it whatever the input, and a length of 0 or less fails checkRule.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;

import java.nio.ByteBuffer;

public class FixedBinConverter extends VarBinConverter {
	public static final String KEY="FIXED_BIN";
	protected int length;

	
	public FixedBinConverter() {

	}
	
	public FixedBinConverter(int len) {
		this.length=len;
	}

	public int getDataLen(ByteBuffer byteBuffer, CodecObject context) {
		return length;
	}

	public int getDataLen(Object data) {
		return length;
	}

	@Override
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		byte[] bytes = new byte[this.length];
		for (int i = 0; i < this.length; i++) {
			bytes[i] = (byte) (int) (Math.random() * 127);
		}
		return bytes;
	}

	@Override
	public String getDBFieldType() {
		// The column width is twice the byte count, for example 16 for an 8-byte field.
		return "VARCHAR("+(length*2)+")";
	}

	@Override
	public String checkRule() {
		if(length<=0) {
			return "FixedBinConverter.length must be >0";
		}
		return null;
	}
}
