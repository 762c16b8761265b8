/*
 * Decodes and encodes a repeated structure, with one nested codec object per repetition, and can
 * resume across buffer fills. Progress lives in a StructLoopObj stored as the context's codec
 * block: parse creates it on its first call, its codecIdx marks the item to continue with, and it
 * is reset to 0 once the last item finishes. parse returns the StructLoopObj when all items are
 * done and a CodecResult otherwise, and toBytes walks an already filled StructLoopObj the same
 * way.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.nio.codec.AbstractCodecObject;
import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.CodecObject.CodecResult;

import java.nio.ByteBuffer;

public class StructLoopConverter implements NestedConverter
{
	public static String KEY="STRUCT_LOOP";
	CodecObject codecObj;
	private String codecObjName;	
	
	private String loopExpScript;//循环表达式
	private Expression loopExp;
		
	/**
	 * Picks the converter of the codec block definition that the current item's codec index points
	 * to; before any StructLoopObj exists it uses definition 0.
	 */
	private Converter getCurrCodecCnvter(CodecObject context)
	{
		StructLoopObj loopObj=(StructLoopObj)context.getCodecBlock();
		int idx=0;
		if(loopObj!=null)
		{
			CodecObject obj=loopObj.getCodecObject(loopObj.codecIdx);
			idx=obj.getCodecIndex();
		}		
		return codecObj.getCodecMsgDef().getCodecBlockDefs()[idx].getConverter();		
	}
	
	@Override
	public int getDataLen(ByteBuffer byteBuffer,CodecObject context)
	{
		return getCurrCodecCnvter(context).getDataLen(byteBuffer, context);
	}
	@Override
	public int getDataLen(Object data)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object parse(ByteBuffer byteBuffer,CodecObject context)
	{
		StructLoopObj loopObj=(StructLoopObj)context.getCodecBlock();
		// First call only: the repeat count comes from the loop expression, evaluated with the
		// context bound to the variable "context", or is 1 when no expression is set. A count of 0
		// leaves the item list empty, so the loop below returns at once.
		if(loopObj==null)
		{
			int itemCnt=1;
			if(loopExp!=null)
			{
				ExpContext expContext=new ExpContext();
				expContext.setVarValue("context", context);
				itemCnt=loopExp.getNumberResult(expContext).intValue();
			}
			loopObj=new StructLoopObj(itemCnt,codecObj);//循环次数
			context.setCodecBlock(loopObj);
		}
		AbstractCodecObject obj;
		CodecResult cr;
		boolean parsed=false;//是否解析过数据
		for(;;)
		{
			if(loopObj.codecIdx>=loopObj.itemCount)
			{
				return loopObj;
			}			
			obj=(AbstractCodecObject)loopObj.itemList.get(loopObj.codecIdx);
			cr=obj.decode(byteBuffer);
			// The last item resets codecIdx so the object can be reused, and an earlier item
			// advances the index and appends a fresh copy for the next one. Example with 3 items:
			// item 0 is OK and item 1 returns PART, so the call returns PART and the next call
			// resumes at item 1.
			if(cr==CodecResult.OK)//解压最后一个完整的子编码片说明所有内容都已经完整了
			{
				if(!parsed)
				{
					parsed=true;
				}
				if(loopObj.codecIdx==loopObj.itemCount-1)
				{
					loopObj.codecIdx=0;
					return loopObj;
				}else
				{
					loopObj.codecIdx++;
					loopObj.itemList.add(obj.newInstance());					
				}
			}else
			{
				break;
			}
		}
		if(cr==CodecResult.PART)//数据不够，继续
		{
			return cr;
		}else
		{
			// A result other than OK or PART becomes PART when an item finished during this call,
			// which keeps the block open for the caller.
			if(parsed)//以前解析过并且还有子解析块
			{
				return CodecResult.PART;
			}else
			{
				return cr;
			}
		}
	}

	@Override
	public CodecResult toBytes(ByteBuffer byteBuffer,CodecObject context)
	{
		// Requires the context's codec block to already be a StructLoopObj whose list holds an
		// object at every index below itemCount, because unlike parse this loop adds no items.
		StructLoopObj loopObj=(StructLoopObj)context.getCodecBlock();
		AbstractCodecObject obj;
		CodecResult cr;
		boolean toByted=false;//是否编码过数据
		for(;;)
		{
			if(loopObj.codecIdx>=loopObj.itemCount)
			{
				return CodecResult.OK;
			}
			obj=(AbstractCodecObject)loopObj.itemList.get(loopObj.codecIdx);
			
			cr=obj.encode(byteBuffer);
			if(cr==CodecResult.OK)
			{
				if(!toByted)
				{
					toByted=true;
				}
				if(loopObj.codecIdx==loopObj.itemCount-1)
				{
					loopObj.codecIdx=0;
					return CodecResult.OK;
				}else
				{
					loopObj.codecIdx++;
				}
			}else
			{
				break;
			}
		}		
		if(cr==CodecResult.PART)//空间不够，继续
		{
			return cr;
		}else
		{
			if(toByted)//以前编码过并且还有子编码块
			{
				return CodecResult.PART;
			}else
			{
				return cr;
			}
		}
	}
	@Override
	public boolean supportedDecodePart(CodecObject context)
	{
		return getCurrCodecCnvter(context).supportedDecodePart(null);
	}
	@Override
	public boolean supportedEncodePart(CodecObject context)
	{
		return getCurrCodecCnvter(context).supportedEncodePart(null);
	}
	
	@Override
	public Object buildTestData(CodecObject codecObject,Object advisedObj)
	{		
		return null;
	}
	@Override
	public String getDBFieldType()
	{
		return null;
	}
	@Override
	public String checkRule()
	{
		if(codecObjName==null||codecObjName.length()==0)
		{
			throw new RuntimeException("codecObjName must have value!");
		}
		return null;
	}
	public String getLoopExpScript()
	{
		return loopExpScript;
	}
	public void setLoopExpScript(String loopExpScript)
	{
		if(loopExpScript!=null&&loopExpScript.length()>0)
		{		
			loopExp=Parser.parseExp(loopExpScript);
		}else
		{
			loopExp=null;
		}
		this.loopExpScript=loopExpScript;
	}
	public String getCodecObjName()
	{
		return codecObjName;
	}
	public void setCodecObjName(String codecObjName)
	{
		this.codecObjName=codecObjName;
	}	
}
