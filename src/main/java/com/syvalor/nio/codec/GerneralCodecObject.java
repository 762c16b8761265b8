/*
 * Generic codec object driven by the CodecMsgDef it is given. newInstance makes fresh objects with
 * the same definition, either plain or of the subclass named in the definition.
 */
package com.syvalor.nio.codec;

import com.syvalor.util.obj.ObjUtil;

/**
 * 
 * 报文codeObj的子类尽量用这个类,这样就支持基于 CodecMsgDef 的通用序列化/反序列化了
 *
 */
public class GerneralCodecObject extends AbstractCodecObject {
	
	private final CodecMsgDef codecMsgDef;
	
	public GerneralCodecObject(CodecMsgDef codecMsgDef){
		this.codecMsgDef = codecMsgDef;
	}
	
	public CodecMsgDef getCodecMsgDef(){
		return this.codecMsgDef;
	}

	@Override
	public CodecObject newInstance() {
		String clsName = codecMsgDef.getClassName();

		GerneralCodecObject codecObj = null;
		if(clsName == null || "".equals(clsName) ){
			codecObj = new GerneralCodecObject(codecMsgDef);
		}else{
			// The result is cast to GerneralCodecObject, so the named class must extend it. The
			// definition goes in as a one-element argument array.
			codecObj = (GerneralCodecObject) ObjUtil.newInstanceByClassStr(clsName, getClass().getClassLoader(), 
							new Object[]{codecMsgDef});	}	
		return codecObj;
	}

}
