/*
 * A text form of EndTokenConverter: the parent handles the bytes, and this class turns them into a
 * String and back with the configured charset, or with the platform default when none is set.
 * getDataLen(Object) encodes the string first, so length is measured in bytes, not characters.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.CodecUtil;

import java.io.UnsupportedEncodingException;

public class TextEndTokenConverter extends EndTokenConverter
{
	public static final String KEY="TEXT_END_TOKEN";
	
	private String charset;
	public TextEndTokenConverter()
	{
	}
	
	public TextEndTokenConverter(int maxLen,byte[] endToken,String charset)
	{
		this.charset=charset;
		this.endToken=endToken;
		this.maxLength=maxLen;
	}
	public TextEndTokenConverter(int maxLen,String textEndToken,String charset)
	{
		this.charset=charset;
		this.endToken=CodecUtil.toBytes(textEndToken, charset);
		this.maxLength=maxLen;
	}
		
	public void setEndTokenText(String endTokenText)
	{
		// Uses the platform default charset, not the charset field, to turn the token into bytes.
		this.endToken=endTokenText.getBytes();
	}
	@Override
	protected Object fromRawData(byte[] bytes)
	{
		bytes=(byte[])super.fromRawData(bytes);		
		if(charset==null||charset.length()==0)
		{
			return new String(bytes);
		}else
		{
			try
			{
				return new String(bytes, charset);
			} catch (UnsupportedEncodingException e)
			{
				// An unknown charset name surfaces as an unchecked RuntimeException that wraps the
				// encoding error.
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected byte[] toRawData(Object obj)
	{
		String string=(String)obj;
		byte[] bytes=CodecUtil.toBytes(string, charset);
		return super.toRawData(bytes);
	}
	@Override
	public int getDataLen(Object data)
	{
		String string=(String)data;
		byte[] bs=CodecUtil.toBytes(string, charset);
		return super.getDataLen(bs);
	}
	@Override
	public Object buildTestData(CodecObject codecObject,Object advisedObj)
	{
		return "abcdefg";
	}
}
