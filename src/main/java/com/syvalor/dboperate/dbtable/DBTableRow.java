/*
 * Holds one table row as an array of values indexed by column position, with column metadata
 * shared through the owning DBTableObject. Writes go through setFieldValue_Inner, which stores an
 * explicit null as DBSpecial.DBNULL, so a null slot means "never set" while DBNULL means SQL null.
 * Reads go through getFieldObject, which unwraps stored objects, applies the table's object filter
 * and throws when a column has no value; string forms are cached per column in cacheStrs and
 * dropped on every write. The same data is also exposed as a live Map keyed by column name and as
 * a JSON object, with optional "$REP$" replacement companions; willDo records the pending
 * operation for the row.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.dbtable.DBTableObject.DBSpecial;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.dboperate.dbtable.field.TabFieldDefCalc;
import com.syvalor.dboperate.dbtable.field.TabFieldDefFormat;
import com.syvalor.dboperate.dbtable.field.TabFieldDefRep;
import com.syvalor.dboperate.dbtable.replacedata.ReplaceData;
import com.syvalor.dboperate.dbtable.replacedata.ReplaceDataDynamic;
import com.syvalor.dboperate.jdbc.NumWrapObj;
import com.syvalor.dboperate.jdbc.SQLObjTransform;
import com.syvalor.dboperate.jdbc.ser.DBBlob;
import com.syvalor.json.JsonUtil;
import com.syvalor.json.JsonableArray;
import com.syvalor.json.JsonableObject;
import com.syvalor.util.DBOperUtil;
import com.syvalor.util.obj.ObjPropOutputFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * 数据库表中的一行数据 <br>
 * 包含 <br>
 * (1)行中的数据内容 <br>
 * (2)行如何执行相应的任务和相关信息, 如willDo<br>
 * <br>
 *
 */
public final class DBTableRow implements Serializable, Map<String, Object>, JsonableObject<Object>
{
	private static final long serialVersionUID = 1L;
	/**
	 * 如果为True, 转换到Json字符串时, BIGINT, DECIMAL, FLOAT, REAL, DOUBLE, NUMERIC类型的数字要加上双引号输出,
	 * 以免出现JS数字精度溢出而产生错误 <br>
	 * 默认为True
	 */
    public static boolean JSON_BIGNUM2STR = true;
	/**
	 * 用来控制数据库查询BLOB字段, 是否用CharSet来转成字串 <br>
	 * 未设置时不转码 <br>
	 */
	public static final String PROP_BLOBASCHARSET = "blobAsCharSet";

	/**
	 * 用来控制数据库查询BLOB字段, 是否输出16进制字串<br>
	 */
	public static final String PROP_BLOBVIEWHEX = "blobViewHex";

    /**
     * Map entry that views the row by column position instead of holding a copy, so its key and
     * value are read from colInfor and objs on each call and follow later writes or column
     * removals.
     */
    private class DBTabRowEntry implements Entry<String, Object>
    {
    	int index;
    	public DBTabRowEntry(int index)
    	{
    		this.index = index;
    	}
		
    	
		@Override
		public String getKey()
		{
			return colInfor.get(index);
		}

		@Override
		public Object getValue()
		{
			// A column with no value and a column holding SQL null both return null here, because
			// getFieldObject would throw for the missing case.
			if(containsField(index))
				return getFieldObject(index);
			else
				return null;
		}

		@Override
		public Object setValue(Object value)
		{
			// Writes by column name through put, so the returned previous value follows put's
			// rules and the column's cached string is cleared.
			return DBTableRow.this.put(getKey(), value);
		}
    }

	/**
	 * Slot values by column position: null means no value has been set, DBSpecial.DBNULL means SQL
	 * null. The array can be shorter than the column list until setValue grows it.
	 */
	private Object objs[];

	// 数据库数据的String缓存, 防止重复的大型字符串都要重新生成, 影响性能(尤其是CLOB字段)
	private Object cacheStrs [];
	
	/**
	 * Owning table; supplies the column metadata and the output filters, and is passed to dynamic
	 * replace data.
	 */
	DBTableObject tabObj;

	/**
	 * Column metadata object taken from tabObj, so columns added to the table are seen by every
	 * row that shares it.
	 */
	private DBTableColumn colInfor;

	// 表中记录应该做的操作
	private int willDo;
	
	/**
	 * Free user object attached to the row; it is not a field and does not appear in the map view,
	 * JSON or toString.
	 */
	private Object data;

	/**
	 * Sizes objs from the column capacity; cacheStrs stays null until the first string conversion.
	 */
	DBTableRow(DBTableObject tabObj)
	{
		this.tabObj = tabObj;
		this.colInfor = tabObj.getColInfor();
		this.objs = new Object[colInfor.capSize()];
	}

	public DBTableColumn getColInfor()
	{
		return colInfor;
	}

	// **************************************************************
	// 容量的处理, 包括objs及cacheStr两个对象的数组
	// **************************************************************
	private void addCapacity(int targetIndex)
	{
		// Grows by 10 slots, or to targetIndex + 1 when that is larger. Example: length 8 with
		// target 12 gives 18; length 8 with target 30 gives 18, and since 17 < 30 the size becomes
		// 31.
		int oldCapacity = this.objs.length;
		int newSize = oldCapacity + 10;
		// 当newSize-1等于targetIndex时不用重新分配Size(因为是index从0开始算起)
		// newSize不能小于targetIndex
		if ((newSize - 1) < targetIndex)
			newSize = targetIndex + 1;

		Object oldData[] = this.objs;
		this.objs = new Object[newSize];
		// *****************************************************************
		// 只拷贝已经存在数据的对象, copy, 并不创建对象进行处理, 所以不会影响效率
		// *****************************************************************
		System.arraycopy(oldData, 0, this.objs, 0, oldData.length);
		// The cache is resized with objs so both arrays keep the same indexes; a cache that was
		// never created stays null and is later created at the new objs length.
		if (this.cacheStrs != null)
		{
			Object oldStrs[] = this.cacheStrs;
			this.cacheStrs = new Object[newSize];
			System.arraycopy(oldStrs, 0, this.cacheStrs, 0, oldStrs.length);
		}
	}

