/*
 * Encodes and decodes a signed 2-byte short in big- or little-endian order through two shared
 * instances. parse returns a Short, and toBytes expects the codec block to be a Short.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;

import java.nio.ByteBuffer;

/**
 * 短整型数字，占2个字节，有符号，取值范围:-32768~ +32767
 * 
 *
 */
public class Int2Converter implements Converter {
	public static final String KEY_BE = "INT2_BE";
	public static final String KEY_LE = "INT2_LE";

	private boolean bigEndian = true;

	private Int2Converter(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	public static final Int2Converter INSTANCE_BIGEND = new Int2Converter(true);
	public static final Int2Converter INSTANCE_LITTLEEND = new Int2Converter(
			false);

	@Override
	public int getDataLen(ByteBuffer byteBuffer, CodecObject codecObject) {
		return 2;
	}

	@Override
	public int getDataLen(Object codecBlock) {
		return 2;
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
			// getShort uses the buffer's configured order, which is big-endian by default.
			return byteBuffer.getShort();
		} else {
			byte b0 = byteBuffer.get();
			byte b1 = byteBuffer.get();
			// b1 is not masked, so its sign carries into the high bits, and the cast keeps 16
			// bits. Bytes 0xFF,0xFF give -1, and bytes 0x34,0x12 give 0x1234.
			return (short) (b1 << 8 | (b0 & 0xff));
		}
	}

	@Override
	public CodecObject.CodecResult toBytes(ByteBuffer byteBuffer, CodecObject codecObject) {
		Short shortObj = (Short) codecObject.getCodecBlock();
		short i = shortObj.shortValue();
		if (bigEndian) {
			byteBuffer.putShort(i);
		} else {
			byteBuffer.put((byte) (i));
			byteBuffer.put((byte) (i >> 8));
		}

		return CodecObject.CodecResult.OK;
	}

	@Override
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		// With no advised value this returns a random short in 0..32766. Otherwise the advised
		// object's string form is parsed, so a value outside the short range throws
		// NumberFormatException.
		if (advisedObj == null) {
			return new Short((short) (Math.random() * Short.MAX_VALUE));
		} else {
			return Short.valueOf(String.valueOf(advisedObj));
		}

	}

	@Override
	public String getDBFieldType() {
		return "DECIMAL(5,0)";
	}

	@Override
	public String checkRule() {

		return null;
	}

}
