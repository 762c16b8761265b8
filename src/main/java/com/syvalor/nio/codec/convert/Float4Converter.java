/*
 * Encodes and decodes a 4-byte IEEE 754 float in either byte order, through two shared instances
 * that differ only in bigEndian. parse assembles 32 bits and turns them into a Float with
 * Float.intBitsToFloat. toBytes does the reverse with Float.floatToIntBits. Both move the buffer
 * position by the 4 bytes that getDataLen reports.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.util.CommonUtil;

import java.nio.ByteBuffer;

/**
 * 单精度浮点型，占4个字节
 * 
 *
 */
public class Float4Converter implements Converter {
	public static final String KEY_BE = "FLOAT4_BE";
	public static final String KEY_LE = "FLOAT4_LE";

	private boolean bigEndian = true;

	private Float4Converter(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	public static final Float4Converter INSTANCE_BIGEND = new Float4Converter(
			true);
	public static final Float4Converter INSTANCE_LITTLEEND = new Float4Converter(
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
		int val;
		// ByteBuffer.getInt follows the buffer's configured order, which is big-endian unless
		// changed. The else branch builds the little-endian value by hand, whatever the buffer's
		// order.
		if (bigEndian) {
			val = byteBuffer.getInt();
		} else {
			byte b0 = byteBuffer.get();
			byte b1 = byteBuffer.get();
			byte b2 = byteBuffer.get();
			byte b3 = byteBuffer.get();
			// Masking each byte with 0xff stops a negative byte from sign-extending over the
			// higher bits. b0 is the least significant byte.
			val = (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8
					| (b0 & 0xff) << 0;
		}
		return Float.intBitsToFloat(val);
	}

	@Override
	public CodecObject.CodecResult toBytes(ByteBuffer byteBuffer, CodecObject codecObject) {
		Float floatObj = (Float) codecObject.getCodecBlock();
		int i = Float.floatToIntBits(floatObj);

		if (bigEndian) {
			byteBuffer.putInt(i);
		} else {
			// The least significant byte is written first. Each cast to byte keeps only the low 8
			// bits of the shifted value.
			byteBuffer.put((byte) (i));
			byteBuffer.put((byte) (i >> 8));
			byteBuffer.put((byte) (i >> 16));
			byteBuffer.put((byte) (i >> 24));
		}

		return CodecObject.CodecResult.OK;
	}
	
	/**
	 * Prints the little-endian bytes of a sample float's bits, both as numbers and as hex. It then
	 * rebuilds a float from four hard-coded bytes using the same shift-and-mask as parse.
	 */
	public static void main(String[] args) {
		int i =Float.floatToIntBits(19.3F);
		System.out.println((byte) (i));
		System.out.println((byte) (i >> 8));
		System.out.println((byte) (i >> 16));
		System.out.println((byte) (i >> 24));

		System.out.println(CommonUtil.encodeHex((byte) (i)));
		System.out.println(CommonUtil.encodeHex((byte) (i >> 8)));
		System.out.println(CommonUtil.encodeHex((byte) (i >> 16)));
		System.out.println(CommonUtil.encodeHex((byte) (i >> 24)));
		
		byte b0 =0x66;//102
		byte b1 =0x66;//102
		byte b2 =(byte)0x9a;//154
		byte b3 =0x41;//65
		int val = (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8
				| (b0 & 0xff) << 0;
		System.out.println(Float.intBitsToFloat(val));

	}
	@Override
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		// Returns a random value from 0 up to, but not including, Float.MAX_VALUE.
		return new Float(Math.random()*Float.MAX_VALUE);
	}

	@Override
	public String getDBFieldType() {
		return "DECIMAL(15,5)";
	}

	@Override
	public String checkRule() {
		return null;
	}

}
