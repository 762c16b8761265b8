/*
 * Maps one byte to a Short holding its unsigned value, 0 to 255, and back, through a single shared
 * instance; every value takes exactly one byte.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.CodecObject.CodecResult;

import java.nio.ByteBuffer;

public class UnsignedInt1Converter implements Converter
{
	public static final String KEY="UINT1";
	private UnsignedInt1Converter()
	{
	}
		
	public static final UnsignedInt1Converter INSTANCE=new UnsignedInt1Converter();

	@Override
	public int getDataLen(ByteBuffer byteBuffer,CodecObject context)
	{
		return 1;
	}
	@Override
	public int getDataLen(Object data)
	{
		return 1;
	}

	@Override
	public Object parse(ByteBuffer byteBuffer,CodecObject context)
	{
		byte b=byteBuffer.get();
		// Masking with 0xFF turns a byte of -1 into 255 instead of -1.
		return (short)(b&0xFF);
	}
	@Override
	public CodecResult toBytes(ByteBuffer byteBuffer,CodecObject context)
	{	
		// The context's codec block must be a Short; the byte cast keeps the low 8 bits, so 255
		// writes 0xFF and 256 writes 0x00.
		short s=(Short)context.getCodecBlock();
		byteBuffer.put((byte)s);		
		return CodecResult.OK;
	}

	@Override
	public boolean supportedDecodePart(CodecObject context)
	{
		return false;
	}
	@Override
	public boolean supportedEncodePart(CodecObject context)
	{
		return false;
	}

	@Override
	public Object buildTestData(CodecObject codecObject,Object advisedObj)
	{
		if(advisedObj==null)
		{			
			short zs=(short)(256*Math.random());
			return new Short(zs);
		}else
		{
			// An advised value is parsed from its string form, so it must be a whole number within
			// the short range, or a NumberFormatException is thrown.
			return Short.valueOf(String.valueOf(advisedObj));
		}
	}
	@Override
	public String getDBFieldType()
	{
		return "DECIMAL(3,0)";
	}
	@Override
	public String checkRule()
	{
		return null;
	}
}
