/*
 * Holds the state of one type loop: the repeat count, the index of the next item, and the values
 * decoded or to be encoded.
 */
package com.syvalor.nio.codec.convert;

import java.util.ArrayList;
import java.util.List;

public class TypeLoopObj
{
	int itemCount;
	int codecIdx;
	List<Object> itemList;
	
	public TypeLoopObj(int itemCount)
	{
		this.itemCount=itemCount;
		itemList=new ArrayList<Object>();		
	}
	public Object getObject(int index)
	{
		return itemList.get(index);
	}
	public void add(Object obj)
	{
		// Values beyond itemCount are dropped without error.
		if(itemList.size()<itemCount)
		{
			itemList.add(obj);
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
