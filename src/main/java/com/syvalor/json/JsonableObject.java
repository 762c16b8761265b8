/*
 * Defines a map-like container that writes its properties as a JSON object, plus a simple
 * HashMap-backed implementation. Every toJsonObject variant ends in the writer-and-filter method,
 * which falls back to the stored output filter when none is passed and writes each key and value
 * through JsonUtil.toJsonFromObject. Property order follows the backing map's iteration, so the
 * default HashMap gives no fixed order. put checks values with JsonUtil.canToJson before storing
 * them.
 */
package com.syvalor.json;

import com.syvalor.json.ser.BeanSerializer;
import com.syvalor.json.ser.JsonSerializer;
import com.syvalor.util.obj.ObjPropOutputFilter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public interface JsonableObject<E>
{

	public void toJsonObject(Writer jsonWriter);

	public String toJsonObject();

	public void toJsonObject(Writer jsonWriter,
			ObjPropOutputFilter<E> jsonFilter);

	public String toJsonObject(ObjPropOutputFilter<E> jsonFilter);

	public ObjPropOutputFilter<E> getOutputFilter();
	
	public boolean containsProp(String propName);

	public int size();

	public String[] getPropNames();
	
	public E get(String propName);
	
	public E remove(String propName);
	
	public E put(String propName, E propValue);
	
	public Set<Map.Entry<String,E>> entrySet();

	public static class SimpleJsonableObject<E> implements JsonableObject<E>
	{
		private Map<String, E> jsonObjMap;

		public SimpleJsonableObject()
		{			
			this.jsonObjMap = new HashMap<String, E>();
		}

		public SimpleJsonableObject(int initialCapacity)
		{			
			this.jsonObjMap = new HashMap<String, E>(initialCapacity);
		}

		/**
		 * Shares the caller's map when directRef is true, so changes made through either reference
		 * are visible to both; otherwise the entries are copied into a new HashMap.
		 */
		public SimpleJsonableObject(Map<String, E> jsonObjMap, boolean directRef)
		{
			if (directRef)
			{
				this.jsonObjMap = jsonObjMap;
			}
			else
			{
				this.jsonObjMap = new HashMap<String, E>(jsonObjMap);
			}
		}
		
		/**
		 * Takes its properties from the map produced by the default serializer's bean serializer,
		 * which must be a BeanSerializer for the cast to succeed. These values skip the canToJson
		 * check that put applies.
		 */
		public SimpleJsonableObject(Object javaBean)
		{	
			BeanSerializer bs = (BeanSerializer) JsonSerializer.getDefaultInstance().getBeanSerializer();
			this.jsonObjMap = (Map<String, E>) bs.getMap(javaBean);			
		}

		public void toJsonObject(Writer jsonWriter)
		{
			this.toJsonObject(jsonWriter, this.getOutputFilter());
		}

		public void toJsonObject(Writer jsonWriter,	ObjPropOutputFilter<E> jsonFilter)
		{
			try
			{
				jsonWriter.append("{");
				// Counts written entries so a comma precedes every entry but the first, including
				// when the filter drops earlier entries.
				int i = 0;
				if (this.jsonObjMap != null)
				{
					Iterator<Map.Entry<String, E>> entryItr = jsonObjMap
							.entrySet().iterator();
					if (jsonFilter == null)
					{
						while (entryItr.hasNext())
						{
							Map.Entry<String, E> entry = entryItr.next();							
							if (i++ > 0)
							{
								jsonWriter.append(",");
							}
							String propName = entry.getKey();							
							JsonUtil.toJsonFromObject(jsonWriter, propName);
							jsonWriter.append(":");
							JsonUtil.toJsonFromObject(jsonWriter,
									entry.getValue());
						}
					}
					else
					{						
						while (entryItr.hasNext())
						{
							Map.Entry<String, E> entry = entryItr.next();
							// The filter sees the whole map along with each entry to decide
							// inclusion. getBizPropName may rename the key written to the output,
							// while the value is written unchanged; for example, key id renamed to
							// code emits code followed by the original value.
							if (jsonFilter.filter(this.jsonObjMap, entry.getKey(), entry.getValue()))
							{
								if (i++ > 0)
								{
									jsonWriter.append(",");
								}
								String propName = entry.getKey();
								propName = jsonFilter
										.getBizPropName(
												this, propName,
												entry.getValue());
								JsonUtil.toJsonFromObject(jsonWriter, propName);
								jsonWriter.append(":");
								JsonUtil.toJsonFromObject(jsonWriter,
										entry.getValue());
							}
						}
					}
				}
				jsonWriter.append("}");
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}

		public String toJsonObject(ObjPropOutputFilter<E> jsonFilter)
		{
			// Presizes the buffer at 64 characters per property.
			StringWriter writer = new StringWriter(this.size() * 64);
			this.toJsonObject(writer, jsonFilter);
			return writer.toString();
		}

		public String toJsonObject()
		{
			return toJsonObject(this.getOutputFilter());
		}

		public boolean containsProp(String propName)
		{
			return jsonObjMap != null ? jsonObjMap.containsKey(propName)
					: false;
		}

		public E get(String propName)
		{
			return jsonObjMap != null ? jsonObjMap.get(propName) : null;
		}

		public E put(String propName, E propValue)
		{
			if (JsonUtil.canToJson(propValue))
			{
				return jsonObjMap.put(propName, propValue);
			}	
			throw new RuntimeException(propValue.getClass() + " can't to json");
		}
		
		public E remove(String propName)
		{
			return this.jsonObjMap.remove(propName);			
		}

		public int size()
		{
			return jsonObjMap != null ? jsonObjMap.size() : 0;
		}

		/**
		 * Returns a new array holding the keys, or an empty array when the map is null.
		 */
		public String[] getPropNames()
		{
			if (jsonObjMap != null)
			{
				Set<String> keys = jsonObjMap.keySet();
				return keys.toArray(new String[keys.size()]);
			}
			return new String[0];
		}

		private ObjPropOutputFilter<E> outputFilter;

		public ObjPropOutputFilter<E> getOutputFilter()
		{
			return outputFilter;
		}

		public void setOutputFilter(ObjPropOutputFilter<E> outputFilter)
		{
			this.outputFilter = outputFilter;
		}
		
		public Set<Map.Entry<String,E>> entrySet()
		{
			return this.jsonObjMap.entrySet();
		}
	}
}
