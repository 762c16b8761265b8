/*
 * Holds one value per block of the message definition that the subclass returns from
 * getCodecMsgDef. It decodes those blocks from a ByteBuffer, or encodes them into one, through
 * each block's Converter. The codecIndex cursor survives between calls, so a message split across
 * buffers resumes at the block where the last call stopped. The same values array is also exposed
 * as a fixed-key Map keyed by block name, filled with test data, or inserted into a database
 * table. Helpers that set codecIndex for a moment always put the old value back.
 */
package com.syvalor.nio.codec;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.nio.codec.convert.Converter;
import com.syvalor.nio.codec.convert.NestedConverter;
import com.syvalor.nio.codec.sign.EndTokenSign;
import com.syvalor.nio.codec.sign.FixedPosContentSign;
import com.syvalor.nio.codec.sign.Signature;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.obj.ObjFactory;

import java.nio.ByteBuffer;
import java.sql.Types;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractCodecObject implements CodecObject, Map<String, Object>
{
	public DBOper getDBOper()
	{
		// Looked up from ObjFactory on every call and not cached.
		return (DBOper)ObjFactory.getInstance().getObjectByKey("DBOper");
	}
	
	public DBTableOper getDBTableOper()
	{
		return (DBTableOper)ObjFactory.getInstance().getObjectByKey("DBTableOper");
	}
	
	/**
	 * One slot per block definition, in the same order as getCodecBlockDefs. It stays null until
	 * checkBizFieldValues or setBizFieldValues creates it.
	 */
	private Object[] bizFieldValues;
	
	/**
	 * Returns the value of the block the cursor points at. Throws NullPointerException if the
	 * values array has not been created yet.
	 */
	public Object getCodecBlock()
	{
		return bizFieldValues[codecIndex];
	}
	
	public void setCodecBlock(Object obj)
	{
		if(null==obj)
			throw new NullPointerException("obj is null");
		bizFieldValues[codecIndex] = obj;
	}
	
	public Object[] getBizFieldValues()
	{
		return bizFieldValues;
	}
	
	/**
	 * Linear scan over the block definitions; if two blocks share a name, the first one wins.
	 * Returns -1 when no block has the name.
	 */
	public int bizFieldIndexOf(String bizFieldName)
	{
		CodecMsgDef def = this.getCodecMsgDef();
		CodecMsgBlockDef[] blockDefs = def.getCodecBlockDefs();
		for(int i=0;i<blockDefs.length;i++)
		{
			CodecMsgBlockDef blockDef = blockDefs[i];
			String bizFldName = blockDef.getBizFieldName();
			if(bizFldName.equals(bizFieldName))
			{
				return i;
			}
		}
		return -1;
	}
	
	public Object getBizFieldValue(String fieldName)
	{
		int idx = bizFieldIndexOf(fieldName);
		if(idx!=-1)
		{
			return this.getBizFieldValue(idx);
		}
		else
		{
			throw new NoSuchElementException(fieldName+" is not found!");
		}
	}
	
	/**
	 * Returns null before the values array exists; an index outside the block range throws.
	 */
	public Object getBizFieldValue(int bizFieldIdx)
	{
		return (this.bizFieldValues!=null)?this.bizFieldValues[bizFieldIdx]:null;
	}
	
	/**
	 * Installs the caller's array itself rather than a copy. Its length must equal the block
	 * count, and a mismatch is reported as NullPointerException. Returns the previous array, which
	 * may be null.
	 */
	public Object[] setBizFieldValues(Object[] bizData)
	{
		if(null==bizData)
			throw new NullPointerException("bizData is null");
		if(bizData.length!=this.getCodecMsgDef().getCodecBlockDefs().length)
			throw new NullPointerException("bizData length is not equals msg block length");
		
		Object[] oldValues = this.bizFieldValues;
		this.bizFieldValues = bizData;
		
		return oldValues;
	}
	
	/**
	 * Null values are rejected. The values array is created on first use, and a name with no block
	 * throws instead of adding a key.
	 */
	public Object setBizFieldValue(String fieldName,Object bizData)
	{
		if(null==bizData)
			throw new NullPointerException("bizData is null");
		Object oldValue = null;
		
		int idx = this.bizFieldIndexOf(fieldName);
		if(idx!=-1)
		{
			checkBizFieldValues();
			oldValue = this.bizFieldValues[idx];
			this.bizFieldValues[idx] = bizData;
		}
		else
		{
			throw new NoSuchElementException(fieldName+" is not found in msg block define!");
		}
		
		return oldValue;
	}
	
	/**
	 * Only blocks with a non-empty database field name are copied into the insert object.
	 */
	protected DBTableObject prepareTableObject()
	{
		CodecMsgDef def = this.getCodecMsgDef();
		DBTableObject tabObj = new DBTableObject();
		tabObj.setTableName(def.getDbTableName());
		tabObj.setWillDo(DBTableObject.TABINSERTDO);
		
		CodecMsgBlockDef[] blockDefs = def.getCodecBlockDefs();
		for(int i=0;i<blockDefs.length;i++)
		{
			CodecMsgBlockDef blockDef = blockDefs[i];
			String dbFldName = blockDef.getDbFieldName();
			if(dbFldName!=null && dbFldName.length()>0)
			{
				Object obj = this.getBizFieldValue(i);
				tabObj.setFieldValue(dbFldName, obj);
			}
		}
		
		return tabObj;
	}
	
	/**
	 * Walks the blocks while keeping a running byte offset, msgIdx. When the offset equals the
	 * index of the next fixed-position signature, that signature's content becomes the block's
	 * value. For example, with a 2-byte block 0 and a signature at index 2 with 3 content bytes,
	 * block 1 gets the content and the offset becomes 5. Only the next signature in array order is
	 * checked, so the signatures must be ordered by position.
	 */
	public void setFixedDataBlock()
	{
		int msgIdx = 0;
		int signIdx = 0;
		CodecMsgDef def = this.getCodecMsgDef();
		Signature[] signs = def.getSignatures();
		FixedPosContentSign currSign = null;
		for(;signIdx<signs.length;signIdx++)
		{
			if(signs[signIdx] instanceof FixedPosContentSign)
			{
				currSign = (FixedPosContentSign)signs[signIdx];
				// Moves past the matched signature so the next search starts after it.
				signIdx++;
				break;
			}
		}
		
		CodecMsgBlockDef[] blockDefs = def.getCodecBlockDefs();
		for(int i=0;i<blockDefs.length;i++)
		{
			CodecMsgBlockDef blockDef = blockDefs[i];
			String bizFldName = blockDef.getBizFieldName();
			if(currSign==null || msgIdx!=currSign.getIndex())
			{
				Converter converter = blockDef.getConverter();
				// Asked with no buffer and no object, so only a fixed-length converter can give a
				// positive length. On zero or less the later offsets cannot be known, and the walk
				// stops.
				int len = converter.getDataLen(null, null);
				if(len>0)
				{
					msgIdx += len;
				}
				else
				{
					return;
				}
			}
			else
			{
				this.setBizFieldValue(bizFldName, currSign.getContent());

				msgIdx+=currSign.getContent().length;
				currSign = null;
				for(;signIdx<signs.length;signIdx++)
				{
					if(signs[signIdx] instanceof FixedPosContentSign)
					{
						currSign = (FixedPosContentSign)signs[signIdx];
						signIdx++;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Only fixed-position and end-token signatures are accepted, and an end-token signature is
	 * allowed only when it is the sole signature and there is exactly one block. Blocks are then
	 * walked as in setFixedDataBlock, but blocks not at a signature position get
	 * converter-generated test data.
	 */
	public void buildTestData()
	{
		int msgIdx = 0;
		int signIdx = 0;
		CodecMsgDef def = this.getCodecMsgDef();
		Signature[] signs = def.getSignatures();
		for(Signature sign : signs)
		{
			if   (sign instanceof FixedPosContentSign)
				;
			else if(sign instanceof EndTokenSign)
			{
				if(!(signs.length==1 && def.getCodecBlockDefs().length==1))
				{
					throw new RuntimeException("must 1 block when sign["+sign.getClass()+"]");
				}
			}
			else
			{
				throw new RuntimeException("unsupported sign["+sign.getClass()+"]");
			}
		}
		FixedPosContentSign currSign = null;
		for(;signIdx<signs.length;signIdx++)
		{
			if(signs[signIdx] instanceof FixedPosContentSign)
			{
				currSign = (FixedPosContentSign)signs[signIdx];
				signIdx++;
				break;
			}
		}
		
		CodecMsgBlockDef[] blockDefs = def.getCodecBlockDefs();
		for(int i=0;i<blockDefs.length;i++)
		{
			CodecMsgBlockDef blockDef = blockDefs[i];
			String bizFldName = blockDef.getBizFieldName();
			if(currSign==null || msgIdx!=currSign.getIndex())
			{
				Converter converter = blockDef.getConverter();
				int oldCodecIdx = codecIndex;
				// The converter sees block i as current while it builds the value and measures its
				// length; the previous cursor is restored afterward.
				codecIndex = i;
				Object obj = converter.buildTestData(this, null);
				this.setBizFieldValue(bizFldName, obj);
				// Measured after storing the value, so a variable-length converter can size it
				// from the generated data.
				msgIdx+=converter.getDataLen(null, this);
				codecIndex = oldCodecIdx;
			}
			else
			{
				this.setBizFieldValue(bizFldName, currSign.getContent());

				msgIdx+=currSign.getContent().length;
				currSign = null;
				for(;signIdx<signs.length;signIdx++)
				{
					if(signs[signIdx] instanceof FixedPosContentSign)
					{
						currSign = (FixedPosContentSign)signs[signIdx];
						signIdx++;
						break;
					}
				}
			}
		}
	}
	
	public void saveToDBByTabObj()
	{
		DBTableObject tabObj = this.prepareTableObject();
		this.getDBTableOper().executeTabObject(tabObj);
	}
	
	/**
	 * Does nothing when the definition has no table name. Parameter 1 is a fresh random UUID
	 * string; the remaining parameters follow block order, one per block with a database field,
	 * typed by getFldType. The insert SQL's placeholders must follow that same order.
	 */
	public void saveToDBBySql()
	{
		CodecMsgDef def = this.getCodecMsgDef();
		String tabName = def.getDbTableName();
		if(tabName==null || tabName.length()<=0)
			return;
		
		String insertSql = def.getInsertSql();
		PreParamStatement ppst = new PreParamStatement();
		ppst.setPreSql(insertSql);
		int paramIdx = 1;
		CodecMsgBlockDef[] blockDefs = def.getCodecBlockDefs();
		ppst.setTypeAndData(paramIdx++, Types.VARCHAR, UUID.randomUUID().toString());
		for(int i=0;i<blockDefs.length;i++)
		{
			CodecMsgBlockDef blockDef = blockDefs[i];
			String dbFldName = blockDef.getDbFieldName();
			if(dbFldName!=null && dbFldName.length()>0)
			{
				Object obj = this.getBizFieldValue(i);
				ppst.setTypeAndData(paramIdx++, blockDef.getFldType(), obj);
			}
		}
		
		this.getDBOper().executePreSQL(ppst);
	}
	
	/**
	 * Index of the next block to decode or encode. It is left where a call stopped so the next
	 * call resumes there, and reset to 0 after a full message.
	 */
	private int codecIndex = 0;
	public int getCodecIndex()
	{
		return codecIndex;
	}
	
	/**
	 * Creates the values array lazily, sized to the block count; an existing array is kept.
	 */
	private void checkBizFieldValues()
	{
		if(this.bizFieldValues==null)
		{
			CodecMsgDef def = this.getCodecMsgDef();
			CodecMsgBlockDef[] blockDefs = def.getCodecBlockDefs();
			this.bizFieldValues = new Object[blockDefs.length];
		}
	}

	/**
	 * Parses blocks starting at the cursor. The return is OK once every block is stored. It is
	 * PART when this call stored at least one block but could not finish, and NO when it stored
	 * none. For example, with 3 blocks and bytes only for the first, block 0 is stored, block 1
	 * reports -1, PART is returned, and the cursor stays at 1 for the next call.
	 */
	@Override
	public CodecResult decode(ByteBuffer bb)
	{
		CodecMsgDef def = this.getCodecMsgDef();
		CodecMsgBlockDef[] blockDefs = def.getCodecBlockDefs();

		checkBizFieldValues();
		
		int oldCodecIdx = codecIndex;
		
		while(codecIndex<blockDefs.length)
		{
			CodecMsgBlockDef blockDef = blockDefs[codecIndex];
			Converter converter = blockDef.getConverter();
			int dataLen = converter.getDataLen(bb, this);
			// -1 means the length cannot be known yet from the bytes available.
			if(dataLen==-1)
			{
				return (oldCodecIdx != codecIndex) ? CodecResult.PART : CodecResult.NO;
			}
			
			Object parseResult = null;
			//安全Converter和非安全Converter
			if(bb.remaining() >= dataLen)
			{
				//安全Converter
				parseResult = converter.parse(bb, this);
				boolean isNested = converter instanceof NestedConverter;
			}
			else
			{
				// Too few bytes for the whole block: parsing goes ahead only for converters that
				// accept partial input, otherwise this call stops here.
				if(converter.supportedDecodePart(this))
				{
					//非安全Converter
					parseResult = converter.parse(bb, this);
				}
				else
				{
					//不能多解码部分码流时
					return (oldCodecIdx != codecIndex) ? CodecResult.PART : CodecResult.NO;
				}
			}
			
			//需要终止解码时，返回终止原因
			if(parseResult instanceof CodecResult)
			{
				//终止解码原因1：解码不完整
				CodecResult cr = (CodecResult)parseResult;
				if(cr==CodecResult.PART)
				{
					// The cursor is not advanced, so the next call parses this same block again
					// with the same converter.
					return cr;
				}
				//终止解码原因2：当前码流不足以解码完整信息块
				else if(cr==CodecResult.NO)
				{
					return (oldCodecIdx != codecIndex) ? CodecResult.PART : CodecResult.NO;
				}
				else
				{
					// Any other CodecResult, OK included, is not accepted as a parse result.
					throw new RuntimeException("impossible path!");
				}
			}
			
			bizFieldValues[codecIndex] = parseResult;
			
			codecIndex++;
		}
		
		// Resets the cursor so this object can decode the next message from block 0.
		codecIndex = 0;
		
		return CodecResult.OK;
	
	}

	/**
	 * Writes blocks starting at the cursor, with the same OK, PART and NO meaning as decode. A
	 * converter without partial support must report a non-negative length and is called only when
	 * that many bytes remain. A converter with partial support writes directly and reports its own
	 * result.
	 */
	@Override
	public CodecResult encode(ByteBuffer bb)
	{
		CodecMsgDef def = this.getCodecMsgDef();
		CodecMsgBlockDef[] blockDefs = def.getCodecBlockDefs();
		
		int oldCodecIdx = codecIndex;
		while(codecIndex<blockDefs.length)
		{
			CodecMsgBlockDef blockDef = blockDefs[codecIndex];
			Converter converter = blockDef.getConverter();
			
			boolean encodePart = converter.supportedEncodePart(this);
			CodecResult encodeResult = null;
			
			if(!encodePart)
			{
				int dataLen = converter.getDataLen(null, this);
				if(dataLen<0)
				{
					throw new RuntimeException("converter.getDataLen() must be>=0 when encode!");
				}
				
				if(bb.remaining() >= dataLen)
				{
					encodeResult = converter.toBytes(bb, this);
				}
				else
				{
					return (oldCodecIdx != codecIndex) ? CodecResult.PART : CodecResult.NO;
				}
			}
			else
			{
				encodeResult = converter.toBytes(bb, this);
			}
			
			// The cursor stays on this block, so the next call repeats it.
			if(encodeResult==CodecResult.PART)
			{
				return encodeResult;
			}
			else if(encodeResult==CodecResult.NO)
			{
				//当前bb不能容纳下完整的codecObj
				return (oldCodecIdx != codecIndex) ? CodecResult.PART : CodecResult.NO;
			}
			
			codecIndex++;
		}
		
		codecIndex = 0;
		
		return CodecResult.OK;
	}
	
	/**
	 * Runs the definition's receive expression, if any, with the variable "this" bound to this
	 * object.
	 */
	public void afterRecv()
	{
		Expression recvExp = this.getCodecMsgDef().getRecvExp();
		if(recvExp!=null)
		{
			ExpContext expContext = new ExpContext();
			expContext.setVarValue("this", this);
			recvExp.getResult(expContext);
		}
	}

	/**
	 * Same as afterRecv, but for the send expression.
	 */
	public void beforeSend()
	{
		Expression sendExp = this.getCodecMsgDef().getSendExp();
		if(sendExp!=null)
		{
			ExpContext expContext = new ExpContext();
			expContext.setVarValue("this", this);
			sendExp.getResult(expContext);
		}
	}
	
	/**
	 * Extra attachment; no method in this class reads it.
	 */
	private Object data;
	
	public Object getData()
	{
		return data;
	}
	
	public void setData(Object data)
	{
		this.data = data;
	}
	
	/**
	 * Reflective creation needs a public no-argument constructor; any failure is rethrown
	 * unchecked.
	 */
	public CodecObject newInstance()
	{
		try
		{
			return this.getClass().newInstance();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Sums each block's converter length, with the cursor pointed at each block in turn so
	 * converters see it as current. The cursor is restored in finally, even when a converter
	 * throws.
	 */
	public int getDataLength()
	{
		int len = 0;
		CodecMsgDef msgDef = this.getCodecMsgDef();
		CodecMsgBlockDef[] blockDefs = msgDef.getCodecBlockDefs();
		int oldCodecIdx = this.codecIndex;
		try
		{
			for(int i=0;i<blockDefs.length;i++)
			{
				CodecMsgBlockDef blockDef = blockDefs[i];
				codecIndex = i;
				len += blockDef.getConverter().getDataLen(null, this);
			}
		}
		finally
		{
			codecIndex = oldCodecIdx;
		}
		
		return len;
	}
	
	/**
	 * Forces the cursor to 0 so encoding starts at the first block even during a pending partial
	 * operation. The buffer is sized exactly by getDataLength, so any result other than OK throws.
	 */
	public byte[] toBytes()
	{
		int oldCodecIdx = codecIndex;
		try
		{
			codecIndex = 0;
			ByteBuffer byteBuffer = ByteBuffer.allocate(this.getDataLength());
			
			CodecResult cr = this.encode(byteBuffer);
			if(cr!=CodecResult.OK)
			{
				throw new RuntimeException("encode return:"+cr+" when encode,expect:"+CodecResult.OK);
			}
			
			return byteBuffer.array();
		}
		finally
		{
			codecIndex = oldCodecIdx;
		}
	}

	@Override
	public String getRespCodecBizName()
	{
		return this.getCodecMsgDef().getRespBizName();
	}
	
	public boolean needConfirmSend()
	{
		return false;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(1024);
		
		CodecMsgDef msgDef = getCodecMsgDef();
		sb.append("MSG[").append(msgDef.getBizName()).append("@0,").append(getDataLength()).append("]:");
		CodecMsgBlockDef[] blockDefs = msgDef.getCodecBlockDefs();
		
		int addrIdx = 0;
		int oldCodecIdx = this.codecIndex;
		try
		{
			for(int i=0;i<blockDefs.length;i++)
			{
				this.codecIndex = i;
				
				sb.append("\r\n");
				CodecMsgBlockDef blockDef = blockDefs[i];
				int bLen = blockDef.getConverter().getDataLen(null, this);
				sb.append("BLOCK[").append(blockDef.getBizFieldName()).append("@").append(addrIdx).append(",").append(bLen).append("]:\t");
				addrIdx+=bLen;
				
				Object obj = getBizFieldValue(i);
				if(obj instanceof byte[])
				{
					byte[] bs = (byte[])obj;
					if(bs.length<=1024)
					{
						sb.append("0x").append(CommonUtil.encodeHex(bs));
					}
					else
					{
						sb.append("0x").append(CommonUtil.encodeHex(bs, 0 , 1024)).append("...(all:").append(bs.length).append(")");
					}
				}
				else if(obj instanceof Date)
				{
					sb.append(CommonUtil.getDateTimeString((Date)obj, false));
				}
				else
				{
					sb.append(obj);
				}
			}
		}
		finally
		{
			this.codecIndex = oldCodecIdx;
		}
		
		return sb.toString();
	}

	public int size()
	{
		return this.getCodecMsgDef().getBlockCount();
	}

	/**
	 * Returns false even before any value is set, since the keys are the fixed block names.
	 */
	public boolean isEmpty()
	{
		return false;
	}

	/**
	 * Only String keys naming a block count; whether a value is set plays no part.
	 */
	public boolean containsKey(Object key)
	{
		if(key instanceof String)
		{
			String keyStr = (String)key;
			int idx = bizFieldIndexOf(keyStr);
			if(idx!=-1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Compares with equals on non-null slots, so a null value is never reported as contained.
	 */
	public boolean containsValue(Object value)
	{
		if(this.bizFieldValues!=null)
		{
			for(Object o : this.bizFieldValues)
			{
				if(o!=null)
				{
					if(o.equals(value))
						return true;
				}
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Unlike a usual Map, an unknown String key throws NoSuchElementException; a non-String key
	 * gives null.
	 */
	public Object get(Object key)
	{
		if(key instanceof String)
		{
			String keyStr = (String)key;
			return this.getBizFieldValue(keyStr);
		}
		else
		{
			return null;
		}
	}

	/**
	 * The key set cannot grow: unknown keys and null values throw.
	 */
	public Object put(String key, Object value)
	{
		return setBizFieldValue(key, value);
	}

	/**
	 * Keeps the key and only sets its slot to null, returning the previous value.
	 */
	public Object remove(Object key)
	{
		if(key instanceof String)
		{
			int idx = bizFieldIndexOf((String)key);
			if(idx==-1)
				throw new NoSuchElementException(key+" is not found in msg block define!");
			return new Entry(idx).setValue(null);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Entries are applied one by one, so entries before a failing one stay set.
	 */
	public void putAll(Map<? extends String, ? extends Object> t)
	{
		for(Map.Entry<? extends String, ? extends Object> entry : t.entrySet())
		{
			this.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Nulls each slot but keeps the array and all keys.
	 */
	public void clear()
	{
		if(this.bizFieldValues!=null)
		{
			for(int i=0;i<bizFieldValues.length;i++)
			{
				bizFieldValues[i] = null;
			}
		}
	}

	/**
	 * Live view of the block names in block order, sized by the block count.
	 */
	public Set<String> keySet()
	{
		return new AbstractSet<String>()
		{
			@Override
			public Iterator<String> iterator()
			{
				return new Iterator<String>()
				{
					int index = 0;
					
					public boolean hasNext()
					{
						if(index< size())
							return true;
						else
							return false;
					}

					public String next()
					{
						return getCodecMsgDef().getCodecMsgBlockDef(index++).getBizFieldName();
					}

					public void remove()
					{
						throw new UnsupportedOperationException(); 
					}
				};
			}

			@Override
			public int size()
			{
				return getCodecMsgDef().getBlockCount();
			}
			
		};
	}

	/**
	 * Live view of the slots in block order; before the array exists it yields one null per block.
	 */
	public Collection<Object> values()
	{
		return new AbstractCollection<Object>()
		{
			@Override
			public Iterator<Object> iterator()
			{
				return new Iterator<Object>()
				{
					int index = 0;
					
					public boolean hasNext()
					{
						if(index< size())
							return true;
						else
							return false;
					}

					public Object next()
					{
						if(bizFieldValues!=null)
						{
							return bizFieldValues[index++];
						}
						else
						{
							index++;
							return null;
						}
					}

					public void remove()
					{
						throw new UnsupportedOperationException(); 
					}
				};
			}

			@Override
			public int size()
			{
				return getCodecMsgDef().getBlockCount();
			}
		};
	}
	
	/**
	 * View of one slot by block index; setValue creates the values array if needed.
	 */
	private class Entry implements java.util.Map.Entry<String, Object>
	{
		int index;
		
		public Entry(int index)
		{
			this.index = index;
		}
		
		public String getKey()
		{
			return getCodecMsgDef().getCodecMsgBlockDef(index).getBizFieldName();
		}
		
		public Object getValue()
		{
			if(bizFieldValues!=null)
			{
				return bizFieldValues[index];
			}
			else
			{
				return null;
			}
		}
		
		public Object setValue(Object value)
		{
			checkBizFieldValues();
			Object oldValue = bizFieldValues[index];
			bizFieldValues[index] = value;
			return oldValue;
		}
	}
	
	/**
	 * Fixed-size view with one entry per block. Contains matches key and value with null-safe
	 * equality; remove and clear throw.
	 */
	private class EntrySet extends AbstractSet<java.util.Map.Entry<String, Object>>
	{
		@Override
		public Iterator<java.util.Map.Entry<String, Object>> iterator()
		{
			return new Iterator<java.util.Map.Entry<String, Object>>()
			{
				int index = 0;
				
				public boolean hasNext()
				{
					if(index< size())
						return true;
					else
						return false;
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
			if(!(o instanceof java.util.Map.Entry))
				return false;
			java.util.Map.Entry<String, Object> e = (java.util.Map.Entry<String, Object>)o;
			// A non-String key fails containsKey here, so get below never sees one.
			if(AbstractCodecObject.this.containsKey(e.getKey()))
			{
				Object thisVal = AbstractCodecObject.this.get(e.getKey());
				if(thisVal==null)
				{
					if(e.getValue()==null)
						return true;
					else
						return false;
				}
				else
					return thisVal.equals(e.getValue());
			}
			else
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
			return getCodecMsgDef().getBlockCount();
		}

		@Override
		public void clear()
		{
			throw new UnsupportedOperationException();
		}
	}

	public Set<java.util.Map.Entry<String, Object>> entrySet()
	{
		return new EntrySet();
	}
}