	/**
	 * Every write clears the cached string at i, so getFieldValue cannot return text built from an
	 * older value.
	 */
	private void setValue(int i, Object o)
	{
		if (i >= this.objs.length)
			addCapacity(i);
		this.objs[i] = o;
		if (this.cacheStrs != null)
			cacheStrs[i] = null;
	}
	
	/**
	 * An index at or beyond the array length reads as null instead of throwing, so columns added
	 * after the row was built count as having no value.
	 */
	Object getRawValue(int i)
	{
		if(i < objs.length)
			return objs[i];
		else
			return null;
	}

	/**
	 * Converts through object2String once and memoizes the result. A null result is stored as
	 * DBNULL so it is not converted again; DBNULL is turned back into null on the way out.
	 */
	private String getCacheString(int index, Object origObj)
	{
		// 当第一次来取Object， 转换为String, 第二次来取， 把String直接放上
		if (this.cacheStrs == null)
			this.cacheStrs = new Object[objs.length];
		Object cached = cacheStrs[index];
		if (cached != null)
		{
			if(cached != DBSpecial.DBNULL)
				return (String) cached;
			else
				return null;
		}
		else
		{
			String str = object2String(origObj, index);
			if(str != null)
				cacheStrs[index] = str;
			else
				// 如果值是空, 也用一个对象来表示空， 防止以后来取值的时候， 再来转换一次
				cacheStrs[index] = DBSpecial.DBNULL;
			return str;
		}
	}

	/**
	 * 清空数据
	 */
	public void clear()
	{
		// Resets every slot to "no value" (not SQL null) and keeps the array length; willDo and
		// data are left unchanged.
		for (int i = 0; i < this.objs.length; i++)
			this.objs[i] = null;
		clearCacheStr();
	}

	/**
	 * 清空当前缓存的String数据指针
	 */
	public void clearCacheStr()
	{
		// Nulls each cache entry in place, so the next getFieldValue call converts again; the
		// array itself is kept.
		if (this.cacheStrs != null)
		{
			for (int i = 0; i < this.cacheStrs.length; i++)
				cacheStrs[i] = null;
		}
	}

	// **************************************************************
	// 对该行操作的读写
	// **************************************************************
	int getWillDo()
	{
		return this.willDo;
	}

	/**
	 * Pending operation code read back by getWillDo and printed by toString; no other method here
	 * changes it.
	 */
	void setWillDo(int i)
	{
		this.willDo = i;
	}

	
	/**
	 * 对比主体字段是否相等, 不包含非字段的相等情况
	 * @param anotherRow
	 * @return
	 */
	boolean equalsField(DBTableRow anotherRow)
	{
		// Requires both rows to share the same metadata object. For each column it checks that a
		// value is present in both rows or absent in both; among present values, it compares only
		// those where this row holds a function special (SPEC_SIGN_FN), so any two ordinary values
		// are treated as equal. Values come through getFieldObject, so they are already filtered,
		// and DBNULL has become null.
		if(this.colInfor == anotherRow.colInfor)
		{
			for(int i=0; i< colInfor.size(); i++)
			{
				// 1. 先对比字段是否存在
				boolean b = this.containsField(i);
				boolean anotherB = anotherRow.containsField(i);
				if(b != anotherB)
					return false;
				// 2. 再对比字段的值
				if(b)
				{
					// 字段都存在的话
					Object anotherObj = anotherRow.getFieldObject(i);
					Object obj = this.getFieldObject(i);
					if( obj instanceof DBSpecial)
					{
						DBSpecial dbSpec = (DBSpecial) obj;
						// 只对比数据库函数类型的特殊值
						if(dbSpec.getSign() == DBSpecial.SPEC_SIGN_FN)
						{
							if(!dbSpec.equals(anotherObj))
								return false;
						}
						
					}
				}
			}
			return true;
		}
		else
			return false;
	}
	
	/**
	 * A slot holding DBNULL counts as not empty; only slots that were never set, or were cleared,
	 * count as empty.
	 */
	boolean isCurrEmpty()
	{
		for(int i=0; i<this.objs.length; i++)
		{
			if(this.objs[i] != null)
				return false;
		}
		return true;
	}

	/**
	 * Counts set slots, SQL nulls included, so the result can be smaller than size(), which counts
	 * columns.
	 */
	public int fieldAmount()
	{
		int cnt = 0;
		for(int i=0; i<this.objs.length; i++)
		{
			if(this.objs[i] != null)
				cnt ++;
		}
		return cnt;
	}

	/**
	 * Checks the metadata only; containsField additionally needs a value in this row.
	 */
	public boolean containsColumn(String fieldName)
	{
		int i = colInfor.indexOfNoThrow(fieldName);
		if(i != -1)
			return true;
		return false;
	}

	public boolean containsField(String fieldName)
	{
		int i = colInfor.indexOfNoThrow(fieldName);
		return containsField(i);
	}

