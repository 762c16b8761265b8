/*
 * Body that keeps raw bytes and their decoded text in step. Setting either one recomputes the
 * other using charset, or the platform default charset when charset is null.
 */
package com.syvalor.nio.codec.convert;

import java.io.UnsupportedEncodingException;

/**
 * 字符串的包体
 * 
 *
 */
public class NetStringBody extends NetBody {

	private String content;
	private String charset;

	@Override
	public void setRawData(byte[] rawData) {
		super.setRawData(rawData);
		// charset must be set before the bytes arrive for it to affect decoding.
		if (charset != null) {
			try {
				content = new String(rawData, charset);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			content = new String(rawData);
		}
	}

	public String getContent() {
		return content;
	}

	protected void setContent(String content) {
		this.content = content;
		if (charset != null) {
			try {
				rawData = content.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			rawData = content.getBytes();
		}
	}

	protected String getCharset() {
		return charset;
	}

	protected void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public String toString() {
		// Returns null until either setter has run.
		return content;
	}

}
