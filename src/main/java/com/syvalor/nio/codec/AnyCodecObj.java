/*
 * Defines a message of a single "ANY" block that uses AnySign and AnyConverter. The definition is
 * built once in a static initializer and shared by all instances. toString casts the block's value
 * to byte[] and prints it as a hex description.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.codec.convert.AnyConverter;
import com.syvalor.nio.codec.sign.AnySign;
import com.syvalor.nio.codec.sign.Signature;

public class AnyCodecObj extends AbstractCodecObject
{
	private static CodecMsgDef msgDef;
	
	static
	{
		Signature[] signs = new Signature[]{AnySign.INSTANCE};
		CodecMsgBlockDef def = new CodecMsgBlockDef(AnyConverter.INSTANCE,"ANY");
		CodecMsgBlockDef[] codecBlockDefs =new CodecMsgBlockDef[]{def};
		
		msgDef = new CodecMsgDef(codecBlockDefs,signs,"ANY");
	}
	
	@Override
	public CodecMsgDef getCodecMsgDef()
	{
		return msgDef;
	}
	
	@Override
	public String toString()
	{
		byte[] bs = (byte[])this.getBizFieldValue(0);
		
		return CodecUtil.getBytesHexDescStr(bs);
	}
}
