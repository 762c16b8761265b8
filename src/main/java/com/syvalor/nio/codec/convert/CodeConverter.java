/*
 * Maps a fixed set of raw byte codes to business strings and back, like an enumeration on the
 * wire. Every code has the same raw length, which becomes the field length. parse reads that many
 * bytes and returns the string of the first matching entry; toBytes writes the raw bytes of the
 * first entry whose string equals the context block. Unknown values throw in both directions.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.util.CommonUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CodeConverter implements Converter {

	public static final String KEY = "CODE";

	public static class CodeInfo {
		private String bizContent;
		private byte[] rawData;

		public CodeInfo(String bizContent, byte[] rawData) {
			this.bizContent = bizContent;
			this.rawData = rawData;
		}

		public boolean matches(byte[] byteArr) {
			return Arrays.equals(byteArr, rawData);
		}
	}

	private CodeInfo[] codeInfoArr;
	private int dataLen = -1;

	/**
	 * At least two entries are required, and every length is checked against the first entry, so
	 * mismatched sizes fail at construction instead of during decoding.
	 */
	public CodeConverter(CodeInfo[] codeInfoArr) {
		if (codeInfoArr.length <= 1) {
			throw new IllegalArgumentException("codeInfoArr length must be >1");
		}
		this.codeInfoArr = codeInfoArr;
		this.dataLen = codeInfoArr[0].rawData.length;
		for (int i = 1; i < codeInfoArr.length; i++) {
			if (this.dataLen != codeInfoArr[i].rawData.length) {
				throw new RuntimeException("all code raw data length must be equal!");
			}
		}
	}

	public int getDataLen(ByteBuffer byteBuffer, CodecObject context) {
		return dataLen;
	}

	public int getDataLen(Object data) {
		return dataLen;
	}

	@Override
	public Object parse(ByteBuffer byteBuffer, CodecObject context) {
		byte[] bs = new byte[this.dataLen];
		byteBuffer.get(bs);
		for (CodeInfo codeInfo : codeInfoArr) {
			if (codeInfo.matches(bs)) {
				return codeInfo.bizContent;
			}
		}
		throw new RuntimeException("unsupported sign(hex) [" + CommonUtil.encodeHex(bs) + "]");
	}

	@Override
	public CodecObject.CodecResult toBytes(ByteBuffer byteBuffer, CodecObject context) {
		String bizStr = (String) context.getCodecBlock();
		for (CodeInfo codeInfo : codeInfoArr) {
			if (codeInfo.bizContent.equals(bizStr)) {
				byteBuffer.put(codeInfo.rawData);
				return CodecObject.CodecResult.OK;
			}
		}
		throw new RuntimeException("unsupported code [" + bizStr + "]");
	}

	@Override
	public boolean supportedDecodePart(CodecObject context) {
		return false;
	}

	@Override
	public boolean supportedEncodePart(CodecObject context) {
		return false;
	}

	/**
	 * Picks a random entry: Math.random() is below 1, so idx stays within 0..codeCnt-1.
	 */
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		int codeCnt = this.codeInfoArr.length;
		int idx = (int) (Math.random() * codeCnt);
		return codeInfoArr[idx].bizContent;
	}

	/**
	 * The column width is the longest business string, never below 2.
	 */
	public String getDBFieldType() {
		int len = 2;
		for (CodeInfo ci : codeInfoArr) {
			if (len < ci.bizContent.length()) {
				len = ci.bizContent.length();
			}
		}
		return "VARCHAR(" + len + ")";
	}

	public String checkRule() {
		return null;
	}
}
