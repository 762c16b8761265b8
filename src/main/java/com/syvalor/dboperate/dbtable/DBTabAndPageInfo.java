/*
 * Pairs a DBTableObject with optional RecPageInfor paging data and writes them out, either to a
 * binary stream or as an ExtJS-style JSON store. It also presents itself as a map of two
 * properties, "results" (the total count) and "rows" (the table), through get, put, getPropNames
 * and an entry set whose entries read and write through those methods. Reading from a stream,
 * removing properties and output filters are not supported and throw
 * UnsupportedOperationException.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.RecPageInfor;
import com.syvalor.json.JsonableObject;
import com.syvalor.util.obj.ObjPropOutputFilter;
import com.syvalor.util.stream.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 封装数据表及其分页信息的对象<br>
 * 没有提供强大的读取功能,仅实现了JSonableObject的接口(写出功能)
 *
 */
public class DBTabAndPageInfo implements JsonableObject<Object>
{
	private DBTableObject tabobj;
	private RecPageInfor rpi;
	
	/**
	 * getRpi:(返回分页信息-RecPageInfor).
	 *
	 * @return
	 */
	public RecPageInfor getRpi() {
	   return rpi;
	}
	
	/**
	 * getTabobj:(返回数据表).
	 *
	 * @return
	 */
	public DBTableObject getTabobj() {
	   return tabobj;
	}
	
	/**
	 * setRpi:(设置分页信息-RecPageInfor).
	 * @param infor
	 */
	public void setRpi(RecPageInfor infor) {
	   this.rpi = infor;
	}
	
	/**
	 * setTabobj:(设置数据表).
	 *
	 * @param object
	 */
	public void setTabobj(DBTableObject object) {
	   this.tabobj = object;
	}
	
	
	/**
	 * Entry over one slot of PROP_NAMES; getValue and setValue delegate to the outer get and put,
	 * so values track the current table and paging data.
	 */
	private class TabAndPageEntry implements Map.Entry<String, Object>{
		int index;
		public TabAndPageEntry(int index){ this.index=index;}
		
		public String getKey()
		{
			return PROP_NAMES[index];
		}

		@Override
		public Object getValue()
		{
			return DBTabAndPageInfo.this.get(getKey());
		}

		@Override
		public Object setValue(Object value)
		{
			return DBTabAndPageInfo.this.put(getKey(), value);
		}
	}

	/**
	 * 将DBTabAndPageInfor数组 写入到 输出流
	 * @param tabs
	 * @param os
	 * @param charset
	 */
	public final static void saveToStream(DBTabAndPageInfo[] tabs, OutputStream os, String charset)
	{
		// Layout is the array length, then each element's table and paging data, then an end sign;
		// a null array throws NullPointerException.
		StreamUtil.writeInteger(os, tabs.length);
		for (int i = 0; i < tabs.length; i++)
		{
			tabs[i].writeToStream(os, charset);
		}
		StreamUtil.writeEndSign(os);
	}

	/**
	 * 将DBTabAndPageInfor对象 写入到 输出流
	 * @param os
	 * @param charset
	 */
	public void writeToStream(OutputStream os, String charset)
	{
		tabobj.writeToStream(os, charset);
		try{
			// One flag byte, 0 without paging data and 1 with it, tells a reader whether a
			// RecPageInfor follows the table.
			os.write(rpi==null?0:1);
		}catch(IOException e){
			throw new RuntimeException(e);
		}
		if (rpi != null)
		{
			rpi.writeToStream(os);
		}
	}
	
	
	public void toString(Writer sbf) throws IOException
	{
		sbf.append("TabObject:\r\n");
		tabobj.toString(sbf);
		if (rpi != null)
		{
			sbf.append("RecPageInfo:\r\n");
			rpi.toString(sbf);
		}
	}

