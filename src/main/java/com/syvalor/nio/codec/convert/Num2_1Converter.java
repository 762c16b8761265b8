/*
 * Converts two bytes to and from a BigDecimal whose integer part is one unsigned byte and whose
 * fraction digits are the decimal text of the other byte. The two shared instances differ only in
 * byte order: big-endian puts the integer byte first, and little-endian puts it second. Both
 * length methods always return 2, and partial coding is never offered.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.CodecObject.CodecResult;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

public class Num2_1Converter implements Converter
{
	public static final String KEY_BE="NUM_2_1_BE";
	public static final String KEY_LE="NUM_2_1_LE";
	
	private boolean bigEndian=true;
	private Num2_1Converter(boolean bigEndian)
	{
		this.bigEndian=bigEndian;
	}
		
	public static final Num2_1Converter INSTANCE_BIGEND=new Num2_1Converter(true);
	public static final Num2_1Converter INSTANCE_LITTLEEND=new Num2_1Converter(false);

	@Override
	public int getDataLen(ByteBuffer byteBuffer,CodecObject context)
	{
		return 2;
	}
	@Override
	public int getDataLen(Object data)
	{
		return 2;
	}

	@Override
	public Object parse(ByteBuffer byteBuffer,CodecObject context)
	{
		short zs;
		short xs;
		if(bigEndian)
		{
			zs=(short)(byteBuffer.get()&0xFF);
			xs=(short)(byteBuffer.get()&0xFF);
		}else
		{
			xs=(short)(byteBuffer.get()&0xFF);
			zs=(short)(byteBuffer.get()&0xFF);
		}
		// Example: the bytes 0x0C then 0x05 in big-endian give "12.5", while 0x0C then 0x32 give
		// "12.50", because the fraction byte is printed as a decimal number.
		String num=zs+"."+xs;
		return new BigDecimal(num);
	}
	@Override
	public CodecResult toBytes(ByteBuffer byteBuffer,CodecObject context)
	{		
		BigDecimal bd=(BigDecimal)context.getCodecBlock();
		short zs=bd.shortValue();
		short xs=0;
		String num=bd.toString();
		int idx=num.indexOf('.');
		if(idx!=-1)
		{
			// The fraction byte is the text after the point, so 12.5 writes 5 and 12.50 writes 50;
			// the byte casts below keep only the low 8 bits of each part.
			xs=Short.parseShort(num.substring(idx+1));
		}
		if(bigEndian)
		{
			byteBuffer.put((byte)zs);
			byteBuffer.put((byte)xs);
		}else
		{
			byteBuffer.put((byte)xs);
			byteBuffer.put((byte)zs);
		}
		return null;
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
		short zs=(short)(256*Math.random());
		short xs=(short)(256*Math.random());
		return new BigDecimal(zs+"."+xs);
	}
	@Override
	public String getDBFieldType()
	{
		return "NUMBER(6,3)";
	}
	@Override
	public String checkRule()
	{
		return null;
	}
}
