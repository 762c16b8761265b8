/*
 * A fixed-length binary converter whose bytes are exposed as named bit fields. fromRawData wraps
 * the bytes in a TestBitObject, which looks fields up in this converter's bitItemMap, and
 * toRawData takes the bytes back out. The layout comes from the text given to setTestBitDef, and
 * TestBitObject reads bigEndian for multi-bit fields.
 */
package com.syvalor.nio.codec.convert;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 测试位编码
 */
public class TestBitFixedBinConverter extends FixedBinConverter
{
	public final static String KEY="TEST_BIT_FIXED_BIN";
	static class BitItem
	{
		String name;
		int startIdx;//从0开始
		public BitItem(String name,int startIdx)
		{
			this.name=name;
			this.startIdx=startIdx;
		}

	}
	static class RangeBitItem extends BitItem
	{
		int bitLen;//>0
		public RangeBitItem(String name,int startIdx,int bitLen)
		{
			super(name, startIdx);
			this.bitLen=bitLen;
		}
	}
	//位结构(开始索引的key属性对应)
	//V:6_2,P:5,X:4,CC:0_4,M:15,PT:8_7,SEQNUM:16_16
	Map<String,BitItem> bitItemMap=new LinkedHashMap<String, BitItem>();
	
	boolean bigEndian=true;
	
	public TestBitFixedBinConverter()
	{		
	}
	public TestBitFixedBinConverter(int len)
	{
	  super(len);
	}	

	@Override
	protected Object fromRawData(byte[] bytes)
	{
		return new TestBitObject(bytes, this);
	}

	@Override
	protected byte[] toRawData(Object obj)
	{
		TestBitObject testObj=(TestBitObject)obj;
		return testObj.getRawData();
	}

	private String testBitDef;
	public String getTestBitDef()
	{
		return testBitDef;
	}
	/**
	 * Each comma-separated entry is NAME:start for a single bit or NAME:start_len for a range, so
	 * "M:15" gives a one-bit item at 15 and "PT:8_7" a 7-bit item from 8. An entry without ':'
	 * throws, a repeated name replaces the earlier one, and the map keeps entry order.
	 */
	private void parseTestBitDef(String testBitDef)
	{
		bitItemMap.clear();
		String[] testBitArr=testBitDef.split(",");
		String testBit;
		int idx,idx2;
		String name;
		BitItem bi;
		for(int i=0;i<testBitArr.length;i++)
		{
			testBit=testBitArr[i];
			idx=testBit.indexOf(':');
			if(idx==-1)
				throw new RuntimeException("testBit["+testBit+"] format is invalid");
			idx2=testBit.indexOf('_',idx+1);
			name=testBit.substring(0,idx);
			if(idx2==-1)
				bi=new BitItem(name,Integer.parseInt(testBit.substring(idx+1)));
			else
				bi=new RangeBitItem(name,Integer.parseInt(testBit.substring(idx+1, idx2)), Integer.parseInt(testBit.substring(idx2+1)));
			bitItemMap.put(bi.name, bi);
		}
	}
	public void setTestBitDef(String testBitDef)
	{
		// Parsing runs first, so if it throws, testBitDef keeps its old text while bitItemMap may
		// already be cleared or partly filled.
		parseTestBitDef(testBitDef);
		
		this.testBitDef = testBitDef;
	}
	public boolean isBigEndian()
	{
		return bigEndian;
	}
	public void setBigEndian(boolean bigEndian)
	{
		this.bigEndian=bigEndian;
	}	
}
