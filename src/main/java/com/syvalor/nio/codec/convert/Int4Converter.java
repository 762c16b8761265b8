/*
 * Encodes and decodes a signed 4-byte int in big- or little-endian order. Because the constructor
 * is private, the two shared instances are the only ones. parse returns an Integer, and toBytes
 * casts the codec block to Integer, so any other block type fails with ClassCastException.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;

import java.nio.ByteBuffer;

/**
 * 整型数字，占4个字节，有符号，取值范围:-2147483648~ +2147483647
 * 
 *
 */
public class Int4Converter implements Converter {
	public static final String KEY_BE = "INT4_BE";
	public static final String KEY_LE = "INT4_LE";

	private boolean bigEndian = true;

	private Int4Converter(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	public static final Int4Converter INSTANCE_BIGEND = new Int4Converter(true);
	public static final Int4Converter INSTANCE_LITTLEEND = new Int4Converter(
			false);

	@Override
	public int getDataLen(ByteBuffer byteBuffer, CodecObject codecObject) {

		return 4;
	}

	@Override
	public int getDataLen(Object codecBlock) {
		return 4;
	}

	@Override
	public boolean supportedDecodePart(CodecObject codecObject) {
		return false;
	}
	
	@Override
	public boolean supportedEncodePart(CodecObject codecObject) {
		return false;
	}
	
	
	@Override
	public Object parse(ByteBuffer byteBuffer, CodecObject codecObject) {
		if (bigEndian) {
			// getInt uses the buffer's configured order, which is big-endian by default.
			return byteBuffer.getInt();
		} else {
			byte b0 = byteBuffer.get();
			byte b1 = byteBuffer.get();
			byte b2 = byteBuffer.get();
			byte b3 = byteBuffer.get();
			// Each byte is masked with 0xff so a negative byte cannot sign-extend into the upper
			// bits. Bytes 0x78,0x56,0x34,0x12 give 0x12345678.
			return (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8
					| (b0 & 0xff) << 0;
		}
	}

	@Override
	public CodecObject.CodecResult toBytes(ByteBuffer byteBuffer, CodecObject codecObject) {
		Integer integerObj = (Integer) codecObject.getCodecBlock();
		int i = integerObj.intValue();
		if (bigEndian) {
			byteBuffer.putInt(i);
		} else {
			// Writes the lowest byte first, the exact inverse of the little-endian branch of
			// parse.
			byteBuffer.put((byte) (i));
			byteBuffer.put((byte) (i >> 8));
			byteBuffer.put((byte) (i >> 16));
			byteBuffer.put((byte) (i >> 24));
		}

		return CodecObject.CodecResult.OK;
	}

	@Override
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		// Without an advised value this returns a random non-negative int below Integer.MAX_VALUE.
		// An advised value is parsed from its string form instead.
		if (advisedObj == null) {
			return new Integer((int) (Math.random() * Integer.MAX_VALUE));
		} else {
			return Integer.valueOf(String.valueOf(advisedObj));
		}

	}

	@Override
	public String getDBFieldType() {
		return "DECIMAL(10,0)";
	}

	@Override
	public String checkRule() {

		return null;
	}

}
