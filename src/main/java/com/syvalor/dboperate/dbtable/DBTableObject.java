/*
 * Holds database rows in memory as DBTableRow objects that share one DBTableColumn, and offers two
 * ways to reach them: a cursor API (reset, next, moveTo, plus field getters and setters that act
 * on currRow) and a java.util.List view over the same rows. Storage has two modes. While only one
 * row exists, it lives only in currRow and size stays 0. Once a second row is inserted, the rows
 * move into the growable tabRows array and size counts them. The static populate and metadata
 * methods build tables from JDBC result sets, converting LOB values through dbToTabObjValue, and
 * the stream methods read and write a byte format through StreamUtil. Many methods walk every row
 * with reset and next, which moves the shared cursor; some restore it afterwards and others leave
 * it on the last row.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.RecPageInfor;
import com.syvalor.dboperate.ResultSetWrapperContext;
import com.syvalor.dboperate.SQLParamRecPage;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.replacedata.ReplaceData;
import com.syvalor.dboperate.jdbc.SQLObjTransform;
import com.syvalor.dboperate.jdbc.ser.DBBlob;
import com.syvalor.json.JsonUtil;
import com.syvalor.json.JsonableArray;
import com.syvalor.util.obj.ObjArrayOutputFilter;
import com.syvalor.util.obj.ObjFactory;
import com.syvalor.util.obj.ObjPropOutputFilter;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.util.stream.ByteArrayOrFileOutputStream;
import com.syvalor.util.stream.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.servlet.ServletRequest;

/**
 * Of the List methods, set, add at an index, remove by object, the bulk methods, indexOf,
 * lastIndexOf, listIterator and subList all throw UnsupportedOperationException; only the methods
 * built on the cursor storage work.
 */
public class DBTableObject implements Serializable,List<DBTableRow> ,JsonableArray<DBTableRow>
{
	/**
	 * Keeps its own index and reads rows through getChild, so iterating neither moves the table
	 * cursor nor changes currRow; hasNext re-reads size() on each call, so rows appended during
	 * iteration are still visited.
	 */
	private final class Itr implements Iterator<DBTableRow> 
	{
        int cursor = 0;

        public boolean hasNext() 
        {
            if(cursor<size())
            {
            	return true;
            }else
            {
            	return false;
            }
        }

        public DBTableRow next() 
        {
            // getChild throws IndexOutOfBoundsException past the last row; that is rethrown as
            // NoSuchElementException, which is what the Iterator contract expects from next.
            try {
                DBTableRow next = DBTableObject.this.getChild(cursor);
                cursor++;
                return next;
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException(e.getMessage());
            }
        }

        public void remove() 
        {
            throw new UnsupportedOperationException();
        }
    }
	
	/**
	 * 特殊字段值：数据库空值或数据库函数
	 */
	static final class DBSpecial implements Serializable
	{
		private static final long	serialVersionUID	= 1L;
		/**
		 * SPEC_SIGN_NULL markers carry no value; SPEC_SIGN_FN markers carry the function text in
		 * value.
		 */
		public static final int SPEC_SIGN_NULL=0x00;
		public static final int SPEC_SIGN_FN=0x01;
		private int sign;
		private Object value;
		DBSpecial(int inSign)
		{
			sign=inSign;
		}
		DBSpecial(int inSign,Object inValue)
		{
			sign=inSign;
			value=inValue;
		}
		public int getSign()
		{
			return sign;
		}
		public Object getValue()
		{
			return value;
		}
		/**
		 * Two markers are equal when their signs match and their values are both null or equal by
		 * value.equals, so any new DBSpecial(SPEC_SIGN_NULL) equals DBNULL.
		 */
		public boolean equals(Object obj)
		{
			if(obj instanceof DBSpecial)
			{
				DBSpecial another=(DBSpecial)obj;
				if(sign==another.sign)
				{
					if(value==null)
					{
						if(another.value==null)
						{
							return true;
						}else
						{
							return false;
						}
					}else
					{
						return value.equals(another.value);
					}
				}
				return false;
			}else
			{
				return false;
			}
		}
		public String toString()
		{
			// The null marker yields a null String rather than text, while any other sign yields
			// String.valueOf(value), so a function marker prints its function text.
			if(sign==SPEC_SIGN_NULL)
			{
				return null;
			}else if(sign==SPEC_SIGN_FN)
			{
				return String.valueOf(value);
			}else
			{
				return String.valueOf(value);
			}
		}
		/**
		 * Shared null marker; because equals compares sign and value, a separately built null
		 * marker also matches it.
		 */
		static final DBSpecial DBNULL=new DBSpecial(SPEC_SIGN_NULL);
	}
	
	/**
	 * 序列化对象的版本标识
	 */
	private static final long	serialVersionUID	= 1L;
	/**
	 * 列元素信息
	 */
	private DBTableColumn colInfor;
	/**
	 * 表定义信息
	 */
	private DBTableInfor tabInfo;
	/**
	 * 当前数据值
	 */
	private DBTableRow currRow;
	/**
	 * 当前行所处的下标
	 */
	private int currPos=-1;
	/**
	 * 数据数量，如果只有一个数据，那这个数量是0,而是使用currRow
	 */
	private int size=0;
	/**
	 * 多个数据的存储容器
	 */
	private DBTableRow[] tabRows;
	/**
	 * 用户附加的数据
	 */
	private Object data;
	/**
	 * 用户定义的定位字段
	 */
	private String[] locateFields;
	/**
	 * 主键字段
	 */
	protected String keyField;
	/**
	 * 如何获取主键值
	 */
	protected int keyGenerateKind=-1;
	/**
	 * 获取主键值所需的参数
	 */
	protected Serializable keyGenParam;
	/**
	 * 转换json时的过滤条件
	 */
	protected ObjArrayOutputFilter<DBTableRow> outputFilter;
	/**
	 * 转换json时的过滤条件
	 */
	protected ObjPropOutputFilter<Object> rowDataFilter;
	/**
	 * 表对象过滤器
	 */
	protected DBTabObjFilter objFilter;
	
	/**
	 * Operation codes stored in each row's willDo; equalsPreField accepts only the first three,
	 * and toRowsString prints any nonzero code next to its row.
	 */
	public static final int TABINSERTDO=1;
	public static final int TABUPDATEDO=2;
	public static final int TABDELETEDO=3;
	public static final int TABINSERTUPDATEDO=4;
	public static final int TABNOOPERATE=5;
	
	/**
	 * INITROWSIZE is the first tabRows capacity used by insertNext() and insertNextLoadFactor();
	 * INCREASEROWSIZE is both the fixed step of insertNext and the smallest step the load-factor
	 * growth may take.
	 */
	public final static int INITROWSIZE=10;
	public final static int INCREASEROWSIZE=10;//增加容器数量的大小
	
	/**
	 * 执行的包，类，方法信息(主要用于调试)
	 */
	private String invokerInfo;
	
	/**
	 * Set by setTableName or readTabObject and printed by getTabDesc.
	 */
	private String tableName;
	
	/**
	 * Passes INITROWSIZE as the column-set size; the table starts in single-row mode with no
	 * tabRows array.
	 */
	public DBTableObject()
	{
		this(INITROWSIZE);
	}
	
	/**
	 * Each constructor builds the column set first and then the first DBTableRow bound to this
	 * table, so currRow is never null after construction.
	 */
	public DBTableObject(String[] columnFields)
	{
		colInfor=new DBTableColumn(columnFields);
		currRow=new DBTableRow(this);
	}
	
	public DBTableObject(String[] columnFields,int[] columnTypes)
	{
		colInfor=new DBTableColumn(columnFields,columnTypes);
		currRow=new DBTableRow(this);
	}
	
	public DBTableObject(int initColumnSize)
	{
		colInfor=new DBTableColumn(initColumnSize);
		currRow=new DBTableRow(this);
	}

	/**
	 * 获取表名字
	 * @return
	 */
	public final String getTableName()
	{
		return tableName;
	}
	/**
	 * 设置表的名字
	 */
	public final void setTableName(String inTableName)
	{
		tableName=inTableName;
	}

	/**
	 * @return 列元素列表信息
	 */
	public final DBTableColumn getColInfor()
	{
		return colInfor;
	}
	
	/**
	 * @return 主键字段的名字
	 */
	public final String getKeyField() 
	{
		return keyField;
	}
	/**
	 * 设置主键字段的名字
	 */
	public void setKeyField(String keyField) 
	{
		this.keyField = keyField;
	}
	public final int getKeyGenerateKind() 
	{
		return keyGenerateKind;
	}
	/**
	 * Left at -1 until set; readTabObject sets it to 3 when the stream carries a sequence name.
	 */
	public void setKeyGenerateKind(int keyGenerateKind) 
	{
		this.keyGenerateKind = keyGenerateKind;
	}
	public final Serializable getKeyGenParam() 
	{
		return keyGenParam;
	}
	public final void setKeyGenParam(Serializable genParam) 
	{
		this.keyGenParam = genParam;
	}
	/**
	 * 
	 * @param fieldName 主键字段
	 * @param generateKind 主键生成方式
	 */
	public void setKeyFieldGenerator(String fieldName,int generateKind)
	{
		keyField=fieldName;
		keyGenerateKind=generateKind;
	}
	/**
	 * 获取当前行数据的操作
	 * @return
	 */
	public final int getWillDo()
	{
		return currRow.getWillDo();
	}
	/**
	 * 设置当前行数据的操作
	 * @param inDo
	 */
	public final void setWillDo(int inDo)
	{
		currRow.setWillDo(inDo);
	}
	/**
	 * 当前行数据
	 * @return
	 */
	public final DBTableRow getCurrRow()
	{
		return currRow;
	}
	
	/**
	 * 判断列是否存在
	 * @param fieldName ：字段名
	 * @return
	 */
	public final boolean containsColumn(String fieldName)
	{
		return currRow.containsColumn(fieldName);
	}
	
	/**
	 * 判断表数据中是否包含此字段
	 * @param fieldName
	 * @return
	 */
	public final boolean containsField(String fieldName)
	{
		return currRow.containsField(fieldName);
	}
	
	/**
	 * 判断表数据中是否包含此字段
	 * @param fieldIndex
	 * @return
	 */
	public final boolean containsField(int fieldIndex)
	{
		return currRow.containsField(fieldIndex);
	}
	
