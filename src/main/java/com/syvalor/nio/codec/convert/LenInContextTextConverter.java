package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.CodecUtil;

import java.io.UnsupportedEncodingException;

/**
 * 通过上下文中的长度控制变长字符串长度的转换器(LenInContextVarBinConverter的文本形式)
 */
public class LenInContextTextConverter extends LenInContextVarBinConverter
{
	public final static String KEY = "LENINCONTEXT_TEXT";

	private String charset;

	@Override
	protected Object fromRawData(byte[] bytes)
	{
		return toText(bytes, this.charset);
	}

	@Override
	protected byte[] toRawData(Object obj)
	{
		return CodecUtil.toBytes((String) obj, this.charset);
	}

	@Override
	public Object buildTestData(CodecObject codecObject, Object advisedObj)
	{
		return toText((byte[]) super.buildTestData(codecObject, advisedObj), this.charset);
	}

	@Override
	public String getDBFieldType()
	{
		return "VARCHAR(1024)";
	}

	static String toText(byte[] bytes, String charset)
	{
		if (charset == null || charset.length() == 0)
			return new String(bytes);
		try
		{
			return new String(bytes, charset);
		} catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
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
