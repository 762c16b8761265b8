/*
 * Fixed-length text field codec. getDataLen always returns the configured byte count, whatever the
 * buffer or block holds. The inherited VarBinConverter flow then hands exactly that many bytes to
 * fromRawData, which decodes them into a String, and toRawData encodes a String back into bytes.
 * Both use the configured charset, which defaults to ISO8859_1.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.util.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * 固定长度字符串
 * 
 *
 */
public class FixedTextConverter extends VarBinConverter {
	public static final String KEY = "FIXED_TEXT";

	/**
	 * Byte count of the field. The no-arg constructor leaves it at 0, which checkRule reports as
	 * invalid.
	 */
	private int length;
	private String charset = "ISO8859_1";

	public FixedTextConverter() {

	}

	public FixedTextConverter(int len) {
		length = len;
	}

	@Override
	public int getDataLen(ByteBuffer byteBuffer, CodecObject codecObject) {
		return length;
	}

	@Override
	public int getDataLen(Object codecBlock) {
		return length;
	}

	@Override
	protected Object fromRawData(byte[] data) {
		try {
			return new String(data, charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected byte[] toRawData(Object value) {
		String textStr = (String) value;
		try {
			return textStr.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// Each byte falls in 0..126 because Math.random() is always below 1.
			bytes[i] = (byte) (Math.random() * 127);
		}

		return fromRawData(bytes);
	}

	@Override
	public String getDBFieldType() {
		// The column size is twice the byte length, so a length of 10 gives VARCHAR(20).
		return "VARCHAR(" + (length * 2) + ")";
	}

	@Override
	public String checkRule() {
		if (length <= 0) {
			return "FixedTextConverter.length must be >0";
		}

		return null;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

}
