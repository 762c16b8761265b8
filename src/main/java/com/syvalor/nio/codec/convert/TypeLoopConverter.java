/*
 * Decodes and encodes a counted run of simple values with one item converter, resuming across
 * buffer fills. Progress is a TypeLoopObj stored as the context's codec block: parse creates it on
 * its first call, appends each decoded value and advances codecIdx, which is reset to 0 after the
 * last item. parse returns the TypeLoopObj when complete and a CodecResult otherwise.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.CodecObject.CodecResult;

import java.nio.ByteBuffer;

/**
 * 类型循环，无需对象，适用于简单类型（int,string等），但有些编解码的方式根据对象的属性值决定，才知道循环体
 *
 */
public class TypeLoopConverter implements NestedConverter
{
	public static String KEY="TYPE_LOOP";
	private Converter itemConverter;
	
	private String loopExpScript;//循环表达式
	private Expression loopExp;
	
	@Override
	public int getDataLen(ByteBuffer byteBuffer,CodecObject context)
	{
		return itemConverter.getDataLen(byteBuffer, context);
	}
	@Override
	public int getDataLen(Object data)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object parse(ByteBuffer byteBuffer,CodecObject context)
	{
		TypeLoopObj loopObj=(TypeLoopObj)context.getCodecBlock();
		// The count is computed once, from the loop expression with the context bound as
		// "context", and defaults to 1; a count of 0 returns the empty TypeLoopObj at once.
		if(loopObj==null)
		{
			int itemCnt=1;
			if(loopExp!=null)
			{
				ExpContext expContext=new ExpContext();
				expContext.setVarValue("context", context);
				itemCnt=loopExp.getNumberResult(expContext).intValue();
			}
			loopObj=new TypeLoopObj(itemCnt);//循环次数
			context.setCodecBlock(loopObj);
		}
		Object obj;
		boolean parsed=false;//是否解析过数据
		int len;
		for(;;)
		{
			if(loopObj.codecIdx>=loopObj.itemCount)
			{
				return loopObj;
			}			
			obj=itemConverter.parse(byteBuffer, context);
			if(obj instanceof CodecResult)
			{
				CodecResult cr=(CodecResult)obj;
				if(cr==CodecResult.PART)//数据不够，继续
				{
					return cr;
				}else
				{
					if(parsed)//以前解析过并且还有子解析块
					{
						return CodecResult.PART;
					}else
					{
						return cr;
					}
				}
			}else
			{
				loopObj.add(obj);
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
				}
				// The next item's length is checked first, so the item converter never starts on a
				// short buffer. Example with 3 items of 4 bytes and 10 bytes left: items 0 and 1
				// are parsed, 2 bytes remain, 2<4 gives PART, and the next call resumes at item 2.
				// A length of -1 also gives PART.
				len=getDataLen(byteBuffer, context);
				if(len==-1)//不支持取得解析单元的长度
				{
					return CodecResult.PART;
				}else if(byteBuffer.remaining()<len)
				{
					return CodecResult.PART;
				}else
				{
					continue;
				}
			}
		}
	}

	@Override
	public CodecResult toBytes(ByteBuffer byteBuffer,CodecObject context)
	{
		// Requires the context's codec block to be a TypeLoopObj holding a value at every index
		// below itemCount.
		TypeLoopObj loopObj=(TypeLoopObj)context.getCodecBlock();
		Object obj;
		boolean toByted=false;//是否编码过数据
		int dataLen;
		for(;;)
		{
			if(loopObj.codecIdx>=loopObj.itemCount)
			{
				return CodecResult.OK;
			}
			obj=loopObj.itemList.get(loopObj.codecIdx);
			dataLen=itemConverter.getDataLen(obj);
			if(dataLen<0)
				throw new RuntimeException("converter.getDataLen() must be>=0 when encode!");
			CodecResult encodeResult=null;
			
			if(byteBuffer.remaining()<dataLen)
			{				
				break;
			}else
			{
				Object oldValue=context.getCodecBlock();
				try
				{
					// The item converter reads its value from the context's codec block, so the
					// current item is swapped in and the loop object is restored in finally, even
					// if encoding throws.
					context.setCodecBlock(obj);
					encodeResult=itemConverter.toBytes(byteBuffer, context);
				}finally
				{
					context.setCodecBlock(oldValue);
				} 
				if(encodeResult==CodecResult.OK)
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
					throw new RuntimeException("sapce is enough bu encode return:"+encodeResult);
				}
				
			}
		}		
		// Running out of space returns PART if an item was written during this call, and NO if
		// none was.
		if(toByted)//以前编码过并且还有子编码块
		{
			return CodecResult.PART;
		}else
		{
			return CodecResult.NO;
		}
	}
	@Override
	public boolean supportedDecodePart(CodecObject context)
	{
		return false;
	}
	@Override
	public boolean supportedEncodePart(CodecObject context)
	{
		return false;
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
}