	/**
	 * 转换对象为JSon字符形式,便于传递到客户端,并显示到extjs的DataView或GridPanel中
	 * <p>
	 * 格式: {"success":true,"totalProperty":100,"root":[{"col1":val, "col2":val}, ......]}<br>
	 * 无分页信息时,总记录数为数据表的行数
	 * 
	 * @param writer
	 * @param totalProperty 总记录数属性名称
	 * @param root 封装记录数据的首属性名称
	 */
	public void toExtJsonStore(Writer writer, String totalProperty, String root)
	{
		try{
			// Example: with no paging data and a 5-row table, toExtJsonStore() writes
			// {"success":true,"results":5,"rows":[...]}; totalProperty and root are inserted as
			// given.
			writer.append("{\"success\":true,\"").append(totalProperty).append("\":")
				.append(String.valueOf(rpi!=null?rpi.getRecCount():tabobj.size())).append(",\"").append(root)
				.append("\":");
			tabobj.toJsonArray(writer);
			writer.append("}");
		}catch(IOException e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * 转换为JSon字符形式,见toExtJsonStore(writer, totalProperty, root)
	 * @param totalProperty 总记录数属性名称
	 * @param root 封装记录数据的首属性名称
	 * @return json字符串
	 */
	public String toExtJsonStore(String totalProperty, String root)
	{
		DBTableColumn dbColumn = tabobj.getColInfor();
		int colCnt = dbColumn.size();
		// Initial capacity allows 32 characters per cell plus 32; e.g. 10 rows by 4 columns start
		// at 1312 characters.
		StringWriter writer = new StringWriter(tabobj.size() * colCnt * 32 + 32);
		toExtJsonStore(writer, totalProperty, root);
		return writer.toString();
	}

	/**
	 * 以"results"为总记录数属性名称，"rows"为封装记录数据的首属性名称<br>
	 * 转换 DBTabAndPageInfor 为JSon数据存储字符形式,便于传递到客户端,并显示到extjs的DataView或GridPanel中
	 * <br>
	 * 参考 toExtJsonStore(writer, totalProperty, root)
	 * @param writer
	 */
	public void toExtJsonStore(Writer writer)
	{
		toExtJsonStore(writer,"results", "rows");
	}
	
	/**
	 * 以"results"为总记录数属性名称，"rows"为封装记录数据的首属性名称<br>
	 * 转换 DBTabAndPageInfor 为JSon数据存储字符形式,便于传递到客户端,并显示到extjs的DataView或GridPanel中
	 * <br>
	 * 参考 toExtJsonStore(totalProperty, root)
	 */
	public String toExtJsonStore()
	{
		return toExtJsonStore("results", "rows");
	}

	/**
	 * 同 toExtJsonStore(Writer)
	 */
	@Override
	public void toJsonObject(Writer writer)
	{
		toExtJsonStore(writer);
	}
	
	/**
	 * 这里不支持属性过滤器
	 * @param writer
	 * @param filter
	 */
	@Override
	public void toJsonObject(Writer writer, ObjPropOutputFilter<Object> filter)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 *同 toExtJsonStore()
	 */
	@Override
	public String toJsonObject()
	{
		return toExtJsonStore();
	}

	/**
	 * 这里不支持属性过滤器
	 * @param filter
	 */
	@Override
	public String toJsonObject(ObjPropOutputFilter<Object> filter)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean containsProp(String propName)
	{
		if("results".equals(propName) || "rows".equals(propName)){
			return true;
		}
		return false;
	}

	@Override
	public int size()
	{
		// Fixed at the two names in PROP_NAMES.
		return 2;
	}
	
	private static final String[] PROP_NAMES={"results","rows"};
	@Override
	public String[] getPropNames()
	{
		return PROP_NAMES;
	}

	@Override
	public Object get(String propName)
	{
		if("results".equals(propName)){
			// As in toExtJsonStore, with no page info the total is the row count.
			return rpi!=null?rpi.getRecCount():tabobj.size();
		}else if("rows".equals(propName)){
			return getTabobj();
		}
		// Any other name, including null, throws IllegalArgumentException.
		throw new IllegalArgumentException();
	}

	/**
	 * 不支持
	 */
	@Override
	public Object remove(String propName)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object put(String propName, Object propValue)
	{
		// The total is derived from rpi or the row count, so it cannot be set.
		if("results".equals(propName)){
			throw new UnsupportedOperationException();
		}else if("rows".equals(propName)){
			Object preObj = getTabobj();
			// The value must be a DBTableObject or null; anything else throws ClassCastException
			// before the table is replaced.
			setTabobj((DBTableObject)propValue);
			return preObj;
		}
		throw new IllegalArgumentException();
	}
	
	@Override
	public com.syvalor.util.obj.ObjPropOutputFilter<Object> getOutputFilter()
	{
		return null;
	}

	private class EntrySet extends AbstractSet<Map.Entry<String, Object>>{
		@Override
		public Iterator<Map.Entry<String, Object>> iterator(){
			return new Iterator<Map.Entry<String, Object>>(){
				int index=0;
				@Override
				public boolean hasNext()
				{
					// Yields exactly PROP_NAMES.length entries, "results" first and then "rows".
					if(index < DBTabAndPageInfo.PROP_NAMES.length){
						return true;
					}else{
						return false;
					}
				}

				@Override
				public TabAndPageEntry next()
				{
					return new TabAndPageEntry(index++);
				}
				
				@Override
				public void remove()
				{
					throw new UnsupportedOperationException();
				}
				
			};
		}
		
		@Override
		public boolean contains(Object o){
			if(!(o instanceof Map.Entry<?,?>)){
				return false;
			}
			Map.Entry<String, Object> e = (Map.Entry<String, Object>)o;
			String key = e.getKey();
			boolean b=false;
			for(int i=0;i<PROP_NAMES.length;i++){
				if(PROP_NAMES[i].equals(key)){
					b=true;break;
				}
			}
			if(b){
				// Compares against the current value.
				Object thisVal = get(key);
				// A null current value matches only a null entry value; otherwise equals on the
				// current value decides.
				if(thisVal==null){
					if(e.getValue()==null){
						return true;
					}else{
						return false;
					}
				}else{
					return thisVal.equals(e.getValue());
				}
			}
			return false;
		}

		@Override
		public boolean remove(Object o)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int size()
		{
			return PROP_NAMES.length;
		}
		
		@Override
		public void clear()
		{
			throw  new UnsupportedOperationException();
		}
	}
	
	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet()
	{
		// A new view is built per call; it keeps no state beyond the outer object.
		return new EntrySet();
	}

	
	/**
	 * 此方法为读取，暂时不支持.<br>
	 * 只提供了写出方法
	 */
	public void readFromStream(InputStream is, String charset) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	
}
