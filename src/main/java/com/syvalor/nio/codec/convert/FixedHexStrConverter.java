/*
 * Presents a fixed-length byte field as a hex string: decoding encodes the read bytes with
 * CommonUtil.encodeHex, and encoding turns the string back with hexStrToByteArr. The length counts
 * bytes, not hex characters, so the string and the column width are twice it.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.util.CommonUtil;

import java.nio.ByteBuffer;

/**
 * Fixed length Hex string converter
 *
 */
public class FixedHexStrConverter extends VarBinConverter{
	public static final String KEY="FIXED_HEX";
	
	private int length;
	
	public FixedHexStrConverter() {

	}
	
	public FixedHexStrConverter(int len) {
		this.length=len;
	}
	
	public int getDataLen(ByteBuffer byteBuffer, CodecObject context) {
		return length;
	}

	public int getDataLen(Object data) {
		return length;
	}

	@Override
	protected Object fromRawData(byte[] bytes) {
		return CommonUtil.encodeHex(bytes);
	}

	@Override
	protected byte[] toRawData(Object obj) {
		String hexStr=(String) obj;
		return CommonUtil.hexStrToByteArr(hexStr);
	}

	/**
	 * Test data is length random bytes in 0..126, returned as hex so it has the same form parse
	 * produces.
	 */
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		byte[] bytes = new byte[this.length];
		for (int i = 0; i < this.length; i++) {
			bytes[i] = (byte) (int) (Math.random() * 127);
		}
		return CommonUtil.encodeHex(bytes);
	}

	public String getDBFieldType() {
		return "VARCHAR("+(length*2)+")";
	}

	@Override
	public String checkRule() {
		if(length<=0) {
			return "FixedHexStrConverter.length must be >0";
		}
		return null;
	}

}
