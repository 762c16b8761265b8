/*
 * Holds the state of one structure loop: the repeat count, the index of the item in progress, and
 * the per-item codec objects, each a newInstance copy.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;

import java.util.ArrayList;
import java.util.List;

public class StructLoopObj
{
	int itemCount;
	int codecIdx;
	List<CodecObject> itemList;
	
	public StructLoopObj(int itemCount,CodecObject codecObj)
	{
		this.itemCount=itemCount;
		itemList=new ArrayList<CodecObject>();
		// Only the first item is created here; with a count of 0 or less the list stays empty.
		if(itemCount>0)
		{
			itemList.add(codecObj.newInstance());
		}
	}
	/**
	 * 获取当前正在解析的循环体
	 */
	public CodecObject getCurrCodecObject()
	{
		return itemList.get(this.codecIdx);
	}
	public CodecObject getCodecObject(int index)
	{
		return itemList.get(index);
	}
	public void newItem()
	{
		// Copies item 0 until the list reaches itemCount, after which calls do nothing; it needs
		// at least one item.
		if(itemList.size()<itemCount)
		{
			itemList.add(itemList.get(0).newInstance());
		}
	}
	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		if(itemCount>0)
		{
			for(int idx=0;idx<itemList.size();idx++)
			{
				sb.append("ITEM_").append(idx).append(":\r\n");
				sb.append(itemList.get(idx)).append("\r\n");
			}
		}else
		{
			sb.append("LoopObject is null");
		}
		return sb.toString(); 
	}
}