	/**
	 * 判断所有字段是否存在
	 * @param strings
	 * @return
	 */
	public final boolean containsFields(final String[] strings)
	{
		// An empty array yields true; the loop stops at the first missing field and returns false.
		for(int i=0;i<strings.length;i++)
		{
			if(!containsField(strings[i]))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 去除列
	 * @param fieldName
	 */
	public final void removeField(String fieldName)
	{
		currRow.removeField(fieldName);
	}
	
	/**
	 * 去除列
	 * @param fieldName
	 */
	public final void removeColumn(String fieldName)
	{
		// Removes the column from the shared column set and gets back its index, then makes every
		// row drop the value at that index and shift later ones left; numMoved is the count of
		// columns after the removed one, e.g. with 5 columns and index 1 removed it is 3.
		int size=colInfor.size();
		int index=colInfor.removeColumn(fieldName);
		int numMoved=size-1-index;
		// The cursor is saved as -1 when it is before the first row, because getIndex reports 0 in
		// that case and only moveTo(-1) puts the cursor back before the first row.
		int oldIndex=getIndex();
		if(beforeFirst())
		{
			oldIndex=-1;
		}
		reset();
		while(next())
		{
			currRow.removeColumn(index, numMoved);
		}
		moveTo(oldIndex);
	}

	/**
	 * 设置字段值
	 * @param fieldIndex
	 * @param value
	 */
	public final void setFieldValue(final int fieldIndex,final Object value)
	{	
		currRow.setFieldValue(fieldIndex, value);
	}
	/**
	 * 设置字段值
	 * @param fieldName 字段名
	 * @param field 字段新值
	 */
	public final void setFieldValue(final String fieldName,final Object field)
	{
		currRow.setFieldValue(fieldName, field);
	}
	/**
	 * 设置数据库函数值
	 * @param fieldName 字段名
	 * @param fn 数据库函数值
	 */
	public void setFieldDBFnValue(final String fieldName,final String fn)
	{
		currRow.setFieldDBFnValue(fieldName, fn);
	}
	
	public final void setFieldShort(final int fieldIndex,final short value)
	{
		currRow.setFieldShort(fieldIndex, value);
	}
	
	public final void setFieldInt(final int fieldIndex,final int value)
	{
		currRow.setFieldInt(fieldIndex, value);
	}
	
	public final void setFieldLong(int fieldIndex,long value)
	{
		currRow.setFieldLong(fieldIndex, value);
	}
	
	public final void setFieldFloat(final int fieldIndex,final float value)
	{
		currRow.setFieldFloat(fieldIndex, value);
	}
	
	public final void setFieldDouble(final int fieldIndex,final double value)
	{
		currRow.setFieldDouble(fieldIndex, value);
	}

	public final void setFieldShort(final String fieldName,final short value)
	{
		currRow.setFieldShort(fieldName, value);
	}
	
	/**
	 * 直接设置int类型
	 * @param fieldName
	 * @param value
	 */
	public final void setFieldInt(final String fieldName,final int value)
	{
		currRow.setFieldInt(fieldName, value);
	}
	
	public final void setFieldLong(final String fieldName,final long value)
	{
		currRow.setFieldLong(fieldName, value);
	}
	
	public final void setFieldFloat(final String fieldName,final float value)
	{
		currRow.setFieldFloat(fieldName, value);
	}
	
	public final void setFieldDouble(final String fieldName,final double value)
	{
		currRow.setFieldDouble(fieldName, value);
	}

	public final String getFieldValue(final String fieldName)
	{
		return currRow.getFieldValue(fieldName);
	}
	
	public final String getFieldValue(final int fieldIndex)
	{
		return currRow.getFieldValue(fieldIndex);
	}
	
	public final Object getFieldObject(final String fieldName)
	{
		return currRow.getFieldObject(fieldName);
	}
	
	public final Object getFieldObject(final int fieldIndex)
	{
		return currRow.getFieldObject(fieldIndex);
	}
	
	public final short getFieldShort(final String fieldName)
	{
		return currRow.getFieldShort(fieldName);
	}
	
	public final Short getFieldShortObj(final String fieldName)
	{
		return currRow.getFieldShortObj(fieldName);
	}
	
	public final int getFieldInt(final String fieldName)
	{
		return currRow.getFieldInt(fieldName);
	}
	
	public final Integer getFieldIntObj(final String fieldName)
	{
		return currRow.getFieldIntObj(fieldName);
	}
	
	public final long getFieldLong(final String fieldName)
	{
		return currRow.getFieldLong(fieldName);
	}
	
	public final Long getFieldLongObj(final String fieldName)
	{
		return currRow.getFieldLongObj(fieldName);
	}
	
	public final float getFieldFloat(final String fieldName)
	{
		return currRow.getFieldFloat(fieldName);
	}
	
	public final Float getFieldFloatObj(final String fieldName)
	{
		return currRow.getFieldFloatObj(fieldName);
	}
	
	public final double getFieldDouble(final String fieldName)
	{
		return currRow.getFieldDouble(fieldName);
	}
	
	public final Double getFieldDoubleObj(final String fieldName)
	{
		return currRow.getFieldDoubleObj(fieldName);
	}
	
	public final BigDecimal getFieldBigDecimal(final String fieldName)
	{
		return currRow.getFieldBigDecimal(fieldName);
	}
	
	public final short getFieldShort(final int fieldIndex)
	{
		return currRow.getFieldShort(fieldIndex);
	}
	
	public final Short getFieldShortObj(final int fieldIndex)
	{
		return currRow.getFieldShortObj(fieldIndex);
	}
	
	public final int getFieldInt(final int fieldIndex)
	{
		return currRow.getFieldInt(fieldIndex);
	}
	
	public final Integer getFieldIntObj(final int fieldIndex)
	{
		return currRow.getFieldIntObj(fieldIndex);
	}
	
	public final long getFieldLong(final int fieldIndex)
	{
		return currRow.getFieldLong(fieldIndex);
	}
	
	public final Long getFieldLongObj(final int fieldIndex)
	{
		return currRow.getFieldLongObj(fieldIndex);
	}
	
	public final float getFieldFloat(final int fieldIndex)
	{
		return currRow.getFieldFloat(fieldIndex);
	}
	
	public final Float getFieldFloatObj(final int fieldIndex)
	{
		return currRow.getFieldFloatObj(fieldIndex);
	}
	
	public final double getFieldDouble(final int fieldIndex)
	{
		return currRow.getFieldDouble(fieldIndex);
	}
	
	public final Double getFieldDoubleObj(final int fieldIndex)
	{
		return currRow.getFieldDoubleObj(fieldIndex);
	}
	
	public final BigDecimal getFieldBigDecimal(final int fieldIndex)
	{
		return currRow.getFieldBigDecimal(fieldIndex);
	}
	
	
	
	public final String getFieldDftValue_NotExist(final String fieldName,final String dftValue)
	{
		return currRow.getFieldDftValue_NotExist(fieldName, dftValue);
	}

	public final String getFieldDftValue_NotExist(final int fieldIndex,final String dftValue)
	{
		return currRow.getFieldDftValue_NotExist(fieldIndex, dftValue);
	}
	
	public final String getFieldDftValue_IsNull(final String fieldName,final String dftValue)
	{
		return currRow.getFieldDftValue_IsNull(fieldName, dftValue);
	}
	
	public final String getFieldDftValue_NotExistOrNull(final String fieldName,final String dftValue)
	{
		return currRow.getFieldDftValue_NotExistOrNull(fieldName, dftValue);
	}
	
	/**
	 * 设置主键
	 * @param fieldName 字段名
	 * @param value 字段值
	 */
	public void setKeyFieldValue(final String fieldName,final String value)
	{
		// The null check runs before keyField is replaced, so a rejected call leaves the key field
		// and the row unchanged; a non-null value also makes fieldName the key field.
		if(value==null)
		{
			throw new DBException("主键不能为空");
		}else
		{
			keyField=fieldName;
			setFieldValue(fieldName, value);
		}
	}
	
	/**
	 * 设置主键值
	 * @param value
	 */
	public final void setKeyValue(final String value)
	{
		// Needs keyField to be set first, through setKeyField, setKeyFieldGenerator or
		// setKeyFieldValue, otherwise a DBException is thrown.
		if(keyField==null)
		{
			throw new DBException("请指定主键字段");
		}else
		{
			setFieldValue(keyField, value);
		}
	}
	
	/**
	 * 获取主键值
	 * @return
	 */
	public final String getKeyFieldValue()
	{
		return getFieldValue(getKeyField());
	}
	
	/**
	 * 强制获取主键的值
	 * @return
	 */
	public final DBTableObject forceGetKeyId()
	{
		return forceGetKeyId(null);
	}
	
	/**
	 * 强制获取主键的值
	 * @param DBID
	 * @return
	 */
	public final DBTableObject forceGetKeyId(String DBID)
	{
		// Fetches the operator registered under the key "DBTableOper" from ObjFactory and lets it
		// fill the key on this table; DBID is passed through unchanged, and null is used by the
		// no-argument overload.
		DBTableOper tabOper=(DBTableOper)ObjFactory.getInstance().getObjectByKey("DBTableOper");
		return tabOper.forceGetKeyId(this, DBID);
	}
	
	/**
	 * 设置Blob类型值
	 * @param fieldName
	 * @param blob
	 */
	public final void setFieldBlobValue(final String fieldName,final Blob blob)
	{
		currRow.setFieldValue(fieldName, blob);
	}
	
	/**
	 * 设置Blob类型值
	 * @param fieldIndex
	 * @param blob
	 */
	public final void setFieldBlobValue(final int fieldIndex,final Blob blob)
	{
		currRow.setFieldValue(fieldIndex, blob);
	}
	
	/**
	 * 设置Blob类型值
	 * @param fieldName
	 * @param bs
	 */
	public final void setFieldBlobValue(final String fieldName,final byte[] bs)
	{
		currRow.setFieldValue(fieldName, bs);
	}
	
	/**
	 * 设置Blob类型值
	 * @param fieldIndex
	 * @param bytes
	 */
	public final void setFieldBlobValue(final int fieldIndex,final byte[] bytes)
	{
		currRow.setFieldValue(fieldIndex, bytes);
	}
	
	/**
	 * 获取字段的DBBlob对象
	 * @param fieldName 字段名
	 * @return ：Blob值
	 */
	
	public final Blob getFieldBlobValue(final String fieldName)
	{
		return currRow.getFieldBlobValue(fieldName);
	}
	
	/**
	 * 获取字段的DBBlob对象
	 * @param fieldIndex 字段的index定义位置，跟tab.getColInfor()中一样
	 * @return ：Blob值
	 */
	public final Blob getFieldBlobValue(final int fieldIndex)
	{
		return currRow.getFieldBlobValue(fieldIndex);
	}
	
	/**
	 * get field blob value
	 * @param fieldName
	 * @return
	 */
	public final byte[] getFieldBlobValue_Bytes(String fieldName)
	{
		return currRow.getFieldBlobValue_Bytes(fieldName);
	}
	
	/**
	 * get field blob value
	 * @param fieldName
	 * @return
	 */
	public final InputStream getFieldBlobValue_InputStream(String fieldName)
	{
		return currRow.getFieldBlobValue_InputStream(fieldName);
	}
	
	/**
	 * get field blob value
	 * @param fieldIndex
	 * @return
	 */
	public final byte[] getFieldBlobValue_Bytes(int fieldIndex)
	{
		return currRow.getFieldBlobValue_Bytes(fieldIndex);
	}
	
	/**
	 * get field blob value
	 * @param fieldIndex
	 * @return
	 */
	public final InputStream getFieldBlobValue_InputStream(int fieldIndex)
	{
		return currRow.getFieldBlobValue_InputStream(fieldIndex);
	}
	
	/**
	 * get field blob length
	 * @param fieldName
	 * @return
	 */
	public final int getFieldBlobLen(final String fieldName)
	{
		return currRow.getFieldBlobLen(fieldName);
	}
	
	/**
	 * get field blob length
	 * @param fieldIndex
	 * @return
	 */
	public final int getFieldBlobLen(final int fieldIndex)
	{
		return currRow.getFieldBlobLen(fieldIndex);
	}
	
	/**
	 * 判断此表是否没有列
	 * @return
	 */
	public final boolean isColumnEmpty()
	{
		if(colInfor.size()==0)
		{
			return true;
		}else
		{
			return false;
		}
	}

	/**
	 * 游标移动
	 * @return 是否调整到了有数据的位置
	 */
	public final boolean next()
	{
		// In array mode this advances through rows 0..size-1; in single-row mode it succeeds only
		// once, moving from -1 to 0.
		return moveTo(currPos+1);
	}

	/**
	 * 获取当前记录的指针
	 * 如果是空表，那么这里会返回0
	 */
	public final int getIndex()
	{
		// A cursor before the first row also reports 0, so this cannot tell "before first" from
		// "on row 0"; callers that must restore the exact position check beforeFirst as well.
		return currPos>=0?currPos:0;
	}
	
	/**
	 * 移动指针到指定的位置
	 * @param index
	 * @return 是否调整到了有数据的位置
	 */
	public final boolean moveTo(int index)
	{
		// A negative index resets the cursor and returns true. Any failed move returns false and
		// leaves currPos and currRow as they were.
		if(index>=0)
		{
			if(size>0)
			{
				// Array mode: any index below size selects that row, e.g. moveTo(2) with 5 rows
				// makes tabRows[2] current.
				if(index<size)
				{
					currRow=tabRows[index];
					currPos=index;
					return true;
				}else
				{
					return false;
				}
			}else 
			{
				if(isCurrEmpty())
				{
					return false;
				}else
				{
					// Single-row mode: only the step from before-first to 0 succeeds, so calling
					// moveTo(0) when the cursor is already on 0 returns false even though that row
					// exists.
					if(index==0&&currPos==-1)
					{
						currPos=index;
						return true;
					}else
					{
						return false;
					}
				}
			}
		}else
		{
			reset();
			return true;
		}
	}
	
	/**
	 * 从指定的位置开始查找所有字段值都相同的行
	 * @param fieldValueArr 字段名与字段值对
	 * @param fromIndex 开始查找的位置
	 * @return 找到的下标数值，未找到返回-1
	 */
	public final int locateFieldValues(String[][] fieldValueArr,int fromIndex)
	{
		int index=-1;
		int oldIndex=getIndex();
		// A fromIndex of 0 or less searches from the start. Otherwise the cursor is placed one row
		// before fromIndex so the first next() lands on it, e.g. fromIndex 3 gives moveTo(2) and
		// row 3 is tested first. A fromIndex at or past size() returns -1 without moving the
		// cursor.
		if(fromIndex<=0)
		{
			reset();
		}else
		{
			if(fromIndex>=size())
			{
				return -1;
			}else
			{
				moveTo(fromIndex-1);
			}
		}
		
		// Field names are turned into column indexes once, before the row loop, so each row
		// compares by index only.
		int[] fieldIndexArr=new int[fieldValueArr.length];
		for(int i=0;i<fieldIndexArr.length;i++)
		{
			fieldIndexArr[i]=colInfor.indexOf(fieldValueArr[i][0]);
		}
		
		while(this.next())
		{
			boolean b=true;
			for(int i=0;i<fieldIndexArr.length;i++)
			{
				String s=getFieldValue(fieldIndexArr[i]);
				String value=fieldValueArr[i][1];
				// A null wanted value matches only a null field value; a non-null one must be
				// String-equal to the field text.
				if(value==null)
				{
					if(s==null)
					{
						;
					}else
					{
						b=false;
						break;
					}
				}else if(value.equals(s))
				{
					;
				}else
				{
					b=false;
					break;
				}
			}
			if(b)
			{
				// On a match the cursor stays on the found row; only a miss restores the cursor to
				// oldIndex.
				index=getIndex();
				break;
			}
		}
		
		if(index==-1)
		{
			moveTo(oldIndex);
		}
		return index;
	}
	
	/**
	 * 从指定的位置开始查找字段值相同的行
	 * @param field
	 * @param value
	 * @param fromIndex
	 * @return 找到的下标数值，未找到返回-1
	 */
	public final int locateFieldValue(String field,String value,int fromIndex)
	{
		// Wraps the single field/value pair into the one-row form that locateFieldValues expects.
		String[][] fieldValueArr=new String[1][2];
		fieldValueArr[0][0]=field;
		fieldValueArr[0][1]=value;
		return locateFieldValues(fieldValueArr, fromIndex);
	}
	
	/**
	 * 交换两行的位置
	 */
	public final void swapRow(int rowIndex1,int rowIndex2)
	{
		int sizetmp=size();
		// In single-row mode size() is 1, so only (0,0) passes and returns before tabRows, still
		// null then, is touched.
		if(rowIndex1>=0&&rowIndex1<sizetmp&&rowIndex2>=0&&rowIndex2<sizetmp)
		{
			if(rowIndex1==rowIndex2)
			{
				return;
			}
			DBTableRow tmpRow=tabRows[rowIndex1];
			tabRows[rowIndex1]=tabRows[rowIndex2];
			tabRows[rowIndex2]=tmpRow;
		}else
		{
		    throw new IndexOutOfBoundsException("Index: "+rowIndex1+","+rowIndex2+"; Size: "+sizetmp);
		}
	}
	
	/**
	 * move the row at movedRowIndex to targetRowIndex position
	 * @param movedRowIndex
	 * @param targetRowIndex
	 */
	public final void moveToRow(int movedRowIndex,int targetRowIndex)
	{
		int sizetmp=size();
		if(movedRowIndex>=0&&movedRowIndex<sizetmp&&targetRowIndex>=0&&targetRowIndex<sizetmp)
		{
			if(movedRowIndex==targetRowIndex)
			{
				return;
			}
			// Shifts the rows between the two positions by one and drops the saved row into the
			// gap, e.g. moving 1 to 3 in [A,B,C,D,E] gives [A,C,D,B,E]. The cursor index is not
			// adjusted.
			DBTableRow tmpRow=tabRows[movedRowIndex];
			if(movedRowIndex<targetRowIndex)
			{
				for(int i=movedRowIndex+1;i<=targetRowIndex;i++)
				{
					tabRows[i-1]=tabRows[i];
				}
			}else
			{
				for(int i=movedRowIndex;i>targetRowIndex;i--)
				{
					tabRows[i]=tabRows[i-1];
				}
			}
			tabRows[targetRowIndex]=tmpRow;
		}else
		{
			throw new IndexOutOfBoundsException("Index: "+movedRowIndex+","+targetRowIndex+"; Size: "+sizetmp);
		}
	}
	
	/**
	 * 判断是否还在第一条记录之前
	 */
	public final boolean beforeFirst()
	{
		if(currPos==-1)
		{
			return true;
		}else
		{
			return false;
		}
	}

	/**
	 * 指向记录指针指向开始记录的前一条
	 */
	public final void reset()
	{
		// In array mode currRow is pointed at row 0, so field reads made before the first next()
		// see the first row; in single-row mode currRow is left as it is.
		currPos = -1;
		if(size>0)
		{
			currRow=tabRows[0];
		}
	}

	/**
	 * 设置保存容器的大小capSize
	 * @param capSize capSize
	 */
	public final void setCapSize(int capSize){
		// Capacities of 0 or 1 are ignored, since a single row needs no array.
		if(capSize<=1)
		{
			return;
		}
		//如果容器没有生成，直接生成一个比较大的容器，不必根据增长因子慢慢增长,否则，用大的容量替换掉开始的容量
		if(tabRows==null)
		{
			tabRows = new DBTableRow[capSize];
		}else 
		{
			// A requested capacity no larger than the current array leaves the array unchanged;
			// this method only grows tabRows.
			if(capSize>tabRows.length)
			{
				int oldLength=tabRows.length;
				DBTableRow[] oldData=tabRows;
				tabRows = new DBTableRow[capSize];
			    System.arraycopy(oldData, 0, tabRows, 0, oldLength);
			}
		}
	    
	}

	/**
	 * 保留当前行的数据，转移到下一行数据记录中
	 */
	public final void insertNext()
	{
		// Fixed-step growth: the capacity goes 10, 20, 30 as rows are added.
		insertNext(INITROWSIZE,INCREASEROWSIZE);
	}

	/**
	 * 保留当前行的数据，转移到指定行的记录中
	 * @param position
	 */
	public final void insertNextPosition(final int position)
	{
		// With an empty current row, position 0 does nothing and any other position throws.
		if(isCurrEmpty())
		{
			if(position!=0)
			{
				throw new DBException("当前行数据为空不能执行，指定位置的插入操作");
			}else
			{
				return ;
			}
		}
		//以前大小的总量
		final int itmp=size();
		// itmp is the row count before the insert; positions 0..itmp are accepted, and position
		// itmp appends at the end.
		if(position>=0&&position<=itmp)
		{
			// Entering array mode: the single row is stored at index 0 and size becomes 1, which
			// still equals itmp, so the shift below covers the existing rows.
			if(size==0)
			{
				if(tabRows==null)
				{
					tabRows=new DBTableRow[INITROWSIZE];
				}
				//当前没有达到最大容器的数量,直接把当前数据存放进去
				tabRows[size++]=currRow;
			}
			
			if(size>=tabRows.length)
			{
				int oldLength=tabRows.length;
				// Grows by about half, with at least INCREASEROWSIZE more slots: 10 gives 15.5,
				// cast to 15, a step of 5 that is under 10, so 20; 30 gives 45, a step of 15, so
				// 45 is kept.
				int increment=(int)(oldLength*1.5f+0.5);
				
                int instance=(increment - oldLength);
				if(instance < INCREASEROWSIZE)
				{
					increment=oldLength+INCREASEROWSIZE;
				}
				DBTableRow[] oldData=tabRows;
				tabRows=new DBTableRow[increment];
			    System.arraycopy(oldData, 0, tabRows, 0, oldLength);
			}
			//起始下标等于旧容器插入位置
			System.arraycopy(tabRows, position, tabRows, position+1, itmp-position);
			//以前的数据依旧存在在currRow中，需要创建新的，不破坏以前插入的数据
			currRow=new DBTableRow(this);
			
			// The arraycopy above moved rows position..itmp-1 one slot to the right, e.g. with 3
			// rows and position 1, rows 1 and 2 go to 2 and 3. The new empty row then fills the
			// freed slot and becomes currRow, while the previous current row stays where it was.
			tabRows[position]=currRow;
		    size++;
		}else
		{
			throw new DBException("指定位置:"+position+";超出范围：0---"+itmp);
		}
	}

	/**
	 * 保留当前行的数据，转移到下一行数据记录中
	 * @param initSize
	 */
	public final void insertNext(final int initSize)
	{
		// initSize matters only when tabRows does not exist yet; later growth uses the fixed
		// INCREASEROWSIZE step.
		insertNext(initSize,INCREASEROWSIZE, true);
	}

	/**
	 * 保留当前行的数据，转移到下一行数据记录中
	 */
	public final void insertNextLoadFactor()
	{
		// Used by the populate methods and appendDataFromResultSet, which grow tabRows by a factor
		// of 1.5 with a step of at least INCREASEROWSIZE.
		insertNextLoadFactor(INITROWSIZE,1.5f, true);
	}

	/**
	 * 保留当前行的数据，转移到下一行数据记录中
	 * @param initSize
	 * @param increaseSize
	 */
	public final void insertNext(final int initSize,final int increaseSize)
	{
		insertNext(initSize,increaseSize, true);
	}
	
	/**
	 * 保留当前行的数据，转移到下一行数据记录中
	 * @param loadFactor
	 */
	public final void insertNextLoadFactor(float loadFactor)
	{
		insertNextLoadFactor(INITROWSIZE,loadFactor, true);
	}
	
	/**
	 * 保留当前行的数据，转移到下一行数据记录中
	 */
	private final void insertNextLoadFactor(final int initSize,float loadFactor,boolean checkEmpty)
	{
		// With checkEmpty, an empty current row is not stored, so the first insert into an empty
		// table just keeps filling currRow. This is how single-row mode begins.
		if(checkEmpty&&isCurrEmpty())
		{
			return;
		}
		// Second insert: the single row moves into a new array at index 0. Trace for populate:
		// first insert returns early and row 1 fills currRow; second insert stores it at 0,
		// appends a fresh row at 1, and ends with size 2 and currPos 1.
		if(size==0)
		{
			if(tabRows==null)
			{
				tabRows=new DBTableRow[initSize];
			}
			//当前没有达到最大容器的数量,直接把当前数据存放进去
			tabRows[size++]=currRow;
		}
		
		if(size>=tabRows.length)
		{
			int oldLength=tabRows.length;
			// Example with loadFactor 1.2 and capacity 10: 12.5 casts to 12, a step of 2 under
			// INCREASEROWSIZE, so the new capacity is 20.
			int increment=(int)(oldLength*loadFactor+0.5);
			
            int instance=(increment - oldLength);
			if(instance < INCREASEROWSIZE)
			{
				increment=oldLength+INCREASEROWSIZE;
			}
							
			DBTableRow[] oldData=tabRows;
			tabRows=new DBTableRow[increment];
		    System.arraycopy(oldData, 0, tabRows, 0, oldLength);
		}
		
		// The new row always goes after the last stored row and the cursor moves onto it, wherever
		// the cursor was before.
		currRow=new DBTableRow(this);
		tabRows[size++]=currRow;
		currPos=size-1;
	}
	
	/**
	 * 保留当前行的数据，转移到下一行数据记录中
	 */
	private final void insertNext(final int initSize,final int increaseSize,boolean checkEmpty)
	{
		if(checkEmpty&&isCurrEmpty())
		{
			return;
		}
		if(size==0)
		{
			if(tabRows==null)
			{
				tabRows=new DBTableRow[initSize];
			}
			//当前没有达到最大容器的数量,直接把当前数据存放进去
			tabRows[size++]=currRow;
		}
		
		if(size>=tabRows.length)
		{
			int oldLength=tabRows.length;
		    // Growth by a fixed increaseSize, e.g. 10 becomes 20 when increaseSize is 10.
		    int increment=oldLength + increaseSize;
			DBTableRow[] oldData=tabRows;
			tabRows=new DBTableRow[increment];
		    System.arraycopy(oldData, 0, tabRows, 0, oldLength);
		}
		
		currRow=new DBTableRow(this);
		tabRows[size++]=currRow;
		currPos=size-1;
	}

	/**
	 * 当前数据是空白的吗？
	 * 如果只有一条数据，当前数据可能是空白，也可能不是
	 * @return
	 */
	public final boolean isCurrEmpty()
	{
		return currRow.isCurrEmpty();
	}
	
	/**
	 * 当前行数据与之前同一操作的行数据是否相同,必须要求位置在第二或第二行以后
	 * @return
	 */
	public final boolean equalsPreField()
	{
		// The position checks run before the willDo check, so a cursor on row 0, or a table with
		// fewer than two rows, returns false whatever the operation code.
		if(currPos>0&&tabRows!=null)
		{
			if(size>1)
			{
				int currWillDo=getWillDo();
		    	if(currWillDo==TABINSERTDO||currWillDo==TABUPDATEDO||currWillDo==TABDELETEDO)
		    	{
		    		int itmp=currPos;
			    	DBTableRow preRow=tabRows[--itmp];
			    	// Walks back from the row before the cursor to the nearest row with the same
			    	// willDo, stopping at row 0. Example: codes [1,2,1] with the cursor on row 2
			    	// skip row 1 and compare row 2 with row 0; if no earlier row matches, the
			    	// result is false.
			    	while(preRow.getWillDo()!=currWillDo&&itmp>0)
			    	{
			    		preRow=tabRows[--itmp];
			    	}
			    	if(preRow.getWillDo()==currWillDo)
			    	{
			    		return currRow.equalsField(preRow);
			    	}else
			    	{
			    		return false;
			    	}
		    	}else
		    	{
		    		throw new DBException("不是当前行不是新增，修改，删除操作，不能调用此方法");
		    	}
			}else
			{
				return false;
			}
		}else
		{
			return false;
		}
	}
	
	protected void getTabDesc(Writer sbf) throws IOException 
	{
		// Writes currPos unchanged, so a cursor before the first row prints as -1, while RowSize
		// comes from size() and counts a single current row as 1.
		if(invokerInfo!=null)
		{
			sbf.append(invokerInfo).append(';');
		}
		sbf.append("Table Name:").append(tableName)
		.append("\tKey FieldName:").append(keyField).append('\n');
		sbf.append("RowSize:").append(String.valueOf(size()))
		.append("\t CurrPos:").append(String.valueOf(currPos));
	}
	
	/**
	 * 预测自己toString占有的长度
	 * @return
	 */
	public int guessToStringSize()
	{
		int rowSize=this.size();
		// Rows are capped at 1000 to match the toString output limit. For example, 50 rows of 4
		// columns give 80 + 50*4*20 = 4080 characters.
		if(rowSize>1000)
		{
			rowSize=1000;
		}
		return 80+rowSize*colInfor.size()*20;
	}
	
	public void toRowsString(Writer sbf,boolean printTabDesc) throws IOException
	{
		if(printTabDesc)
		{
			getTabDesc(sbf);
			sbf.append("\r\n");
		}
		// Writes a header of column names, then one line per row with tab-separated values and a
		// "(willDo:n)" suffix when the row's code is nonzero; the finally block restores the
		// cursor even if the writer throws.
		int colCnt=colInfor.size();
		for(int i=0;i<colCnt;i++)
		{
			sbf.append(colInfor.get(i)).append("\t\t");
		}
		int oldIndex=getIndex();
		if(beforeFirst())
		{
			oldIndex=-1;
		}
		try
		{
			reset();
			while(next())
			{
				sbf.append("\r\n");
				for(int i=0;i<colCnt;i++)
				{
					sbf.append(getFieldValue(i)).append("\t\t");
				}
				int currWillDo=getWillDo();
				if(currWillDo!=0)
				{
					sbf.append("(willDo:").append(String.valueOf(getWillDo())).append(")");
				}
			}
		}finally
		{
			moveTo(oldIndex);	
		}
	}
	
	public void toString(Writer sbf) throws IOException
	{
		int oldIndex=getIndex();
		if(beforeFirst())
		{
			oldIndex=-1;
		}
		try
		{
			getTabDesc(sbf);
		    sbf.append('\n');
		    
		    // At most 1000 rows are printed, each as its index and the row's own text; a further
		    // 1500 rows would appear only as "rest[1500] truncated". getSelf moves the cursor, so
		    // it is restored in finally.
		    int itmp=size();
		    final int finalOutRow=itmp<=1000?itmp:1000;
		    for(int i=0;i<finalOutRow;i++)
		    {
		    	getSelf(i);
		    	sbf.append(String.valueOf(i)).append('\t');
		    	getCurrRow().toString(sbf);
		    	sbf.append("\n");
		    }
		    if(finalOutRow<itmp)
		    {
		    	sbf.append("......rest[").append(String.valueOf(itmp-finalOutRow)).append("] truncated......\n");
		    }
		}finally
		{
			moveTo(oldIndex);   
		}
		
	}
	
	public String toString()
	{
		// toString(Writer) declares IOException, which is wrapped in a RuntimeException here; the
		// buffer starts at the guessed size.
		StringWriter sbf = new StringWriter(this.guessToStringSize());
		try
		{
			toString(sbf);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return sbf.toString();
	}
	
	/**
	 * 获取连续的指定列值
	 * @param fieldName
	 * @param delim
	 * @return
	 */
	public final String getColumnValues(final String fieldName,final String delim)
	{
		return getColumnValues(getColInfor().indexOf(fieldName), delim);
	}
	
	/**
	 * 获取连续的指定列值
	 * @param fieldIndex:字段索引
	 * @param delim			 ：分隔符
	 * @return
	 */
	public final String getColumnValues(final int fieldIndex,final String delim)
	{
		// Leaves the cursor on the last row. A null value becomes "", and the delimiter is added
		// only once the buffer is non-empty, so leading empty values vanish: null,"a","b" gives
		// "a,b" while "a",null,"b" gives "a,,b".
		int itmp=size();
		StringBuffer sbf = new StringBuffer(itmp*10);
		reset();
		while(next())
		{
			String stmp = getFieldValue(fieldIndex);
			if(null==stmp)
			{
				stmp = "";
			}
			if(sbf.length()>0)
			{
				sbf.append(delim).append(stmp);
			}else
			{
				sbf.append(stmp);
			}
		}
		return sbf.toString();
	}
	
	/**
	 * 获取符合过滤条件的指定列,连续的值
	 * @param fltField ：过滤列名
	 * @param fltValue ：过滤列值
	 * @param fieldName：目标列名
	 * @param delim		 ：分隔符
	 * @return 目标类连续值
	 */
	public final String getColumnFilterValues(final String fltField,final String fltValue,final String fieldName,final String delim)
	{
		DBTableColumn tabcol=getColInfor();
		return getColumnFilterValues(tabcol.indexOf(fltField), fltValue,tabcol.indexOf(fieldName), delim);
	}
	
	/**
	 * 获取符合过滤条件的指定列,连续的值
	 * @param fltIndex   ：过滤字段索引
	 * @param fltValue   ：过滤字段值
	 * @param fieldIndex :目标字段索引
	 * @param delim			 ：分隔符
	 * @return 目标类连续值
	 */
	public final String getColumnFilterValues(final int fltIndex,final String fltValue,final int fieldIndex,final String delim)
	{
		int itmp=size();
		StringBuffer sbf = new StringBuffer(itmp*5);
		reset();
		while(next())
		{
			// A null fltValue selects rows whose filter field is null; any other value needs
			// String equality. Selected values follow the same empty-value and delimiter rule as
			// getColumnValues.
			String stmp = getFieldValue(fltIndex);
			boolean b = false;
			if(fltValue == null)
			{
				if(stmp == null)
				{
					b = true;
				}
				else
				{
					b = false;
				}
			}
			else
			{
				b = fltValue.equals(stmp);
			}
			if(b)
			{
				stmp = getFieldValue(fieldIndex);
				if(null==stmp)
				{
					stmp = "";
				}
				if(sbf.length()>0)
				{
					sbf.append(delim).append(stmp);
				}else
				{
					sbf.append(stmp);
				}
			}
		}
		return sbf.toString();
	}
	
	public static Object dbToTabObjValue(Object dbValue) throws SQLException
	{
		// Converts a raw JDBC value by its Java class alone: Blob, InputStream and byte[] become
		// DBBlob, Clob becomes String, and anything else, including null, is returned as it is.
		if(dbValue==null)
		{
			return null;
		}else 
		{
		    if(dbValue instanceof Blob)
		    {
		    	Blob blob=(Blob)dbValue;
		    	return new DBBlob(blob);
		    }else if(dbValue instanceof Clob)
		    {
		    	Clob clob=(Clob)dbValue;
		    	// JDBC Clob positions start at 1, so getSubString(1, len) returns the whole text;
		    	// the long length is narrowed to int.
		    	int len=(int)clob.length();
		    	return clob.getSubString(1, len);
		    }else if(dbValue instanceof InputStream)
		    {
		    	return new DBBlob((InputStream)dbValue,true);
		    }else if(dbValue instanceof byte[])
		    {
		    	return new DBBlob((byte[])dbValue);
		    }
		    else
		    {
		    	return dbValue;
		    }
		}
	}
	
	public static Object dbToTabObjValue(Object dbValue,int dbType) throws SQLException
	{
		// The SQL type picks the conversion, so, unlike the untyped version, a byte[] read from a
		// BLOB column passes through unchanged, and a LONGVARBINARY value that is neither byte[]
		// nor InputStream throws.
		if(dbValue==null)
		{
			return null;
		}else 
		{
			switch(dbType)
			{
			case Types.CLOB :
			case Types.NCLOB :
			{
				if(dbValue instanceof Clob)
			    {
			    	Clob clob=(Clob)dbValue;
			    	//getSubString(long pos, int len)
			    	int len=(int)clob.length();
			    	return clob.getSubString(1, len);
			    }else
			    {
			    	return dbValue;
			    }
			}
			case Types.BLOB :
			{
				if(dbValue instanceof Blob)
			    {
			    	Blob blob=(Blob)dbValue;
			    	return new DBBlob(blob);
			    }else
			    {
			    	return dbValue;
			    }
			}
			case Types.LONGVARBINARY :
		    {
				if(dbValue instanceof byte[])
			    {
			    	return new DBBlob((byte[])dbValue);
			    }else if(dbValue instanceof InputStream)
			    {
			    	return new DBBlob((InputStream)dbValue,true);
			    }else
			    {
			    	throw new DBException("unsupported java class["+dbValue.getClass()+"] to LONGVARBINARY");
			    }
		    }
			default:return dbValue;
			}
		}
	}
	
	public void setTableFieldValue(ResultSet rs,int fieldIndex,int objIndex)
	{
		try
		{
			Object objvalue=null;
			// fieldIndex is the 1-based JDBC column and objIndex the 0-based table column; the
			// column's stored SQL type picks the ResultSet getter, e.g. DATE reads through getDate
			// and LONGVARBINARY through getBinaryStream.
			int fieldType=colInfor.getType(objIndex);
		    switch(fieldType)
		    {
			    case Types.INTEGER:
			    case Types.SMALLINT:
			    case Types.BIGINT:
			    case Types.CHAR:
			    case Types.NUMERIC:
			    case Types.DECIMAL:
			    case Types.VARCHAR:
			    case Types.REAL:
			    case Types.FLOAT:
				case Types.DOUBLE:
				case Types.LONGVARCHAR:
				case Types.CLOB:
			    {
			    	objvalue=rs.getObject(fieldIndex);
			    	break;
			    }
			    case Types.DATE:
			    {
			    	objvalue=rs.getDate(fieldIndex);
			    	break;
			    }
			    case Types.TIME:
			    {
			    	objvalue=rs.getTime(fieldIndex);
			    	break;
			    }
			    case Types.TIMESTAMP:
			    {
			    	objvalue=rs.getTimestamp(fieldIndex);
			    	break;
			    }
			    case Types.LONGVARBINARY:
			    {
			    	objvalue=rs.getBinaryStream(fieldIndex);
			    	break;
			    }
			    default:
			    {
			    	objvalue=rs.getObject(fieldIndex);
			    	break;
			    }
		    }
		    // Null values skip conversion and are stored as null; others go through the typed
		    // dbToTabObjValue, which wraps a LONGVARBINARY stream in a DBBlob.
		    if(objvalue != null){
		    	objvalue = DBTableObject.dbToTabObjValue(objvalue,colInfor.getType(objIndex));
		    }
		    setFieldValue(objIndex, objvalue);
		}catch(SQLException se)
		{
			throw new DBException(se);
		}
	}
	
	/**
	 * 获取表的模板,提供populate(ResultSet ,int ) 调用此方法，确保populate 代码的一致性
	 * @param rs
	 * @return
	 */
	public final static DBTableObject getTabObjMetaFromResultSet(ResultSet rs)
	{
		// Builds an empty table from metadata alone. Labels are upper-cased, so a label userName
		// becomes the column USERNAME, and the type and display size of each column are kept.
		try
		{
		    ResultSetMetaData rstm = rs.getMetaData();
			int colCnt = rstm.getColumnCount();
			//ResultSet的列序号是从1开始的
			String fields[] = new String[colCnt];
			int types[] = new int[colCnt];
		    for(int i = 1; i <= colCnt; i++)
		    {
		    	int j=i-1;
		    	fields[j] = rstm.getColumnLabel(i).toUpperCase();
		    	types[j] = rstm.getColumnType(i);
		    }
		    DBTableObject tabObj=new DBTableObject(fields,types);
		    DBTableColumn colInfo=tabObj.getColInfor();
		    for(int i = 1; i <= colCnt; i++)
		    {
		    	colInfo.setFieldSize(i-1, rstm.getColumnDisplaySize(i));
		    }
		    return tabObj;
		}catch(SQLException se)
		{
			throw new DBException(se);
		}
	}
	
	/**
	 * getTabObjMetaFromResultSet multi PK
	 * get 读数据，转入DBTableObject_MultiKey
	 * @param rs
	 * @return
	 */
	public static DBTableObject_MultiKey getTabObjMultiKeyMetaFromResultSet(ResultSet rs)
	{
		// Same name and type handling as getTabObjMetaFromResultSet, but it returns a
		// DBTableObject_MultiKey and records no display sizes.
		try
		{
		    ResultSetMetaData rstm = rs.getMetaData();
			int colCnt = rstm.getColumnCount();
			//ResultSet的列序号是从1开始的
			String fields[] = new String[colCnt];
			int types[] = new int[colCnt];
		    for(int i = 1; i <= colCnt; i++)
		    {
		    	int j=i-1;
		    	fields[j] = rstm.getColumnLabel(i).toUpperCase();
		    	types[j] = rstm.getColumnType(i);
		    }
		    return new DBTableObject_MultiKey(fields,types);
		}catch(SQLException se)
		{
			throw new DBException(se);
		}
	}
	
	/**
	 * 提供populate(ResultSet ,int ) 调用此方法，确保populate 代码的一致性
	 * @param rs
	 * @return
	 */
	public final static DBTableObject populate(ResultSet rs)
	{
		try
		{
			// Reads every remaining row; the final reset leaves the cursor before the first row,
			// so callers can start with next().
			DBTableObject obj = DBTableObject.getTabObjMetaFromResultSet(rs);
			int colCnt = obj.getColInfor().size();
			while(rs.next())
			{
				obj.insertNextLoadFactor();
				for(int i = 0; i < colCnt; i++)
			    {
					obj.setTableFieldValue(rs, i+1, i);
			    }
			}
			obj.reset();
			return obj;
		}catch(SQLException se)
		{
			throw new DBException(se);
		}
		
	}
	
	/**
	 * @return reqMultiTab = true return {@link DBTableObject_MultiKey} otherwise  {@link DBTableObject}
	 */
	public final static DBTableObject populate(ResultSetWrapperContext context,boolean reqMultiTab)
	{
		try
		{
			ResultSet rs=context.getResultSet();
			
			// A null connection config turns off both SQL logging and the row limit.
			ConnectionCfg connCfg=context.getConnCfg();
			DBTableObject obj=null;
			if(!reqMultiTab)
			{
				obj=getTabObjMetaFromResultSet(rs);
			}else
			{
				obj=getTabObjMultiKeyMetaFromResultSet(rs);
			}
			int colCnt = obj.getColInfor().size();
		    // rowCnt is 1-based. SQL is logged every getLogSqlRowCnt rows, which must be non-zero
		    // for the modulo. Reading row getLargeRowCnt+1 throws, unless the count is 0 or less.
		    int rowCnt=1;
			while(rs.next())
			{
				if(connCfg!=null)
				{
					 // The check runs before the row is stored, e.g. with getLogSqlRowCnt 500 the
					 // SQL is logged while reading rows 500 and 1000.
					 if(rowCnt%connCfg.getLogSqlRowCnt()==0)
					 {
					    context.logSql();
					 }
					 if(connCfg.getLargeRowCnt()>0 && rowCnt>connCfg.getLargeRowCnt())
					 {
						 context.logSql(connCfg.getLargeRowCnt());
						 throw new DBException("fetch "+connCfg.getLargeRowCnt()+" records,it is forbidden");
					 }
				}
				
				obj.insertNextLoadFactor();
				for(int i = 0; i < colCnt; i++)
			    {
					obj.setTableFieldValue(rs, i+1, i);
			    }
				rowCnt++;
			}
			obj.reset();
			return obj;
		}catch(SQLException se)
		{
			throw new DBException(se);
		}
		
	}
	
	/**
	 * 提供populate(ResultSet ,int ) 调用此方法，确保populate 代码的一致性
	 * @param context
	 * @return
	 */
	public final static DBTableObject populate(ResultSetWrapperContext context)
	{
		return populate(context,false);
	}
	
	/**
	 * return data
	 * @param rs
	 * @param recCnt:1--->n
	 * @return
	 */
	public final static DBTableObject populate(ResultSet rs,int recCnt)
	{
		try
		{
			DBTableObject obj = DBTableObject.getTabObjMetaFromResultSet(rs);
			int colCnt = obj.getColInfor().size();
			
			// A recCnt of 0 or less returns the columns with no rows, and the result set is not
			// read.
			if(recCnt<=0)
			{
				return obj;
			}
			int cnt=1;
			while(rs.next())
			{
				obj.insertNextLoadFactor();
				for(int i = 0; i < colCnt; i++)
			    {
					obj.setTableFieldValue(rs, i+1, i);
			    }
				// cnt counts rows already stored plus one, so exactly recCnt rows are kept: with
				// recCnt 2, row 1 raises cnt to 2, and row 2 raises it to 3 and ends the loop.
				if((++cnt)>recCnt)
				{
					break;
				}
			}
			obj.reset();
			return obj;
		}catch(SQLException se)
		{
			throw new DBException(se);
		}
		
	}
	
	/**
	 * return data
	 * @param rs
	 * @param needMoveCursor
	 * @param rpi
	 * @return
	 */
	public final static DBTableObject populate(ResultSet rs,boolean needMoveCursor,RecPageInfor rpi)
	{
		// Without paging information the whole result set is read through populate(rs).
		if(rpi==null)
		{
			return populate(rs);
		}
		try
		{
			DBTableObject obj = DBTableObject.getTabObjMetaFromResultSet(rs);
			int colCnt = obj.getColInfor().size();
			if(rpi.getIPage()>1&&needMoveCursor)
			{
				// Positions on the last row of the previous page so the next next() yields the
				// page's first row, e.g. page 3 with 20 per page calls absolute(40) and reads rows
				// 41 to 60.
				rs.absolute((rpi.getIPage()-1)*rpi.getCntPerPage());
			}
			// The array is sized for one page up front, so insertNext does not have to grow it
			// while reading this page.
			obj.setCapSize(rpi.getCntPerPage());
			for(int j=1;j<=rpi.getCntPerPage();j++)
			{
				if(rs.next())
				{
					obj.insertNext();
				}else
				{
					break;
				}
				for(int i = 0; i < colCnt; i++)
			    {
					obj.setTableFieldValue(rs, i+1, i);
			    }
			}
			obj.reset();
			return obj;
		}catch(SQLException se)
		{
			throw new DBException(se);
		}
		
	}
	
	/**
	 * 将ResultSet的数据追加到当前表中，缺少的列会自动添加
	 * @param rs
	 */
	public final void appendDataFromResultSet(ResultSet rs)
	{
		try
		{
		    // Maps each result-set column to a table column, adding missing ones; only newly added
		    // columns take their SQL type from the metadata, while existing columns keep theirs.
		    ResultSetMetaData rstm = rs.getMetaData();
			int colCnt = rstm.getColumnCount();
			int fieldIndexs[]=new int[colCnt];
		    for(int i = 1; i <= colCnt; i++)
		    {
		    	String field = rstm.getColumnLabel(i).toUpperCase();
		    	int itmp=getColInfor().indexOfNoThrow(field);
		    	if(itmp==-1)
		    	{
		    		itmp=getColInfor().indexOf(field,true);
		    		getColInfor().setType(itmp, rstm.getColumnType(i));
		    	}
		    	fieldIndexs[i-1]=itmp;
		    }
			while(rs.next())
			{
				// New rows always go after the existing ones, whatever the cursor position was;
				// the reset below leaves the cursor before the first row.
				insertNextLoadFactor();
				for(int i = 0; i < colCnt; i++)
			    {
					setTableFieldValue(rs, i+1, fieldIndexs[i]);
			    }
			}
			reset();
		}catch(SQLException se)
		{
			throw new DBException(se);
		}
		
	}
	/**
	 * 复制其他数据的值操作
	 * @param fields
	 * @param srcRowIndex
	 */
	public final void copyFieldValues(final String[] fields,int srcRowIndex)
	{
		// getChild reads the source row without moving the cursor; the values of the same-named
		// fields are then copied into the current row, and a bad srcRowIndex throws
		// IndexOutOfBoundsException.
		int oldIndex=getIndex();
		DBTableRow rowTmp=getChild(srcRowIndex);
		moveTo(oldIndex);
		setFieldValues(fields, fields, rowTmp);
	}
	
	/**
	 * 设置请求参数值操作
	 * @param fields
	 * @param paramNames
	 * @param request
	 */
	public final void setFieldValues(final String[] fields,final String[] paramNames,final ServletRequest request)
	{
		// A length mismatch is rejected before any field is set; a request parameter that is
		// absent yields null through getParameter and is stored as such.
		if(fields.length!=paramNames.length)
		{
			throw new DBException("对应字段数组的个数必须相等");
		}
		for(int i=0;i<fields.length;i++)
		{
			setFieldValue(fields[i], request.getParameter(paramNames[i]));
		}
	}
	
	/**
	 * 设置请求参数值操作
	 * @param fields
	 * @param srcFields
	 * @param srcMap
	 */
	public final void setFieldValues(final String[] fields,final String[] srcFields,final Map<String, ?> srcMap)
	{
		if(fields.length!=srcFields.length)
		{
			throw new DBException("对应字段数组的个数必须相等");
		}
		for(int i=0;i<fields.length;i++)
		{
			// A key missing from the map yields null from Map.get and is stored as a null field
			// value.
			setFieldValue(fields[i], srcMap.get(srcFields[i]));
		}
	}
	
	/**
	 * 设置SQL返回值
	 * @param fields
	 * @param rsFields
	 * @param rs
	 */
	public final void setFieldValues(final String[] fields,final String[] rsFields,final ResultSet rs)
	{
		if(fields.length!=rsFields.length)
		{
			throw new DBException("对应字段数组的个数必须相等");
		}
		for(int i=0;i<fields.length;i++)
		{
			try{
				// Values are read by column label and converted by class through the untyped
				// dbToTabObjValue.
				Object dbValue=rs.getObject(rsFields[i]);
				dbValue=dbToTabObjValue(dbValue);
				setFieldValue(fields[i],dbValue);
			}catch(SQLException e)
			{
				throw new DBException(e);
			}
		}
	}
	
	/**
	 * 存在commons-beanutils时，通过反射调用其属性读写方法
	 */
	private static volatile Boolean beanUtilsExist=null;
	/**
	 * Cached BeanUtils methods; each stays null when the class is absent or lacks a method with
	 * that signature.
	 */
	private static Method getPropertyMethd;
	private static Method setPropertyMethd;
	/**
	 * Double-checked locking on the volatile flag makes the lookup run once per class. The class
	 * is loaded through the current thread's context class loader, so the first caller's loader
	 * decides the cached result.
	 */
	private void checkBeanUtils()
	{
		if(beanUtilsExist==null)
		{
			synchronized(DBTableObject.class)
			{
				if(beanUtilsExist==null)
				{
					String clsName="org.apache.commons.beanutils.BeanUtils";
					try 
					{
						Class<?> cls=Thread.currentThread().getContextClassLoader().loadClass(clsName);
						// The flag is set after the Method lookups, so a missing getProperty or
						// setProperty leaves the flag TRUE with a null Method, and that path falls
						// back too.
						Class<?>[] getPropParamArr=new Class[2];
						getPropParamArr[0]=Object.class;
						getPropParamArr[1]=String.class;
						try 
						{
							getPropertyMethd = cls.getMethod("getProperty", getPropParamArr);
						} catch (SecurityException e) 
						{
							;
						} catch (NoSuchMethodException e) 
						{
							;
						}
						Class<?>[] setPropParamArr=new Class[3];
						setPropParamArr[0]=Object.class;
						setPropParamArr[1]=String.class;
						setPropParamArr[2]=Object.class;
						try 
						{
							setPropertyMethd = cls.getMethod("setProperty", setPropParamArr);
						} catch (SecurityException e) 
						{
							;
						} catch (NoSuchMethodException e) 
						{
							;
						}
						beanUtilsExist=Boolean.TRUE;
					} catch (ClassNotFoundException e) 
					{
						beanUtilsExist=Boolean.FALSE;
					}
				}
			}
		}
	}
	
	/**
	 * BeanUtils.getProperty is static, hence the null receiver. Checked reflection exceptions,
	 * including InvocationTargetException wrapping anything BeanUtils throws, are rethrown inside
	 * a RuntimeException; ObjUtil is used when the method was not found.
	 */
	protected Object getProperty(Object beanObj,String propName)
	{
		checkBeanUtils();
		if(getPropertyMethd!=null)
		{
			try {
				return getPropertyMethd.invoke(null, beanObj, propName);
			} catch (Exception e) {
				if(e instanceof RuntimeException)
				{
					throw (RuntimeException)e;
				}else
				{
					throw new RuntimeException(e);
				}
			}
		}else
		{
			return ObjUtil.getObjPropValue(beanObj, null, propName);
		}
	}
	
	/**
	 * Same dispatch as getProperty; with the ObjUtil fallback, a NoSuchFieldException for an
	 * unknown property is rethrown as a RuntimeException.
	 */
	protected void setBeanProperty(Object beanObj,String propName,Object propValue)
	{
		checkBeanUtils();
		if(setPropertyMethd!=null)
		{
			try {
				setPropertyMethd.invoke(null, beanObj, propName, propValue);
			} catch (Exception e) {
				if(e instanceof RuntimeException)
				{
					throw (RuntimeException)e;
				}else
				{
					throw new RuntimeException(e);
				}
			}
		}else
		{
			try {
				ObjUtil.setObjPropValue(beanObj, null, propName, propValue);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	
	/**
	 * 设置JavaBean属性型函数值操作
	 * @param fields         ：表格字段列表
	 * @param beanPropertys  : Java Bean 属性列表
	 * @param beanObj        ：Java Bean 对象
	 */
	public final void setFieldValues(final String[] fields,final String[] beanPropertys,final Object beanObj)
	{
		// After the length check, each bean property is read and written into the field at the
		// same array index of the current row.
		if(fields.length!=beanPropertys.length)
		{
			throw new DBException("对应字段数组的个数必须相等");
		}
		for(int i=0;i<fields.length;i++)
		{
			setFieldValue(fields[i],getProperty(beanObj, beanPropertys[i]));
		}
	}
	
	/**
	 * 将字段值设置到javaBean属性中
	 * @param fields         ：表格字段列表
	 * @param beanPropertys  : Java Bean 属性列表
	 * @param beanObj        ：Java Bean 对象
	 */
	public final void fillBean(final String[] fields,final String[] beanPropertys,final Object beanObj)
	{
		// The reverse of setFieldValues with a bean: each field of the current row is written into
		// the bean property at the same index.
		if(fields.length!=beanPropertys.length)
		{
			throw new DBException("对应字段数组的个数必须相等");
		}
		for(int i=0;i<fields.length;i++)
		{
			setBeanProperty(beanObj, beanPropertys[i],getFieldObject(fields[i]));
		}
	}

	public final int size()
	{
		// In array mode size is the count. In single-row mode a non-empty currRow counts as 1 and
		// an empty one as 0, so a table with one filled row reports 1 while the size field is 0.
		if(size>0)
		{
			return size;
		}else
		{
			//如果当前数据可用,那么它的数量是1,否则是0
			if(isCurrEmpty())
			{
				return 0;
			}else
			{
				return 1;
			}
		}
	}

	public final boolean contains(Object o) 
	{
		if(o==null||!(o instanceof DBTableRow))
		{
			return false;
		}else 
		{
			// currRow is checked first, which is the only place a row can be found in single-row
			// mode; array rows are then compared with equals.
			if(o.equals(currRow))
			{
				return true;
			}
			if(tabRows!=null)
			{
				for(int i=0;i<size;i++)
				{
				    if(tabRows[i].equals(o))
				    {
				    	return true;
				    }
				}
				return false;
			}else
			{
				return false;
			}
		}
	}

	public final Iterator<DBTableRow> iterator() {
		return new Itr();
	}

	public final Object[] toArray() {
		// The array always has size() slots; in single-row mode its only element is currRow.
		int len=size();
		DBTableRow[] dbRows=new DBTableRow[len];
		if(len>0)
		{
			if(size==0)
			{
				dbRows[0]=currRow;
			}else
			{
				System.arraycopy(tabRows, 0, dbRows, 0, len);
			}
		}
		return dbRows;
	}

	@SuppressWarnings({ "unchecked", "hiding" })
	public final <T> T[] toArray(T[] arr) 
	{
		if(arr instanceof DBTableRow[])
		{
			int len=size();
			// An array of exactly size() length is filled in place. Any other length gets a fresh
			// DBTableRow[] from toArray, so a larger array is not filled, and arrays of other
			// component types are rejected.
			if(len==arr.length)
			{
				if(len>0)
				{
					if(size==0)
					{
						T row=(T)currRow;
						arr[0]=row;
					}else
					{
						System.arraycopy(tabRows, 0, arr, 0, len);
					}
				}
				return arr;
			}else
			{
				//先不考虑数组的容量比较大的情况
				Object[] array=toArray();
				return (T[])array;
			}
		}else
		{
			throw new UnsupportedOperationException("只能返回DBTableRow[]");
		}
	}

	public final boolean add(DBTableRow row) {
		if(row==null)
		{
			throw new NullPointerException();
		}
		if (row instanceof DBTableRow)
		{
		    DBTableRow tabRow=row;
		    // The row must use this table's own DBTableColumn instance; an equal but separate
		    // column set is rejected.
		    if(tabRow.getColInfor()==colInfor)
		    {
		    	// insertNext appends an empty slot, or does nothing when the current row is empty,
		    	// and the given row then takes its place: on an empty table the row becomes the
		    	// single current row, otherwise it fills the new array slot at currPos.
		    	insertNext();
				tabRow.tabObj=this;
				currRow=tabRow;
				if(size>0&&currPos>=0)
				{
					tabRows[currPos]=tabRow;
				}
				return true;
		    }else
		    {
				throw new IllegalArgumentException("追加的DBTableRow的列元信息必须与当前对象的列元信息是同一个");
		    }
		}else
		{
		    throw new ClassCastException("only add DBTableRow object!but it's "+row.getClass().toString());
		}
	}

	public final boolean remove(Object o) {
		throw new UnsupportedOperationException("");
	}

	public final boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException("");
	}

	public final boolean addAll(Collection<? extends DBTableRow> c) {
		throw new UnsupportedOperationException("");
	}

	public final boolean addAll(int index, Collection<? extends DBTableRow> c) {
		throw new UnsupportedOperationException("");
	}

	public final boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("");
	}

	public final boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("");
	}

	public final void clear() {
		// Drops the array and empties the existing currRow in place instead of replacing it, so
		// the table returns to single-row mode.
		size=0;
		currPos = -1;
		tabRows=null;
		currRow.clear();
	}
	
	/**
	 * 清除全部字段里的备用值
	 */
	public final void clearAllCacheStr()
	{
		int index=getIndex();
		try
		{
			reset();
			while(next())
			{
				currRow.clearCacheStr();
			}
		}finally
		{
			moveTo(index);
		}
	}
	
	public final void clearCacheStr()
	{
		currRow.clearCacheStr();
	}

	public final DBTableRow get(int index) 
	{
		// Reads a row without moving the cursor, unlike getSelf.
		return getChild(index);
	}
	
	/**
	 * 移动到对应的位置，返回自己
	 * @param index
	 * @return
	 */
	public final DBTableObject getSelf(int index)
	{
		// Moves the cursor and returns this table, so getters can be chained, e.g.
		// tab.getSelf(2).getFieldValue("NAME") reads row 2.
		int sizetmp=size();
		if(index>=0&&index<sizetmp)
		{
			moveTo(index);
			return this;
		}else
		{
		    throw new IndexOutOfBoundsException("Index: "+index+", Size: "+sizetmp);
		}
	}
	public final DBTableRow getChild(int index)
	{
		// In single-row mode only index 0 exists, and only while currRow holds data; an empty
		// table reports size 0 in its exception.
		if(index<0)
		{
		    throw new IndexOutOfBoundsException("Index: "+index);
		}
		if(size>0)
		{
			if(index>=size)
			{
			    throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
			}else
			{
				return tabRows[index];
			}
		}else
		{
			if(isCurrEmpty())
			{
			    throw new IndexOutOfBoundsException("Index: "+index+", Size: 0");
			}else
			{
				if(index==0)
				{
					return currRow;
				}else
				{
				    throw new IndexOutOfBoundsException("Index: "+index+", Size: 1");
				}
			}
		}
	}

	public final DBTableRow set(int index, DBTableRow tabRow) {
		throw new UnsupportedOperationException("");
	}
	public final void add(int index, DBTableRow tabRow) {
		throw new UnsupportedOperationException("");
	}
	
	public final DBTableRow remove(int index) 
	{
		int isize=size();
		if(index<0||index>=isize)
		{	
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+isize);
		}
		//返回删除的数据
		DBTableRow removeRow=getChild(index);
		if(size>0)
		{
			//移动的数据不用前移
			int numMoved=isize-index-1;
			if(numMoved>0)
			{
		        System.arraycopy(tabRows,index+1,tabRows,index,numMoved);
			}
			tabRows[--isize]=null;
			size--;
			if(index<=currPos)
			{
				currPos--;
			}
			// Removing the last array row installs a fresh empty current row; a table left with
			// one row stays in array mode with size 1.
			if(size==0)
			{
				currRow=new DBTableRow(this);
			}else
			{
				currRow=tabRows[currPos>=0?currPos:0];
			}
		}else
		{
			// Single-row mode: removing row 0 replaces currRow with a fresh empty row and returns
			// the removed one.
			if(index!=0)
			{
				throw new IndexOutOfBoundsException("Index: "+index+", Size: "+isize);
			}else
			{
				currRow=new DBTableRow(this);
			}
		}
		return removeRow;
	}

	public final int indexOf(Object o) {
		throw new UnsupportedOperationException("");
	}

	public final int lastIndexOf(Object o) {
		throw new UnsupportedOperationException("");
	}

	public final ListIterator<DBTableRow> listIterator() {
		throw new UnsupportedOperationException("");
	}

	public final ListIterator<DBTableRow> listIterator(int index) {
		throw new UnsupportedOperationException("");
	}

	public final List<DBTableRow> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException("");
	}

	public final boolean isEmpty() {
		if(size>0)
		{
			return false;
		}else
		{
			return isCurrEmpty();
		}
	}

	public final Object getData() {
		return data;
	}

	public final void setData(Object value) {
		this.data=value;
	}
	
	/**
	 * Per-row user data on the current row, separate from the table-wide value held by getData.
	 */
	public final Object getCurrData() {
		return currRow.getData();
	}

	public final void setCurrData(Object value) {
		currRow.setData(value);
	}
	
	public final String[] getLocateFields()
	{
		return this.locateFields;
	}
	
	public final void setLocateFields(final String[] fields)
	{
		this.locateFields=fields;
	}
	
	public String getFieldReplaceValue(String fieldName) 
	{
		return currRow.getFieldReplaceValue(fieldName);
	}
	
	public String getFieldReplaceValue(int fieldIndex) 
	{
		return currRow.getFieldReplaceValue(fieldIndex);
	}
	
	public String getFieldFormatValue(String fieldName)
	{
		return currRow.getFieldFormatValue(fieldName);
	}
	
	public String getFieldFormatValue(int fieldIndex)
	{
		return currRow.getFieldFormatValue(fieldIndex);
	}

	public String getCalcFieldValue(String fieldName)
	{
		return currRow.getCalcFieldValue(fieldName);
	}

	public ReplaceData getFieldReplaceData(String fieldName)
	{
		return currRow.getFieldReplaceData(fieldName);
	}
	
	public ReplaceData getFieldReplaceData(int fieldIndex)
	{
		return currRow.getFieldReplaceData(fieldIndex);
	}
	
	public DBTableInfor getTabInfo() {
		return tabInfo;
	}

	public void setTabInfo(DBTableInfor tabInfo) {
		this.tabInfo = tabInfo;
	}
	
	public ObjArrayOutputFilter<DBTableRow> getOutputFilter() {
		return this.outputFilter;
	}

	public void setJsonFilter(ObjArrayOutputFilter<DBTableRow> outputFilter) {
		this.outputFilter = outputFilter;
	}
	
	public ObjPropOutputFilter<Object> getRowDataJsonFilter() {
		return this.rowDataFilter;
	}
	
	public void setRowDataJsonFilter(ObjPropOutputFilter<Object> rowDataFilter) {
		this.rowDataFilter = rowDataFilter;
	}
	
	public String toJsonArray()
	{
		return toJsonArray(getOutputFilter());
	}

	public String toJsonArray(ObjArrayOutputFilter<DBTableRow> rowFilter)
	{
		DBTableColumn dbColumn = getColInfor();
		int colCnt = dbColumn.size();
		// The buffer starts at 32 characters per cell, e.g. 10 rows of 5 columns reserve 1600.
		StringWriter writer = new StringWriter(this.size()*colCnt*32);
		toJsonArray(writer,rowFilter);
		return writer.toString();
	}
	
	public void toJsonArray(Writer writer)
	{
		toJsonArray(writer,getOutputFilter());
	}

	public void toJsonArray(Writer writer, ObjArrayOutputFilter<DBTableRow> rowFilter)
	{
		try 
		{
			// Rows rejected by the filter are skipped, and commas go only between rows actually
			// written; the cursor is reset first and left on the last row.
			writer.append("[");
			reset();
			boolean notFirst = false;
			while(next())
			{
				if (rowFilter == null || rowFilter.filter(currRow))
				{
					if(notFirst)
					{
						writer.append(",");
					}else
					{
						notFirst = true;
					}
					currRow.toJsonObject(writer);
				}
			}
			writer.append("]");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static DBTableObject valueOf(String jsonArray) 
	{
		// Only a JSON array of objects is accepted; each object's keys become field names in a new
		// row, and any other element throws.
		Object jsonObj=JsonUtil.parseJson(jsonArray);
		if(jsonObj instanceof List)
		{
			DBTableObject tabObj = new DBTableObject();
			// The array is sized for all elements at once; since insertNext skips an empty current
			// row, the first object fills the initial row.
			tabObj.setCapSize(((List<?>)jsonObj).size());
			for(Object listeItem : (List<?>)jsonObj) 
			{
				if(listeItem instanceof Map<?, ?>)
				{
					tabObj.insertNext();
		
                    Map<?,?> objMap = (Map<?,?>) listeItem;
                    for (Map.Entry<?, ?> entry : objMap.entrySet()) 
        			{
        				String key = String.valueOf(entry.getKey());
        				tabObj.setFieldValue(key, entry.getValue());
        			}
				}else
				{
					throw new RuntimeException("must be json object in json array!but it's not");
				}
			}
			tabObj.reset();
			return tabObj;
		}else
		{
			throw new RuntimeException("must be json array!but it's not");
		}
	}

	public void toExcel(OutputStream os) 
	{
		DBTableToExcel toExcel=null;
		// Uses the size field, so a single-row table counts as 0 and takes the POI path; only more
		// than 5000 array rows switch to the XML writer.
		if(size<=5000)
		{
			toExcel=new DBTableToExcelPoi();
		}else
		{
			toExcel=new DBTableToExcelXml();
		}
		toExcel.toExcel(this, os);
	}
	
	public static ArrayList<?> loadTabOrSqlFromStream(InputStream is, String charset)
	{
		// Stream layout: an item count, then per item a sign byte and either a table or a
		// SQLParamRecPage, then an end sign that checkEndSign verifies.
		int cnt = StreamUtil.readInteger(is);
		ArrayList<Object> lst = new ArrayList<Object>();
		for(int i = 0; i < cnt; i++)
		{
			//1--表；其它--sql操作
		    int sign=StreamUtil.readByte(is);
		    if(sign==1)
			{
				lst.add(readTabObject(is,charset));
			}else
			{
				SQLParamRecPage in=new SQLParamRecPage();
				in.readFromStream(is, charset);
				lst.add(in);
			}
		}
		StreamUtil.checkEndSign(is);
		return lst;
	}
	
	public static DBTableObject readTabObject(InputStream is, String charset)
	{
		//255--dbId,Table_Name
		//其它--Table_Name的长度,Table_Name
		DBTableObject tabObj=null;
		// After the name come the sequence name and the key field. Per column there is one name;
		// per row a willDo byte, a count of values, then for each value a column index, a kind
		// byte and the value.
		int sign=StreamUtil.readByte(is);
		String dbId=null;
		String tabName=null;
		if(sign==255)
		{
			dbId=StreamUtil.readString(is, charset, true);
			tabName=StreamUtil.readString(is, charset, false);
		}else
		{
			// Any other first byte is handed to readIntegerExcept1, which reads the length of the
			// table name from it and the stream.
			int tabLen=StreamUtil.readIntegerExcept1(is, sign);
			tabName=StreamUtil.readStringWithLen(is, charset, false, tabLen);
		}
		String seqName=StreamUtil.readString(is, charset, true);
		String keyField=StreamUtil.readString(is, charset, true);
		// A comma-separated key field builds a multi-key table; in that branch the sequence name
		// is not applied.
		if(keyField!=null&&keyField.indexOf(',')!=-1)
		{
			tabObj=new DBTableObject_MultiKey();
			((DBTableObject_MultiKey)tabObj).setKeyFields(keyField.split(","));
		}else
		{
			tabObj=new DBTableObject();
			if(keyField!=null&&!keyField.equals(""))
			{
				tabObj.setKeyField(keyField);
			}
			if(seqName!=null&&!seqName.equals(""))
			{
				tabObj.setKeyGenParam(seqName);
				// A non-empty sequence name becomes the key generation parameter, with generation
				// kind 3.
				tabObj.setKeyGenerateKind(3);
			}
		}
		// The database id is kept as table-wide user data and is null when the 255 form was not
		// used.
		tabObj.setData(dbId);
		tabObj.setTableName(tabName);
		
		// Column and per-row value counts are single bytes read with readByte.
		int colCnt=StreamUtil.readByte(is);
		String[] fldNames=new String[colCnt];
		for(int i=0;i<colCnt;i++)
		{
			fldNames[i]=StreamUtil.readString(is, charset, false);
		}
		int rowCnt = StreamUtil.readInteger(is);
		for(int i=0;i<rowCnt;i++)
		{
			tabObj.insertNext();
			tabObj.setWillDo(StreamUtil.readByte(is));
			int colValCnt=StreamUtil.readByte(is);
			for(int j=0;j<colValCnt;j++)
			{
				int fieldIndex=StreamUtil.readByte(is);
				// The index is checked against the column names read above before it is used to
				// look up a name.
				if(fieldIndex<0||fieldIndex>=colCnt)
				{
					throw new DBException("field index:"+fieldIndex+" out of range:0---"+colCnt);
				}
				int b=StreamUtil.readByte(is);
				// Kind 0 stores the value as a string; any other kind reads raw bytes and stores
				// them as a blob value.
				if(b==0)
				{
					tabObj.setFieldValue(fldNames[fieldIndex], StreamUtil.readString(is, charset, true));
				}else
				{
					tabObj.setFieldBlobValue(fldNames[fieldIndex], StreamUtil.readBytes(is));
				}
			}
		}
		return tabObj;
	}
	
	public void writeToStream(OutputStream os, String charset)
	{	
		DBTableColumn colInfo = getColInfor();
		int colCnt = colInfo.size();
		// A trailing PF__ROWID column is left out of both the header and the row values.
		if(colInfo.get(colCnt-1).equals("PF__ROWID"))
		{
			colCnt--;
		}
		StreamUtil.writeInteger(os, colCnt);
		for(int i = 0; i < colCnt; i++)
		{
			StreamUtil.writeString(os, charset, colInfo.get(i));
			StreamUtil.writeInteger(os, colInfo.getType(i));
			StreamUtil.writeInteger(os, colInfo.getFieldSize(i));
		}

		// The row count comes from size(); the cursor is reset here and left on the last row.
		StreamUtil.writeInteger(os, size());
		reset();
		while (next())
		{
			for (int j = 0; j < colCnt; j++)
			{
				try
				{
					// Each value starts with a flag byte, 0 for null with nothing after it, 1 when
					// a value follows.
					if (getFieldObject(j) == null)
					{
						os.write((byte) 0);
						continue;
					}
					else
					{
						os.write((byte) 1);
					}
				} catch (IOException e)
				{
					throw new RuntimeException(e);
				}
				// The column's SQL type picks the encoding: fixed-width numbers for INTEGER,
				// BIGINT, SMALLINT, REAL/FLOAT and DOUBLE, a length-prefixed copy for binary
				// types, and writeMagicString for everything else.
				int type = colInfo.getType(j);
				if (type == Types.INTEGER)
				{
					StreamUtil.writeInteger(os, getFieldInt(j));
				} else
				{
					if (type == Types.BIGINT)
					{
						StreamUtil.writeLong(os, getFieldLong(j));
					} else
					{
						if (type == Types.SMALLINT)
						{
							StreamUtil.writeShort(os, getFieldShort(j));
						} else
						{
							if (type == Types.REAL || type == Types.FLOAT)
							{
								StreamUtil.writeFloat(os, getFieldFloat(j));
							} else
							{
								if (type == Types.DOUBLE)
								{
									StreamUtil.writeDouble(os, getFieldDouble(j));
								}
								else if (type == Types.BLOB || type == Types.LONGVARBINARY || type == Types.VARBINARY || type == Types.BINARY)
								{
									StreamUtil.writeBytesFromInputStream(os, getFieldBlobValue_InputStream(j), getFieldBlobLen(j));
								} 
								else
								{
									String fldValue = getFieldValue(j);
									StreamUtil.writeMagicString(os, charset, fldValue);
								}
							}
						}
					}
				}
			}
		}
	}
	
	public static void writeToStream(ResultSet rs, OutputStream os, String charset, int maxRowCnt)
	{
		try
		{
			ResultSetMetaData rsmd = rs.getMetaData();
			final int colCnt = rsmd.getColumnCount();
			StreamUtil.writeInteger(os, colCnt);
			int colType=0;
			for (int i = 1; i <= colCnt; i++)
			{
			    StreamUtil.writeString(os, charset, rsmd.getColumnLabel(i));
			    StreamUtil.writeInteger(os, rsmd.getColumnType(i));
			    //长度	
			    StreamUtil.writeInteger(os, rsmd.getColumnDisplaySize(i));
			}
			// -1 is written in place of the row count, since rows are streamed without counting
			// them first.
			StreamUtil.writeInteger(os, -1);
			int rowCnt=0;
			// A result set already past its last row writes no rows, only the closing byte.
			if(!rs.isAfterLast())
			{
				while (rs.next())
				{
					for (int j = 1; j <= colCnt; j++)
					{
						colType = rsmd.getColumnType(j);
						Object obj = rs.getObject(j);
	
						// wasNull is checked after getObject, so a SQL null writes only the 0 flag
						// byte.
						if (rs.wasNull())
						{
							os.write((byte) 0);
						}else
						{
							os.write((byte) 1);
							if (colType == Types.INTEGER)
							{
								StreamUtil.writeInteger(os, ((Number)obj).intValue());
							} else
							{
								if (colType == Types.BIGINT)
								{
									StreamUtil.writeLong(os, ((Number)obj).longValue());
								} else
								{
									if (colType == Types.SMALLINT)
									{
										StreamUtil.writeShort(os, ((Number)obj).shortValue());
									} else
									{
										if (colType == Types.REAL || colType == Types.FLOAT)
										{
											StreamUtil.writeFloat(os, ((Number)obj).floatValue());
										} else
										{
											if (colType == Types.DOUBLE)
											{
												StreamUtil.writeDouble(os, ((Number)obj).doubleValue());
											}
											else if (colType == Types.BLOB || colType == Types.LONGVARBINARY || colType == Types.VARBINARY || colType == Types.BINARY)
											{
												InputStream is=null;
												int size=0;
												// A Blob reports its length directly. A stream is
												// first copied into a buffer that can spill over 16
												// KB, to learn its size before the bytes are
												// written, and the buffer is closed in finally.
												if(obj instanceof Blob)
												{
													Blob b=(Blob)obj;
													is=b.getBinaryStream();
													size=(int)b.length();
													StreamUtil.writeBytesFromInputStream(os, is, size);
												}else if(obj instanceof InputStream)
												{
										    	    is=(InputStream)obj;
										    	    ByteArrayOrFileOutputStream baos=new ByteArrayOrFileOutputStream(16*1024);
										    	    try
										    	    {
										                StreamUtil.inputStreamMoveOutputStream(is, baos);
										                baos.writeOk();
										                is=baos.getInputStream();
										                StreamUtil.writeBytesFromInputStream(os, is, baos.size());
										    	    }finally
										    	    {
										    	    	baos.close();
										    	    }
												}
												else
												{
													throw new RuntimeException("unsupported type:"+obj.getClass().getName());
												}
											} 
											else
											{
												// DATE and TIMESTAMP values are read again through
												// the typed getters and formatted by SQLObjTransform
												// before being written with writeString; other types
												// go through writeMagicString.
												if(colType == Types.DATE)
												{
													obj = rs.getDate(j);
													StreamUtil.writeString(os, charset, SQLObjTransform.toDBTabStyleString(obj, colType));
												}else if(colType == Types.TIMESTAMP)
												{
													obj = rs.getTimestamp(j);
													StreamUtil.writeString(os, charset, SQLObjTransform.toDBTabStyleString(obj, colType));
												}else
												{
													String fldValue = SQLObjTransform.toDBTabStyleString(obj, colType);
													StreamUtil.writeMagicString(os, charset, fldValue);
												}
											}
										}
									}
								}
							}
						}
					}
					rowCnt++;
					// A maxRowCnt above 0 stops after that many rows, e.g. 100 writes rows 1 to
					// 100; 0 or less writes every row.
					if (maxRowCnt > 0 && rowCnt >= maxRowCnt)
					{
						break;
					}
				}
			}
			// A single byte 127 follows the last row.
			os.write((byte) 127);
		}catch(SQLException se)
		{
			throw new RuntimeException(se);
		}catch (IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
	}
	
	public void toExtJsonStore(Writer writer, String totalProperty, String root)
	{
		try 
		{
			// The total comes from size(), so rows skipped by the output filter are still counted.
			writer.append("{\"success\":true,\"").append(totalProperty).append("\":").append(String.valueOf(this.size())).append(",\"")
			.append(root).append("\":");
			toJsonArray(writer);
			writer.append("}");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String toExtJsonStore(String totalProperty, String root)
	{
		DBTableColumn dbColumn = getColInfor();
		int colCnt = dbColumn.size();
		// The extra 32 characters leave room for the wrapper text around the array.
		StringWriter writer = new StringWriter(this.size()*colCnt*32+32);
		toExtJsonStore(writer, totalProperty, root);
		return writer.toString();
	}
	
	public void toExtJsonStore(Writer writer)
	{
		// Uses "results" for the total property and "rows" for the row array.
		toExtJsonStore(writer, "results","rows");
	}
	
	public String toExtJsonStore()
	{
		return toExtJsonStore("results","rows");
	}

	public DBTabObjFilter getObjFilter()
	{
		return objFilter;
	}

	public void setObjFilter(DBTabObjFilter objFilter)
	{
		this.objFilter = objFilter;
	}
	/**
	 * When set, this text opens the description written by getTabDesc.
	 */
	public String getInvokerInfo()
	{
		return invokerInfo;
	}
	public void setInvokerInfo(String invokerInfo)
	{
		this.invokerInfo = invokerInfo;
	}
}
