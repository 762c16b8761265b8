/*
 * Converts between four raw bytes and a dotted-quad IPv4 string. parse prints each byte as an
 * unsigned decimal. toBytes splits the string on dots and writes each part as one byte.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;

import java.nio.ByteBuffer;

/**
 * ipv4转换器,IPV4地址占4个字节
 * 
 *
 */
public class Ipv4Converter implements Converter {

	public static final String KEY = "IPV4";

	private Ipv4Converter() {

	}

	public static final Ipv4Converter INSTANCE = new Ipv4Converter();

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
		byte[] bytes = new byte[4];
		byteBuffer.get(bytes);
		// Masking with 0xff turns a stored byte such as 0xC8 (-56) back into 200.
		String ip4 = (bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "."
				+ (bytes[2] & 0xff) + "." + (bytes[3] & 0xff);
		return ip4;
	}

	@Override
	public CodecObject.CodecResult toBytes(ByteBuffer byteBuffer, CodecObject codecObject) {
		String ip4 = (String) codecObject.getCodecBlock();
		String[] ip4Arr = ip4.split("\\.");
		// Only exactly four dot-separated parts are accepted, and any other count throws. A
		// non-numeric part makes Integer.valueOf throw NumberFormatException.
		if (ip4Arr.length == 4) {
			// byteValue keeps the low 8 bits, so 200 is written as 0xC8 and a part above 255 wraps
			// around.
			byteBuffer.put(Integer.valueOf(ip4Arr[0]).byteValue());
			byteBuffer.put(Integer.valueOf(ip4Arr[1]).byteValue());
			byteBuffer.put(Integer.valueOf(ip4Arr[2]).byteValue());
			byteBuffer.put(Integer.valueOf(ip4Arr[3]).byteValue());
		} else {
			throw new RuntimeException("ip[" + ip4 + "] formate is error!");
		}
		return CodecObject.CodecResult.OK;
	}

	@Override
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {

		return "192.168.1.100";
	}

	@Override
	public String getDBFieldType() {
		return "VARCHAR(16)";
	}

	@Override
	public String checkRule() {

		return null;
	}

}
