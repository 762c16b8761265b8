/*
 * Handles a variable-length byte field ended by a terminator, CR LF unless configured otherwise,
 * searched for within maxLength bytes. On decode the length runs up to and including the token,
 * and fromRawData strips the token unless includeEndToken is set. On encode toRawData appends the
 * token unless includeEndToken says the value already carries it, and getDataLen(Object) counts
 * the same way.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.CodecUtil;
import com.syvalor.util.CommonUtil;

import java.nio.ByteBuffer;

public class EndTokenConverter extends VarBinConverter {
	public static final String KEY = "END_TOKEN";
	protected int maxLength = 1024;
	protected byte[] endToken = { '\r', '\n' };
	protected boolean includeEndToken = false;

	public EndTokenConverter() {

	}

	public EndTokenConverter(int maxLen, byte[] endToken) {
		this.maxLength = maxLen;
		this.endToken = endToken;
	}

	public EndTokenConverter(int maxLen, byte[] endToken, boolean includeEndToken) {
		this.maxLength = maxLen;
		this.endToken = endToken;
		this.includeEndToken = includeEndToken;
	}

	/**
	 * Lets configuration give the terminator as a hex string.
	 */
	public void setEndTokenHex(String endTokenHex) {
		this.endToken = CommonUtil.hexStrToByteArr(endTokenHex);
	}

	@Override
	protected Object fromRawData(byte[] bytes) {
		if (includeEndToken) {
			return bytes;
		}
		// Example: raw abcd\r\n, six bytes, with the 2-byte token yields the four bytes abcd.
		int len = bytes.length - endToken.length;
		byte[] newBs = new byte[len];
		System.arraycopy(bytes, 0, newBs, 0, len);
		return newBs;
	}

	@Override
	protected byte[] toRawData(Object obj) {
		byte[] bs = (byte[]) obj;
		if (includeEndToken) {
			return bs;
		}
		int len = bs.length + endToken.length;
		byte[] newBs = new byte[len];
		System.arraycopy(bs, 0, newBs, 0, bs.length);
		System.arraycopy(endToken, 0, newBs, bs.length, endToken.length);
		return newBs;
	}

	/**
	 * findEndToken is given the buffer, token and maxLength; -1 and -2 both count as not found and
	 * throw. A found index is absolute, so subtracting the position gives the offset, and adding
	 * the token length takes in the terminator: with position 10 and the token at 13, the length
	 * is 3+2 = 5.
	 */
	public int getDataLen(ByteBuffer byteBuffer, CodecObject context) {
		if (byteBuffer != null) {
			int idx = CodecUtil.findEndToken(byteBuffer, endToken, maxLength, null);
			if (idx != -1 && idx != -2) {
				// 0123456789,3=>3-0
				idx -= byteBuffer.position();
				return idx + endToken.length;
			} else {
				throw new RuntimeException("not found endtoken!return:[" + idx + "]");
			}
		} else if (context != null) {
			return getDataLen(context.getCodecBlock());
		}
		return -1;

	}

	public int getDataLen(Object data) {
		byte[] bytes = (byte[]) data;
		if (includeEndToken) {
			return bytes.length;
		}
		return bytes.length + endToken.length;
	}

	public boolean supportedDecodePart(CodecObject context) {
		return false;
	}

	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		if (includeEndToken) {
			// abcd\r\n
			int len = 4 + endToken.length;
			byte[] bytes = new byte[len];
			for (int i = 0; i < 4; i++) {
				bytes[i] = (byte) ('a' + i);
			}
			for (int i = 0; i < endToken.length; i++) {
				bytes[4 + i] = endToken[i];
			}
			return bytes;
		} else {
			// abcd
			int len = 4;
			byte[] bytes = new byte[len];
			for (int i = 0; i < 4; i++) {
				bytes[i] = (byte) ('a' + i);
			}
			return bytes;
		}
	}

	public String getDBFieldType() {
		return "VARCHAR(1024)";
	}

	@Override
	public String checkRule() {
		return null;
	}

}
