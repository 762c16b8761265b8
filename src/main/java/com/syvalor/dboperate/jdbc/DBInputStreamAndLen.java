package com.syvalor.dboperate.jdbc;

import java.io.InputStream;

/**
 * 带长度的输入流,用于设置blob参数
 */
public class DBInputStreamAndLen {
	private InputStream inputStream;
	private int length;

	public DBInputStreamAndLen(InputStream inputStream, int length) {
		this.inputStream = inputStream;
		this.length = length;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public int getLength() {
		return length;
	}
}
