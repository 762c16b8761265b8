/*
 * Codec object for end-token-delimited commands. A single message definition, built once when the
 * class loads, pairs one EndTokenSign signature with one EndTokenConverter block. The accessors
 * then expose that block's bytes as text.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.codec.convert.EndTokenConverter;
import com.syvalor.nio.codec.sign.EndTokenSign;
import com.syvalor.nio.codec.sign.Signature;

import java.io.UnsupportedEncodingException;

public class EndTokenCodecObj extends AbstractCodecObject implements CodecObject {
	
	/**
	 * Every instance shares this definition, and getCodecMsgDef hands back this same object.
	 */
	static CodecMsgDef msgDef;
	static {
		EndTokenSign endTokenSign = new EndTokenSign();
		Signature[] signs = new Signature[]{endTokenSign};
		CodecMsgBlockDef[] blockDefs = new CodecMsgBlockDef[]{
				new CodecMsgBlockDef(new EndTokenConverter(), "CMD")
		};
		msgDef = new CodecMsgDef(blockDefs, signs, "CMD_ENDTOKEN");
	}
	

	@Override
	public CodecMsgDef getCodecMsgDef() {
		return msgDef;
	}
	
	public String getBizDataAsString(String charset){
		try {
			// Block index 0 is the only block in the definition. A null charset falls back to the
			// platform default, and an unsupported charset name is rethrown as an unchecked
			// exception.
			byte[] data = (byte[])getBizFieldValue(0);
			if(charset != null){
				return new String(data, charset);
			}else{
				return new String(data);
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}		
	}
	
	@Override
	public String toString(){
		// When no bytes have been set, toString returns null instead of decoding.
		byte[] data = (byte[])getBizFieldValue(0);
		if(data != null){
			return getBizDataAsString(null);
		}
		return null;
	}

}
