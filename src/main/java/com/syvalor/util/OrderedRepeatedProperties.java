/*
 * Properties that also record every put, in call order, in two parallel lists, including repeated
 * keys. The inherited table keeps only the last value per key. keys() and entrySet() walk the
 * lists, so a key put twice is listed twice. keySet gives the distinct keys in first-put order,
 * while get still reads the table.
 */
package com.syvalor.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 支持有序的
 */
public class OrderedRepeatedProperties extends Properties
{
	private static final long serialVersionUID = 1L;
	/**
	 * keyList and valueList stay index-aligned: entry i is keyList[i] with valueList[i].
	 */
	private ArrayList<Object> keyList=new ArrayList<Object>();
	private ArrayList<Object> valueList=new ArrayList<Object>();
	public Enumeration<Object> keys()
	{
		return Collections.enumeration(this.keyList);
	}

	@Override
	public Object put(Object key, Object value)
	{
		// For example, put("a","1") then put("a","2") makes entrySet yield a=1 and a=2, while
		// get("a") returns "2".
		this.keyList.add(key);
		this.valueList.add(value);
		return super.put(key, value);
	}

	@Override
	public Object remove(Object key)
	{
		// Walks backward so that ArrayList.remove(i) only shifts entries already checked. Every
		// occurrence of the key is removed.
		for(int i=this.keyList.size()-1;i>=0;i--)
		{
			if(key.equals(this.keyList.get(i)))
			{
				this.keyList.remove(i);
				this.valueList.remove(i);
			}
		}
		return super.remove(key);
	}

	@Override
	public void clear()
	{
		this.keyList.clear();
		this.valueList.clear();
		super.clear();
	}
	private class Entry implements Map.Entry<Object, Object>
	{
		int index;
		public Entry(int index)
		{
			this.index=index;
		}
		public Object getKey()
		{
			// Reads the lists at call time instead of copying key and value when the entry is
			// made.
			return keyList.get(index);
		}
		public Object getValue()
		{
			return valueList.get(index);
		}
		public Object setValue(Object value)
		{
			throw new UnsupportedOperationException();
		}
	}
	private class EntrySet extends AbstractSet<Map.Entry<Object, Object>>
	{
		public Iterator<Map.Entry<Object, Object>> iterator()
		{
			return new Iterator<Map.Entry<Object, Object>>()
			{
				int index=0;
				public boolean hasNext()
				{
					if(index<keyList.size()) return true;
					else return false;
				}

				public Entry next()
				{
					return new Entry(index++);
				}

				public void remove()
				{
					throw new UnsupportedOperationException();
				}
			};
		}

		@Override
		public boolean contains(Object o)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean remove(Object o)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int size()
		{
			// Counts every put, so repeated keys are counted more than once.
			return keyList.size();
		}

		@Override
		public void clear()
		{
			throw new UnsupportedOperationException();
		}
	}
	public Set<Map.Entry<Object, Object>> entrySet()
	{
		return new EntrySet();
	}
	
	@Override
	public Set<Object> keySet()
	{
		// A new copy: repeated keys appear once in first-put order, and changes to the set do not
		// reach the properties.
		return new LinkedHashSet<Object>(this.keyList);
	}

}
