/*
 * Same shape as the "ANY" message, but the single "ANY_TEXT" block uses AnyTextConverter. The one
 * definition is built in a static initializer and shared by all instances.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.codec.convert.AnyTextConverter;
import com.syvalor.nio.codec.sign.AnySign;
import com.syvalor.nio.codec.sign.Signature;

public class AnyTextCodecObj extends AbstractCodecObject
{
	private static CodecMsgDef msgDef;
	
	static
	{
		Signature[] signs = new Signature[]{AnySign.INSTANCE};
		CodecMsgBlockDef def = new CodecMsgBlockDef(AnyTextConverter.INSTANCE,"ANY_TEXT");
		CodecMsgBlockDef[] codecBlockDefs =new CodecMsgBlockDef[]{def};
		
		msgDef = new CodecMsgDef(codecBlockDefs,signs,"ANY_TEXT");
	}
	
	@Override
	public CodecMsgDef getCodecMsgDef()
	{
		return msgDef;
	}
}
