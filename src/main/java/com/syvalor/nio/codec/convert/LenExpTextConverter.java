package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecUtil;

/**
 * 表达式实现长度的字符串转换器(LenExpVarBinConverter的文本形式)
 */
public class LenExpTextConverter extends LenExpVarBinConverter
{
	public final static String KEY = "LENEXP_TEXT";

	private String charset;

	@Override
	protected Object fromRawData(byte[] bytes)
	{
		return LenInContextTextConverter.toText(bytes, this.charset);
	}

	@Override
	protected byte[] toRawData(Object obj)
	{
		return CodecUtil.toBytes((String) obj, this.charset);
	}

	public String getCharset()
	{
		return this.charset;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}
}