	/**
	 * Any index outside the array, including -1 from indexOfNoThrow, gives false.
	 */
	public boolean containsField(int index)
	{
		if (index > -1 && index < this.objs.length)
		{
			if (this.objs[index] != null)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * 强行删除某个字段的DBTableRow中的对象 <br>
	 * 同时<br>
	 * 把这个对象置空
	 */
	void removeField(String fieldName)
	{
		// Unknown names are ignored. The slot becomes "no value", not SQL null, and its cached
		// string is cleared.
		int i = colInfor.indexOfNoThrow(fieldName);
		if(i != -1)
		{
			setValue(i, null);
		}
	}
	
	/**
	 * Shifts later slots left by one to follow a column removed at index. Example: length 5 and
	 * index 1 give lastIndex 4 and newMoved 3, so slots 2..4 move to 1..3 and slot 4 is cleared.
	 * The whole string cache is dropped because positions have shifted; an index past the array
	 * does nothing.
	 */
	void removeColumn(int index, int numMoved)
	{
		// 当前行中,  所有列的数量, 保证前面的列不被移动
		int lastIndex = this.objs.length -1;
		if(lastIndex >= index)
		{
			int newMoved = lastIndex - index;
			if(newMoved > 0)
			{
	            System.arraycopy(this.objs, index + 1, this.objs, index, newMoved);
			}
			this.objs[lastIndex] = null;// gc
			clearCacheStr();
		}
	}

	// **************************************************************
	// 对表字段进行赋值操作
	// **************************************************************
	private void setFieldValue_Inner(String fieldName, Object value)
	{
		// A null name is rejected with DBException before any index lookup.
		if (fieldName != null)
			setFieldValue_Inner(colInfor.indexOf(fieldName, true), value);
		else
		{
			throw new DBException("字段名不能为空");
		}
	}

	private void setFieldValue_Inner(int fieldIndex, Object value)
	{
		// Storing null as DBNULL keeps an explicit SQL null distinct from a column that was never
		// set.
		if (value != null)
			setValue(fieldIndex, value);
		else
		{
			setValue(fieldIndex, DBSpecial.DBNULL);
		}

	}

	/**
	 * 设置字段的值
	 */
	public void setFieldValue(String fieldName, Object obj)
	{
		setFieldValue_Inner(fieldName, obj);
	}
	
	/**
	 * 传入字段数据库的函数指令字符串
	 */
	public void setFieldDBFnValue(String fieldName, String fnStr)
	{
		// Wraps the text as a function special; equalsField compares these, and object2String
		// prints them with toString.
		DBSpecial dbFn = new DBSpecial(DBSpecial.SPEC_SIGN_FN, fnStr);
		setFieldValue_Inner(fieldName, dbFn);
	}
	
	/**
	 * 设置字段的值
	 */
	public void setFieldValue(int fieldIndex, Object obj)
	{
		setFieldValue_Inner(fieldIndex, obj);
	}


	/**
	 * short类型的时候
	 */
	public void setFieldShort(String fieldName, short s)
	{
		// Primitive setters wrap numbers in NumWrapObj instead of boxing them; this applies to
		// each of the name and index overloads below.
		NumWrapObj pd = new NumWrapObj(s);
		setFieldValue_Inner(fieldName, pd);
	}

	/**
	 * int类型的时候
	 */
	public void setFieldInt(String fieldName, int i)
	{
		NumWrapObj pd = new NumWrapObj(i);
		setFieldValue_Inner(fieldName, pd);
	}

	/**
	 * long类型的时候
	 */
	public void setFieldLong(String fieldName, long l)
	{
		NumWrapObj pd = new NumWrapObj(l);
		setFieldValue_Inner(fieldName, pd);
	}

	/**
	 * float类型的时候
	 */
	public void setFieldFloat(String fieldName, float f)
	{
		NumWrapObj pd = new NumWrapObj(f);
		setFieldValue_Inner(fieldName, pd);
	}

	/**
	 * double类型的时候
	 */
	public void setFieldDouble(String fieldName, double d)
	{
		NumWrapObj pd = new NumWrapObj(d);
		setFieldValue_Inner(fieldName, pd);
	}

	/**
	 * short类型的时候
	 */
	public void setFieldShort(int fieldIndex, short s)
	{
		NumWrapObj pd = new NumWrapObj(s);
		setFieldValue_Inner(fieldIndex, pd);
	}

	/**
	 * int类型的时候
	 */
	public void setFieldInt(int fieldIndex, int i)
	{
		NumWrapObj pd = new NumWrapObj(i);
		setFieldValue_Inner(fieldIndex, pd);
	}

	/**
	 * long类型的时候
	 */
	public void setFieldLong(int fieldIndex, long l)
	{
		NumWrapObj pd = new NumWrapObj(l);
		setFieldValue_Inner(fieldIndex, pd);
	}

	/**
	 * float类型的时候
	 */
	public void setFieldFloat(int fieldIndex, float f)
	{
		NumWrapObj pd = new NumWrapObj(f);
		setFieldValue_Inner(fieldIndex, pd);
	}

	/**
	 * double类型的时候
	 */
	public void setFieldDouble(int fieldIndex, double d)
	{
		NumWrapObj pd = new NumWrapObj(d);
		setFieldValue_Inner(fieldIndex, pd);
	}

	// **************************************************************
	// 取表字段的值
	// **************************************************************
	
	/*****************************************************
	 * Double数字的精度显示格式
	 */
	private DecimalFormat df = null;

	private String getBlobColCharset(int index)
	{
		// Reads the per-column blobAsCharSet property; returns null when it is unset.
		Object tmp = colInfor.getProperty(index, PROP_BLOBASCHARSET);
		String blobAsCharSet = null;
		if (tmp != null) 
		{
			blobAsCharSet = String.valueOf(tmp);
		}
		return blobAsCharSet;
	}

	private boolean getBlobColViewHex(int index)
	{
		// Accepts a Boolean, or any value whose String.valueOf is "true" ignoring case; anything
		// else, or a missing property, gives false.
		Object tmp = colInfor.getProperty(index, PROP_BLOBVIEWHEX);
		if (tmp != null) 
		{
			if(tmp instanceof Boolean)
				return (Boolean)tmp;
			return Boolean.valueOf(String.valueOf(tmp));
		}
		return false;
	}
	/*
	 * 对表字段的输出字串 因为在其它地方也要用到, 所以从原getFieldValue中抽出来做成一个方法
	 */
	private String object2String(Object obj, int index)
	{
		// Checks run in this order: DBSpecial and String use toString; LOB and byte types use the
		// charset first, then hex view, then a placeholder; FLOAT, REAL and DOUBLE values are
		// formatted; everything else goes to SQLObjTransform.
		int type = colInfor.getType(index);

		if (obj != null)
		{
			if (obj instanceof DBSpecial || obj instanceof String)
				return obj.toString();
			// 对LOB, RAW如果用DBTableRow.getString来取的话
			else if (DBOperUtil.isLobBytesSqlType(type))
            {
                // BLOB中的数据转换成CharSet的String
                String blobAsCharSet = getBlobColCharset(index);
                if (blobAsCharSet != null && !"".equals(blobAsCharSet))
                {
					// A non-empty charset takes precedence over the hex view; the bytes are
					// decoded as text in that charset.
					DBBlob dbBlob = SQLObjTransform.toDBBlob(obj); 
                    dbBlob.setCharset(blobAsCharSet);
					return dbBlob.toString();
                }
                // 从个性化属性中取是否输出16进制字串
                boolean viewHex = getBlobColViewHex(index);
                if(viewHex)
                {
					DBBlob dbBlob = SQLObjTransform.toDBBlob(obj); 
					dbBlob.setViewHex(viewHex);
					return dbBlob.toString();
                }

                if (type == java.sql.Types.BLOB)
                	return "<BLOB>";
                if (type == java.sql.Types.BINARY)
					return "<BINARY>";
                if (type == java.sql.Types.VARBINARY)
					return "<VARBINARY>";
                if (type == java.sql.Types.LONGVARBINARY)
					return "<LONGVARBINARY>";
                // Any other LOB or byte type prints as "SQLTYPE:" followed by its type number.
                return new StringBuilder(256).append("SQLTYPE:").append(type).toString();
            }
			else if (type == java.sql.Types.FLOAT || type == java.sql.Types.REAL
					|| type == java.sql.Types.DOUBLE)
			{
				if (df == null)
				{
                    // Keeps at most 10 decimals and drops trailing zeros. Example: 1.0 gives "1",
                    // and 0.12345678901 rounds to 0.1234567890, which prints as "0.123456789". The
                    // formatter is created once per row.
                    df = new DecimalFormat("0.##########");// 最多精确到10位小数
				}

				if (obj instanceof java.lang.Float)
				{
					float v = Float.valueOf(obj.toString()).floatValue();
					return df.format(v);
				}
				else if (obj instanceof java.lang.Double)
				{
					double d = Double.valueOf(obj.toString()).doubleValue();
					return df.format(d);
				}
				else
					return obj.toString();
            }
			else
			{
				return SQLObjTransform.toDBTabStyleString(obj, type);
            }
        }
        return null;
    }

    public Object getFieldObject(String fieldName)
    {
        return getFieldObject(colInfor.indexOf(fieldName));
    }

    /**
     * Unwraps stored objects in order: a DBFactoryCellVal yields its inner value; a DBBlob gets
     * the column's charset and hex settings on every read; DBNULL becomes null; other specials are
     * returned unchanged. The table's objFilter, when set and doFilter is true, sees the final
     * object, null included. A slot with no value throws DBException, so callers test
     * containsField first.
     */
    protected Object getFieldObject(int fieldIndex, boolean doFilter)
    {
        Object obj = getRawValue(fieldIndex);
        if (obj != null)
        {
            if (!(obj instanceof DBSpecial))
            {
                if (obj instanceof DBFactoryCellVal)
                {
                    DBFactoryCellVal cv = (DBFactoryCellVal) obj;
                    obj = cv.getValue();
                }
                if (obj instanceof DBBlob)
                {
                    DBBlob dblob = (DBBlob) obj;
                    dblob.setCharset(getBlobColCharset(fieldIndex));
                    dblob.setViewHex(getBlobColViewHex(fieldIndex));
                }
            }
            else if (obj == DBSpecial.DBNULL)
            {
                obj = null;
            }
            if (doFilter && tabObj.objFilter != null)
            {
                return tabObj.objFilter.filter(colInfor, fieldIndex, obj);
            }
            return obj;
        }
        else
        {
            // 字段的值还不存在时要报错
            throw new DBException("在当前位置：" + fieldIndex + "没有发现字段:"
				+ colInfor.get(fieldIndex) + "的值");
        }
	}

    /**
     * Public reads are always filtered; only toString uses the unfiltered form.
     */
    public Object getFieldObject(int fieldIndex)
    {
        return getFieldObject(fieldIndex, true);
    }

	/**
	 * 取得表字段的值, 主要用于传出, 返回给客户端 对于各种对象, 统一把它转换成字串, 以DBTableObject规范输出
	 */
	public String getFieldValue(String fieldName)
	{	
		// A real column that holds a value wins. Otherwise suffixes are checked in turn, e.g.
		// "STATUS$REP$" resolves to getFieldReplaceValue("STATUS"). A known column with no value
		// and no suffix ends in NoSuchElementException.
		int index = colInfor.indexOfNoThrow(fieldName);
		if (index != -1 && containsField(index))
			return getFieldValue(index);
		
		if (fieldName.endsWith("$REP$"))
		{
			fieldName = fieldName.substring(0, fieldName.length()
					- "$REP$".length());
			return getFieldReplaceValue(fieldName);
		}

		if (fieldName.endsWith("$FMT$"))
		{
			fieldName = fieldName.substring(0, fieldName.length()
					- "$FMT$".length());
			return getFieldFormatValue(fieldName);
		}
		
		if (fieldName.endsWith("$CALC$"))
		{
			fieldName = fieldName.substring(0, fieldName.length()
					- "$CALC$".length());
			return getCalcFieldValue(fieldName);
		}
		
		throw new NoSuchElementException("在现有的字段列表中没有发现字段：" + fieldName);
	}

	/**
	 * 取得表字段的字符串值, 主要用于输出
	 */
	public String getFieldValue(int fieldIndex)
	{
		// Strings are returned as they are and bypass the cache; other objects are converted once
		// and cached until the slot is written again. A slot with no value throws through
		// getFieldObject.
		Object obj = getFieldObject(fieldIndex);
		if (obj != null)
		{
			if (obj instanceof String)
				return (String) obj;
			return getCacheString(fieldIndex, obj);
		}
		return null;
	}

	/**
	 * Name-based typed getters resolve the index with indexOf and defer to the index versions
	 * below.
	 */
	public short getFieldShort(String fieldName)
	{
		return getFieldShort(colInfor.indexOf(fieldName));
	}

	public Short getFieldShortObj(String fieldName)
	{
		return getFieldShortObj(colInfor.indexOf(fieldName));
	}

	public int getFieldInt(String fieldName)
	{
		return getFieldInt(colInfor.indexOf(fieldName));
	}

	public Integer getFieldIntObj(String fieldName)
	{
		return getFieldIntObj(colInfor.indexOf(fieldName));
	}

	public long getFieldLong(String fieldName)
	{
		return getFieldLong(colInfor.indexOf(fieldName));
	}

	public Long getFieldLongObj(String fieldName)
	{
		return getFieldLongObj(colInfor.indexOf(fieldName));
	}

	public float getFieldFloat(String fieldName)
	{
		return getFieldFloat(colInfor.indexOf(fieldName));
	}

	public Float getFieldFloatObj(String fieldName)
	{
		return getFieldFloatObj(colInfor.indexOf(fieldName));
	}

	public double getFieldDouble(String fieldName)
	{
		return getFieldDouble(colInfor.indexOf(fieldName));
	}

	public Double getFieldDoubleObj(String fieldName)
	{
		return getFieldDoubleObj(colInfor.indexOf(fieldName));
	}

	public BigDecimal getFieldBigDecimal(String fieldName)
	{
		return getFieldBigDecimal(colInfor.indexOf(fieldName));
	}
	
	/**
	 * Each typed getter converts the filtered object with the matching SQLObjTransform method.
	 */
	public short getFieldShort(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		return SQLObjTransform.toShort(obj);
	}

	public Short getFieldShortObj(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		return SQLObjTransform.toShortObj(obj);
	}

	public int getFieldInt(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		return SQLObjTransform.toInt(obj);
	}

	public Integer getFieldIntObj(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		return SQLObjTransform.toIntObj(obj);
	}

	public long getFieldLong(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		return SQLObjTransform.toLong(obj);
	}

	public Long getFieldLongObj(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		return SQLObjTransform.toLongObj(obj);
	}

	public float getFieldFloat(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		return SQLObjTransform.toFloat(obj);
	}

	public Float getFieldFloatObj(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		return SQLObjTransform.toFloatObj(obj);
	}

	public double getFieldDouble(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		return SQLObjTransform.toDouble(obj);
	}

	public Double getFieldDoubleObj(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		return SQLObjTransform.toDoubleObj(obj);
	}
	
	public BigDecimal getFieldBigDecimal(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		return SQLObjTransform.toBigDecimal(obj);
	}

	// ===============================================================================
	// Blob Field
	// ===============================================================================
	public Blob getFieldBlobValue(String fieldName)
	{
		return getFieldBlobValue(colInfor.indexOf(fieldName));
	}

	/**
	 * Returns a Blob as it is, wraps a byte[] in DBBlob, returns null for SQL null, and throws
	 * DBException for any other type.
	 */
	public Blob getFieldBlobValue(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		if (obj == null)
			return null;
		if (obj instanceof java.sql.Blob)
		{
			return (java.sql.Blob) obj;
		}
		else if (obj instanceof byte[])
		{
			return new DBBlob((byte[]) obj);
		}
		throw new DBException("不支持的对象：" + obj.getClass().getName());
	}

	public byte[] getFieldBlobValue_Bytes(String fieldName)
	{
		return getFieldBlobValue_Bytes(colInfor.indexOf(fieldName));
	}
	
	public InputStream getFieldBlobValue_InputStream(String fieldName)
	{
		return getFieldBlobValue_InputStream(colInfor.indexOf(fieldName));
	}
	
	public byte[] getFieldBlobValue_Bytes(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		if (obj == null)
			return null;
		if (obj instanceof java.sql.Blob)
		{
			Blob blob = (java.sql.Blob) obj;
			try {
				// JDBC Blob positions start at 1, so this reads the whole content.
				return blob.getBytes(1L, (int)blob.length());
			} catch (SQLException e) {
				throw new DBException(e);
			}
		}
		else if (obj instanceof byte[])
		{
			return (byte[]) obj;
		}
		throw new DBException("不支持的对象：" + obj.getClass().getName());
	}
	
	public InputStream getFieldBlobValue_InputStream(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		if (obj == null)
			return null;
		if (obj instanceof java.sql.Blob)
		{
			Blob blob = (java.sql.Blob) obj;
			try {
				return blob.getBinaryStream();
			} catch (SQLException e) {
				throw new DBException(e);
			}
		}
		else if (obj instanceof byte[])
		{
			return new ByteArrayInputStream((byte[]) obj);
		}
		throw new DBException("不支持的对象：" + obj.getClass().getName());
	}
	
	public int getFieldBlobLen(String fieldName)
	{
		return getFieldBlobLen(colInfor.indexOf(fieldName));
	}
	
	public int getFieldBlobLen(int fieldIndex)
	{
		Object obj = getFieldObject(fieldIndex);
		// SQL null counts as length 0.
		if (obj == null)
			return 0;
		if (obj instanceof java.sql.Blob)
		{
			Blob blob = (java.sql.Blob) obj;
			try {
				return (int)blob.length();
			} catch (SQLException e) {
				throw new DBException(e);
			}
		}
		else if (obj instanceof byte[])
		{
			return ((byte[]) obj).length;
		}
		throw new DBException("不支持的对象：" + obj.getClass().getName());
	}
	
	// ===============================================================================

	public String getFieldDftValue_NotExist(String fieldName, String dftValue)
	{
		// The default is used only when the column has no value; a SQL null still returns null.
		int i = colInfor.indexOfNoThrow(fieldName);
		if (containsField(i))
			return getFieldValue(i);
		return dftValue;
	}

	public String getFieldDftValue_NotExist(int fieldIndex, String dftValue)
	{
		if (containsField(fieldIndex))
			return getFieldValue(fieldIndex);
		return dftValue;
	}

	public String getFieldDftValue_IsNull(String fieldName, String dftValue)
	{
		// Goes through getFieldValue(String), so the default covers a null result only. A column
		// with no value and no matching suffix throws instead.
		String retVal = getFieldValue(fieldName);
		if (retVal != null)
			return retVal;
		return dftValue;
	}

	public String getFieldDftValue_NotExistOrNull(String fieldName,
			String dftValue)
	{
		// Returns the default both when the column has no value and when it holds SQL null.
		String retVal = getFieldDftValue_NotExist(fieldName, dftValue);
		if (retVal != null)
			return retVal;
		return dftValue;
	}
	
	public Object getData()
	{
		return data;
	}

	public void setData(Object object)
	{
		this.data = object;
	}

	// =====================================================
	// Replace data
	// =====================================================
	/**
	 * 返回字段的替换数据标记后的新数据
	 * 
	 * @param fieldName
	 * @return
	 */
	public String getFieldReplaceValue(String fieldName)
	{
		return getFieldReplaceValue(colInfor.indexOf(fieldName));
	}
	
	public String getFieldReplaceValue(int fieldIndex)
	{
		// Dynamic replace data also receives the table and the column index; static data maps only
		// the string value. Without a replace definition, the plain string value is returned.
		ReplaceData rd = getFieldReplaceData(fieldIndex);
		if (rd != null)
		{
			if (rd instanceof ReplaceDataDynamic)
			{
				ReplaceDataDynamic rdd = (ReplaceDataDynamic) rd;
				String replaceKey = getFieldValue(fieldIndex);
				return rdd.get(replaceKey, tabObj, fieldIndex);
			}
			else
				return rd.get(getFieldValue(fieldIndex));
		}
		return getFieldValue(fieldIndex);
	}
	
	public String getFieldFormatValue(String fieldName)
	{
		// Uses the field definition only when its type is "format"; otherwise falls back to
		// getFieldValue by name, suffix handling included.
		DBTableInfor dbi = colInfor.getTabInfo();
		if (dbi != null)
		{
			TabFieldDef fldDef = dbi.getFieldDef(fieldName);
			if (fldDef != null && fldDef.getType().equals("format"))
			{
				TabFieldDefFormat formatDef = (TabFieldDefFormat) fldDef;
				return formatDef.formatIt(this, fieldName);
			}
		}
		return getFieldValue(fieldName);
	}

	public String getFieldFormatValue(int fieldIndex)
	{
		return getFieldFormatValue(colInfor.get(fieldIndex));
	}
	
	private String resolveCalcFieldValue(TabFieldDefCalc calcFldDef, String fieldName)
	{
		return calcFldDef.calcIt(this, fieldName);
	}
	
	public String getCalcFieldValue(String fieldName)
	{
		// Three outcomes: column known but without a value, so the calculation result is returned
		// directly; column unknown, so calcIt runs and is expected to add it, after which its
		// column info takes the definition; column already holding a value, so the stored value is
		// returned without recalculating. A missing calc definition throws DBException.
		DBTableInfor dbi = colInfor.getTabInfo();
		if (dbi != null)
		{
			TabFieldDef fldDef = dbi.getFieldDef(fieldName);
			if (fldDef != null && fldDef instanceof TabFieldDefCalc)
			{
				TabFieldDefCalc calcFldDef = (TabFieldDefCalc) fldDef;
				int index = colInfor.indexOfNoThrow(fieldName);
				if(index != -1)
				{
					if(!containsField(index))
						return resolveCalcFieldValue(calcFldDef, fieldName);
				}
				else
				{
					// 计算后该列才会出现在列信息中
					resolveCalcFieldValue(calcFldDef, fieldName);
					index = colInfor.indexOf(fieldName);
					DBTableColumn.OneColumnInfor oneCol = colInfor.getColumnInfo(index);
					oneCol.setValueFromTabFieldDef(calcFldDef);
				}
				return getFieldValue(fieldName);
			}
		}
		throw new DBException("Calcualte字段不存在："+fieldName);
	}
	
	public ReplaceData getFieldReplaceData(String fieldName)
	{
		return getFieldReplaceData(colInfor.indexOf(fieldName));
	}
	
	public ReplaceData getFieldReplaceData(int fieldIndex)
	{
		// The built ReplaceData is cached on the column info shared by all rows of the table, so
		// it is made once per column. A null result is not cached, so the definition lookup
		// repeats on each call.
		DBTableColumn.OneColumnInfor oneCol = colInfor.getColumnInfo(fieldIndex);
		// 1、先从缓存中取
		if (oneCol.rd != null)
			return oneCol.rd;

		// 2、从Tab的字段定义中取
		DBTableInfor dbi = colInfor.getTabInfo();
		if (dbi != null)
		{
			TabFieldDef fldDef = dbi.getFieldDef(colInfor.get(fieldIndex));
			if (fldDef != null && fldDef.getType().equals("replace"))
			{
				TabFieldDefRep repDef = (TabFieldDefRep) fldDef;
				// 通过Cfg的Maker构造
				oneCol.rd = repDef.getRdCfg().makeIt();
				return oneCol.rd;
			}
		}

		// 3、返回空
		return null;
	}

	public ObjPropOutputFilter<Object> getOutputFilter()
	{
		// Row filter of the owning table, used as the default for JSON output.
		return tabObj.rowDataFilter;
	}

	@Override
	public String toJsonObject()
	{
		return toJsonObject(getOutputFilter());
	}

	@Override
	public String toJsonObject(ObjPropOutputFilter<Object> filter)
	{
		DBTableColumn dbColumn = getColInfor();
		int colCnt = dbColumn.size();
		//每列字段预设32个字符的空间
		StringWriter writer = new StringWriter(colCnt * 32);
		toJsonObject(writer, filter);
		return writer.toString();
	}

	@Override
	public void toJsonObject(Writer writer)
	{
		toJsonObject(writer, getOutputFilter());
	}

	@Override
	public void toJsonObject(Writer writer, ObjPropOutputFilter<Object> filter)
	{
		// Writes only columns that hold a value and that the filter accepts; the filter may also
		// rename the property. The text comes from getFieldValue, and the output form depends
		// first on the object type, then on the SQL type. Example: a BIGINT 12345678901234567 is
		// written as "12345678901234567" in quotes while JSON_BIGNUM2STR is true, and as a bare
		// number otherwise.
		DBTableColumn dbColumn = getColInfor();
		int colCnt = dbColumn.size();
		try
		{
			writer.append("{");
			boolean isFirst = true;
			for(int i=0; i<colCnt; i++)
			{
				//1. 只输出存在值的字段
				if(containsField(i))
				{
					String fieldName = dbColumn.get(i);
					Object objTmp = getFieldObject(i);
					if(filter == null || filter.filter(this, fieldName, objTmp))
					{
						if(!isFirst)
						{
							//2. 处理逗号
							writer.append(",");
						}
						else
						{
							isFirst = false;
						}
						String value = getFieldValue(i);
						int type = dbColumn.getType(i);
						ReplaceData rd = getFieldReplaceData(i);
						//3. 输出前缀
						String propName = filter == null?  fieldName : filter.getBizPropName(this, fieldName, objTmp);
						writer.append(JsonUtil.quoteAsJson(propName)).append(":");
						// A SQL null, or a value that converts to null, is written as the JSON
						// null literal.
						if(value == null)
						{
							writer.append("null");
						}
						//4. 判断当前对象是否为JsonableObject或JsonableArray的输出属性...
						else if(objTmp instanceof JsonableArray)
						{
							JsonableArray<?> array = (JsonableArray<?>) objTmp;
							array.toJsonArray(writer);
						}
						else if(objTmp instanceof JsonableObject)
						{
							JsonableObject<?> rowObj = (JsonableObject<?>) objTmp;
							rowObj.toJsonObject(writer);
						}
						else if(DBOperUtil.isNumberSqlType(type))
						{
							// 见JSON_BIGNUM2STR: 这些数字类型加上双引号输出, 以免出现JS数字精度溢出
							if(JSON_BIGNUM2STR 
									&& (type == java.sql.Types.BIGINT
											|| type == java.sql.Types.DECIMAL
											|| type == java.sql.Types.DOUBLE
											|| type == java.sql.Types.FLOAT
											|| type == java.sql.Types.REAL
											|| type == java.sql.Types.NUMERIC))
								writer.append('"').append(value).append('"');
							else
								writer.append(value);
						}
						else if(DBOperUtil.isStringSqlType(type) || type == java.sql.Types.NULL)
						{
							writer.append(JsonUtil.quoteAsJson(value));
						}
						else if (type == java.sql.Types.BOOLEAN)
						{
							// Only "true" (any case) or "1" gives true; any other text gives
							// false.
							writer.append(("true".equalsIgnoreCase(value) || "1".equals(value))? "true" : "false");
						}
						else if (type == java.sql.Types.BLOB)
						{
							// 按CharSet转成的字串需要转义
							String blobAsCharSet = getBlobColCharset(i);
							if (blobAsCharSet != null && !"".equals(blobAsCharSet))
							{
								writer.append(JsonUtil.quoteAsJson(value));								
							}
							else
							{
								// Without a charset the text is a placeholder or a hex string, and
								// it is quoted without escaping.
								writer.append('"').append(value).append('"');
							}
						}
						else
						{
							writer.append(JsonUtil.quoteAsJson(value));
						}

						//补上后置替换字段
						if(rd != null)
						{
							//5. 处理后续替换字段的内容
							int index = dbColumn.indexOfNoThrow( fieldName, "$REP$");
							
							// The companion "NAME$REP$" key is added unless a matching column
							// already holds its own value. Example: if the replace data maps "1"
							// to "Open", STATUS=1 writes "STATUS":...,"STATUS$REP$":"Open".
							if(index == -1 || !containsField(index))
							{
								writer.append(",").append(JsonUtil.quoteAsJson(fieldName + "$REP$"));
								// The replacement lookup takes the plain string value written just
								// above.
								if(rd instanceof ReplaceDataDynamic)
									value = ((ReplaceDataDynamic)rd).get(value, tabObj, i);
								else
									value = rd.get(value);
								if(value == null)
								{
									writer.append(":null");
								}
								else
								{
									writer.append(":").append(JsonUtil.quoteAsJson(value));
								}
							}
						}
					}
				}
			}
			writer.append("}");
		}
		catch (IOException e)
		{
			// IOException from the writer is rethrown unchecked, so callers do not need to handle
			// it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 把整个数据行转换成String格式, 用来输出日志之类...
	 */
	@Override
	public String toString()
	{
		StringWriter sbf = new StringWriter(colInfor.size() * 20);
		try
		{
			toString(sbf);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return sbf.toString();
	}

	public void toString(Writer sbf) throws IOException
	{
		// Writes a "(willDo:N):" header, then one "name<TAB><TAB>value" line per column. The
		// unfiltered object decides BLOB and NULL, but the text itself comes from the filtered
		// getFieldValue. A DBException during conversion is printed and that line ends after the
		// name.
		sbf.append("(willDo:").append(String.valueOf(getWillDo())).append("):\n");
		int len = colInfor.size();
		int colMaxIndex = len - 1;
		for (int j = 0; j <= colMaxIndex; j++)
		{
			// 如果有个性化属性, 那么先取个性化属性的
			String outputPropName = colInfor.getBizPropName(j);

			sbf.append(outputPropName).append("\t\t");
			if (containsField(j))
			{
				Object obj = getFieldObject(j, false);
				if (obj != null)
				{
					if (obj instanceof java.sql.Blob || obj instanceof byte[])
						sbf.append("BLOB");
					else
					{
						try
						{
							sbf.append(getFieldValue(j));
						}
						catch (DBException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
					sbf.append("NULL");
			}
			else
				sbf.append("Value is not Exist");
			if(j < colMaxIndex)
				sbf.append("\n");
		}
	}
	
    // ***************************************************************************
    // Map接口的实现, 以字段名为Key, 字段值为Value
    // ***************************************************************************
    public int size()
    {
        // Counts columns, not set values; isEmpty likewise looks only at the column count.
        return colInfor.size();
    }
    
    public boolean isEmpty()
    {
    	if(colInfor.size() == 0)
    		return true;
    	return false;
    }
    
    public boolean containsKey(Object key)
    {
        // True only when the column exists and holds a value, SQL null included.
        return containsField(String.valueOf(key));
    }
    
    /**
     * Compares the filtered objects; a missing column and a SQL null both match a null argument.
     */
    public boolean containsValue(Object value)
    {
        // 如果用get(fieldName), 那些字段值不存在但有替换值的也会进行查找的, 这样应该就不好了...
        int colCnt = this.size();
        for (int i = 0; i < colCnt; i++)
        {
            Object obj = null;
            if(containsField(i))
            	obj = getFieldObject(i);
            if (obj != null)
            {
                if (obj.equals(value))
                    return true;
            }
            else
            {
                if (value == null)
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Returns null both for a missing value and for SQL null; unlike getFieldValue, no suffix
     * lookup is done.
     */
    public Object get(Object key)
    {
        String fieldName = String.valueOf(key);
        if (containsField(fieldName)) {
            return getFieldObject(fieldName);
        } else {
            return null;
        }
    }
    
    /**
     * The previous value is null both when the column had no value and when it held SQL null; a
     * null value argument is stored as SQL null.
     */
    public Object put(String key, Object value)
    {
        String fieldName = key;
        Object preValue = null;
        if (containsField(fieldName)) {
            preValue = get(fieldName);
        }
        setFieldValue(fieldName, value);
        return preValue;
    }
    
    public Object remove(Object key)
    {
    	// Not supported; removeField is the internal way to clear a slot.
    	throw new UnsupportedOperationException();
    }
    
    public void putAll(Map<? extends String, ? extends Object> t)
    {
        // Each entry goes through put, so every key must be a String column name.
        for (Iterator<?> itr = t.entrySet().iterator(); itr.hasNext();) 
        {
            Entry<?, ?> entry = (Entry<?, ?>) itr.next();
            put((String) entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Live view of column names in position order, including columns without values; removal is
     * not supported.
     */
    public Set<String> keySet()
    {
        return new AbstractSet<String>() {
            public Iterator<String> iterator()
            {
                return new Iterator<String>() {
					int index = 0;
                    public boolean hasNext()
                    {
						if (index < colInfor.size())
							return true;
						return false;
                    }
                    
                    public String next()
                    {
                    	return colInfor.get(index ++);
                    }
                    
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
            
            public int size() 
            {
                return DBTableRow.this.size();
            }
        };
    }
    
    public Collection<Object> values()
    {
        return new AbstractCollection<Object>() {
            public Iterator<Object> iterator()
            {
                return new Iterator<Object>() {
					int index = 0;
                    public boolean hasNext()
                    {
						if (index < colInfor.size())
							return true;
						return false;
                    }
                    // Yields null for columns without a value, so the number of items always
                    // equals size().
                    public Object next()
                    {
                    	if(containsField(index))
                    		return getFieldObject(index ++);
                    	else
                    	{
                    		index ++;
                    		return null;
                    	}
                    }
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
            
            public int size()
            {
                return DBTableRow.this.size();
            }
        };
    }
    
    public Set<Entry<String, Object>> entrySet()
    {
        return new EntrySet();
    }
    
	/**
	 * Live entry view over every column position; each entry reads the row on demand.
	 */
	private class EntrySet extends AbstractSet<Entry<String, Object>>
    {
        public Iterator<Entry<String, Object>> iterator()
        {
            return new Iterator<Entry<String, Object>>() {
                int index = 0;
                public boolean hasNext() 
                {
					if (index < colInfor.size())
						return true;
					return false;
                }                
                public DBTabRowEntry next()
                {
                	// Creates a fresh entry bound to the current position on each step.
                	return new DBTabRowEntry(index ++);
                }                
                public void remove()
                {
                    throw new UnsupportedOperationException();
                }
            };
        }
        
        /**
         * Matches only when the column holds a value equal to the entry's value, so an entry with
         * a null value for an unset column gives false.
         */
        public boolean contains(Object o)
        {
            if (!(o instanceof Entry)) 
                return false;
            Entry<String, Object> e = (Entry<String, Object>) o;
            if(containsField(e.getKey()))
            {
                Object thisVal = DBTableRow.this.get(e.getKey());
                return (thisVal==null ? e.getValue()==null : thisVal.equals(e.getValue()));
            }
            return false;
        }
        
        public boolean remove(Object o)
        {
        	throw new UnsupportedOperationException();
        }
        
        public int size()
        {
            return DBTableRow.this.size();
        }
        
        public void clear()
        {
        	throw new UnsupportedOperationException();
        }
    }
	
	//  ***************************************************************************
	//  Property 解释的方式：
	//  DBTableRow行对象中, 作为字段列的Property
	//  ***************************************************************************
    @Override
	public boolean containsProp(String propName)
	{
		// Property access mirrors the Map view: a property is present only when its column holds a
		// value.
		return containsField(propName);
	}
	
    @Override
	public Object get(String propName)
	{
        if (containsField(propName)) {
            return getFieldObject(propName);
        } else {
            return null;
        }
	}
	
    @Override
	public Object remove(String propName)
	{
    	throw new UnsupportedOperationException();
	}

	/**
	 * DBTableRow的getPropNames同等于Map的keySet
	 */
    @Override
	public String[] getPropNames()
	{
		// Lists every column name in position order, including columns without a value.
		String[] retProps = new String[colInfor.size()];
		for(int i=0; i<retProps.length; i++)
		{
			retProps[i] = colInfor.get(i);
		}
		return retProps;
	}
	//  ***************************************************************************
}
