/*
 * Reads and writes named bit fields of a byte array using the layout held by a
 * TestBitFixedBinConverter. Each access looks the name up in the converter's bitItemMap: a range
 * item is handled as an int through CodecUtil with the converter's byte order, and a single-bit
 * item as a boolean. The map is read on every call, so a later change to the converter's
 * definition affects objects already built.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecUtil;
import com.syvalor.nio.codec.convert.TestBitFixedBinConverter.BitItem;
import com.syvalor.nio.codec.convert.TestBitFixedBinConverter.RangeBitItem;
import com.syvalor.util.CommonUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * 测试位对象
 *
 */
public class TestBitObject
{
	private byte[] rawData;
	private TestBitFixedBinConverter converter;
	
	public TestBitObject(byte[] rawData,TestBitFixedBinConverter converter)
	{
		// The array is kept as given, not copied, so getRawData returns that same array.
		this.rawData=rawData;
		this.converter=converter;		
	}	
	
	public Object getValue(String name)
	{
		BitItem item=converter.bitItemMap.get(name);
		if(item==null)
			throw new RuntimeException("not found property["+name+"]");
		if(item instanceof RangeBitItem)
		{
			RangeBitItem rbi=(RangeBitItem)item;
			return CodecUtil.getIntFromBytes(rawData, rbi.startIdx, rbi.bitLen, converter.bigEndian);
		}
		return CodecUtil.testBytesBit(rawData, item.startIdx);
	}
	public void setValue(String name,Object value)
	{
		BitItem item=converter.bitItemMap.get(name);
		if(item==null)
			throw new RuntimeException("not found property["+name+"]");
		if(item instanceof RangeBitItem)
		{
			RangeBitItem rbi=(RangeBitItem)item;
			// Range fields need an Integer value and single bits a Boolean; any other type fails
			// the cast with a ClassCastException.
			Integer iNum=(Integer)value;
			CodecUtil.setIntToBytes(rawData, rbi.startIdx, rbi.bitLen, converter.bigEndian, iNum);
		}else
		{
			Boolean b=(Boolean)value;
			CodecUtil.setBytesBit(rawData, item.startIdx, b);
		}
	}

	@Override
	public String toString()
	{
		// Lists every field as name:value; in definition order, then the raw bytes as hex.
		StringBuilder sb=new StringBuilder();
		Iterator<Map.Entry<String,BitItem>> itemItr=converter.bitItemMap.entrySet().iterator();		
		String name;
		Object value;
		Map.Entry<String,BitItem> item;
		while(itemItr.hasNext())
		{
			item=itemItr.next();
			name=item.getKey();
			value=getValue(name);
			sb.append(name).append(':').append(value).append(';');
		}
		sb.append("byteArray:");
		sb.append(CommonUtil.encodeHex(rawData));
		return sb.toString();
	}

	public byte[] getRawData()
	{
		return rawData;
	}
	public void setRawData(byte[] rawData)
	{
		this.rawData=rawData;
	}
	
	public static void main(String[] args)
	{
		// Builds a converter from a definition string through ConverterManager, wraps a sample
		// 4-byte value with it and prints every field.
		String hexStr="806003DF";
		byte[] bytes=CommonUtil.hexStrToByteArr(hexStr);
		String json="{type='TEST_BIT_FIXED_BIN',length=4,testBitDef='V:6_2,P:5,X:4,CC:0_4,M:15,PT:8_7,SEQNUM:16_16'}";
		TestBitFixedBinConverter cnvt=(TestBitFixedBinConverter)ConverterManager.getInstance().getConverter(json);
		TestBitObject bitObj=new TestBitObject(bytes,cnvt);
		System.out.println(bitObj);
	}
}
