/*
 * Defines a list-like container that writes its elements as a JSON array, plus a simple
 * ArrayList-backed implementation. Every toJsonArray variant ends in the writer-and-filter method,
 * which uses the stored output filter when none is given and renders each element with
 * JsonUtil.toJsonFromObject. Elements are checked with JsonUtil.canToJson when added, so
 * serialization only meets values that passed that check unless the backing list is shared or
 * replaced.
 */
package com.syvalor.json;

import com.syvalor.util.obj.ObjArrayOutputFilter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public interface JsonableArray<E>
{

	public void toJsonArray(Writer jsonWriter);

	public String toJsonArray();	

	public void toJsonArray(Writer jsonWriter, ObjArrayOutputFilter<E> jsonFilter);

	public String toJsonArray(ObjArrayOutputFilter<E> jsonFilter);

	public ObjArrayOutputFilter<E> getOutputFilter();

	public int size();

	public E get(int index);	

	public E remove(int index);

	public boolean add(E jsonable);

	public void add(int index, E jsonable);

	public Iterator<E> iterator();

	public static class SimpleJsonableArray<E> implements JsonableArray<E>
	{
		private List<E> jsonObjList;

		public SimpleJsonableArray()
		{
			jsonObjList = new ArrayList<E>();
		}

		public SimpleJsonableArray(int initialCapacity)
		{
			jsonObjList = new ArrayList<E>(initialCapacity);
		}

		/**
		 * Keeps the caller's collection itself only when it is a List and directRef is true, so
		 * later changes on either side are seen by both; otherwise the elements are copied.
		 */
		public SimpleJsonableArray(Collection<E> jsonObjList, boolean directRef)
		{
			if (jsonObjList instanceof List && directRef)
			{
				this.jsonObjList = (List<E>) jsonObjList;
			}
			else
			{
				this.jsonObjList = new ArrayList<E>(jsonObjList);
			}
		}

		public SimpleJsonableArray(E[] objArr)
		{
			this();
			// Goes through add so each array element gets the canToJson check.
			for (E obj : objArr)
			{
				this.add(obj);
			}
		}

		public void toJsonArray(Writer jsonWriter)
		{
			this.toJsonArray(jsonWriter, this.getOutputFilter());
		}

		/**
		 * A null backing list yields []. With a filter, index counts only the elements that were
		 * written, so rejecting the first of a, b, c still gives [b,c] with no leading comma. An
		 * IOException from the writer is rethrown unchecked.
		 */
		public void toJsonArray(Writer jsonWriter,
				ObjArrayOutputFilter<E> jsonFilter)
		{
			try
			{
				jsonWriter.append("[");
				if (jsonObjList != null)
				{
					if (jsonFilter == null)
					{
						for (int i = 0; i < jsonObjList.size(); i++)
						{
							E objTmp = jsonObjList.get(i);
							if (i > 0)
							{
								jsonWriter.append(",");
							}
							JsonUtil.toJsonFromObject(jsonWriter, objTmp);
						}
					}
					else
					{
						int index = 0;
						for (int i = 0; i < jsonObjList.size(); i++)
						{
							E objTmp = jsonObjList.get(i);
							if (jsonFilter.filter(objTmp))
							{
								if (index++ > 0)
								{
									jsonWriter.append(",");
								}
								JsonUtil.toJsonFromObject(jsonWriter, objTmp);
							}
						}
					}
				}
				jsonWriter.append("]");
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}

		public String toJsonArray(ObjArrayOutputFilter<E> jsonFilter)
		{
			// Presizes the buffer at 64 characters per element.
			StringWriter writer = new StringWriter(size() * 64);
			toJsonArray(writer, jsonFilter);
			return writer.toString();
		}

		public String toJsonArray()
		{
			return toJsonArray(this.getOutputFilter());
		}

		public List<E> getJsonObjList()
		{
			return jsonObjList;
		}

		public void setJsonObjList(List<E> jsonObjList)
		{
			this.jsonObjList = jsonObjList;
		}

		/**
		 * Reports 0 rather than failing when setJsonObjList left the list null; get, remove, add
		 * and iterator have no such guard.
		 */
		public int size()
		{
			return jsonObjList != null ? jsonObjList.size() : 0;
		}

		public E get(int index)
		{
			return jsonObjList.get(index);
		}

		public boolean add(E jsonable)
		{
			if (JsonUtil.canToJson(jsonable))
			{
				return jsonObjList.add(jsonable);
			}			
			throw new RuntimeException(jsonable.getClass() + " can't to json");
		}

		public void add(int index, E jsonable)
		{
			if (JsonUtil.canToJson(jsonable))
			{
				jsonObjList.add(index, jsonable);
				return;
			}			
			throw new RuntimeException(jsonable.getClass() + " can't to json");
		}		

		public E remove(int index)
		{
			return jsonObjList.remove(index);
		}

		private ObjArrayOutputFilter<E> outputFilter;

		public ObjArrayOutputFilter<E> getOutputFilter()
		{
			return outputFilter;
		}

		public void setOutputFilter(ObjArrayOutputFilter<E> outputFilter)
		{
			this.outputFilter = outputFilter;
		}

		@Override
		public Iterator<E> iterator()
		{			
			return jsonObjList.iterator();
		}
	}
}
