/*
 * Map with String keys that finds entries regardless of case. innerMap holds entries under the
 * spelling last written, and caseInsensitiveKeys maps each folded key to that spelling. get,
 * containsKey and remove fold the key, look up the stored spelling, then use innerMap. put keeps
 * one entry per folded key. size, keySet, values and entrySet come straight from innerMap, so keys
 * appear in their stored case.
 */
package com.syvalor.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CaseInsensitiveMap<V> implements Map<String, V>
{
	private Map<String,V> innerMap;
	/**
	 * Maps the folded key to the spelling held in innerMap; the two maps must be updated together.
	 */
	private Map<String,String> caseInsensitiveKeys;
	public CaseInsensitiveMap()
	{
		this.innerMap=new HashMap<String,V>();
		this.caseInsensitiveKeys=new LinkedHashMap<String,String>();
	}
	public CaseInsensitiveMap(int initCapSize)
	{
		this.innerMap=new HashMap<String,V>(initCapSize);
		this.caseInsensitiveKeys=new LinkedHashMap<String,String>(initCapSize);
	}
	public CaseInsensitiveMap(Map<String,V> inMap)
	{
		// Wraps the given map as is. Keys already in it are indexed in caseInsensitiveKeys.
		this.innerMap=inMap;
		this.caseInsensitiveKeys=new HashMap<String,String>();
		for(String k:inMap.keySet())
		{
			if(k!=null) this.caseInsensitiveKeys.put(convertKey(k),k);
		}
	}
	/**
	 * Every lookup and write goes through this method, so an override must fold keys the same way
	 * everywhere. A null key throws NullPointerException here, so put rejects null.
	 */
	protected String convertKey(String key)
	{
		return key.toLowerCase();
	}
	public int size()
	{
		return this.innerMap.size();
	}
	public boolean isEmpty()
	{
		return this.innerMap.isEmpty();
	}
	@SuppressWarnings("unchecked")
	public boolean containsKey(Object key)
	{
		if(key instanceof String)
		{
			String actualKey=this.caseInsensitiveKeys.get(convertKey((String)key));
			// Needs both an index hit and a live innerMap entry; keys that are not Strings always
			// give false.
			if(actualKey!=null&&this.innerMap.containsKey(actualKey)) return true;
		}
		return false;
	}
	public boolean containsValue(Object value)
	{
		return this.innerMap.containsValue(value);
	}
	@SuppressWarnings("unchecked")
	public V get(Object key)
	{
		if(key instanceof String)
		{
			// For example, after put("Host",1), get("HOST") folds to "host", finds "Host" and
			// returns 1.
			return this.innerMap.get(this.caseInsensitiveKeys.get(convertKey((String)key)));
		}
		return null;
	}
	public V put(String key,V value)
	{
		// Example: put("Host",1) then put("HOST",2) drops the "Host" entry and stores "HOST"->2.
		// The second put returns 1, the value stored under "Host".
		String oldKey=this.caseInsensitiveKeys.put(convertKey(key),key);
		if(oldKey!=null&&!oldKey.equals(key))
		{
			V oldValue=this.innerMap.remove(oldKey);
			this.innerMap.put(key,value);
			return oldValue;
		}
		return this.innerMap.put(key,value);
	}
	@SuppressWarnings("unchecked")
	public V remove(Object key)
	{
		if(key instanceof String)
		{
			// Drops the index entry and the innerMap entry in one step, and returns the removed
			// value.
			return this.innerMap.remove(this.caseInsensitiveKeys.remove(convertKey((String)key)));
		}
		return null;
	}
	public void putAll(Map<? extends String,? extends V> m)
	{
		if(m.isEmpty()) return;
		for(Map.Entry<? extends String,? extends V> entry:m.entrySet())
		{
			// Goes through put, so keys in m that differ only in case collapse to one entry, and
			// the last one iterated wins.
			this.put(entry.getKey(), entry.getValue());
		}
	}
	public void clear()
	{
		this.caseInsensitiveKeys.clear();
		this.innerMap.clear();
	}
	/**
	 * The view shows keys in their stored spelling, e.g. "HOST" rather than "host".
	 */
	public Set<String> keySet()
	{
		return this.innerMap.keySet();
	}

	public Collection<V> values()
	{
		return this.innerMap.values();
	}

	public Set<Map.Entry<String,V>> entrySet()
	{
		return this.innerMap.entrySet();
	}
}
