/*
 * Base for variable-length binary fields whose decoding and encoding can span several buffers.
 * Progress is stored in the CodecObject's codec block as a VarBinCodecInfo between calls. Each
 * call returns PART while bytes are still outstanding and NO when the buffer has no room or data.
 * Subclasses supply the declared length and may override the raw-byte/business-object conversion,
 * which by default passes byte[] through unchanged.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.CodecObject.CodecResult;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**var binary字节码转换抽象实现<br>
 * 需要实现：<br>
 * 1、int getDataLen(ByteBuffer bb,CodecObject codecObject)方法，用于当前readIndex指向的bb位置前的lenLeng个字节长度<br>
 * 2、String getDBFieldType()方法的实现<br>
 * 3、fromRawData(byte[] rawData)方法：原始字节转换成业务对象<br>
 * 4、toRawData(Object bizData)方法：业务对象转换成原始字节<br>*/
public abstract class VarBinConverter implements Converter{

	@Override
	public boolean supportedDecodePart(CodecObject codecObject) {
		return true;
	}

	@Override
	public boolean supportedEncodePart(CodecObject codecObject) {
		return true;
	}

	@Override
	public Object parse(ByteBuffer bb,CodecObject codecObject) {
		//数据区 block
		VarBinCodecInfo codecInfo;
		Object block=codecObject.getCodecBlock();
		if(block==null){
			codecInfo=new VarBinCodecInfo();
			codecInfo.dataLen=getDataLen(bb,codecObject);
			if(codecInfo.dataLen<0)throw new RuntimeException("invalid data length["+codecInfo.dataLen+"]");
			// The array starts at min(declared length, bytes available), so a large declared
			// length does not allocate everything up front. ensureCapacity grows it as more data
			// arrives.
			codecInfo.rawData=new byte[Math.min(codecInfo.dataLen,bb.remaining())];
			codecInfo.currDataCnt=0;
			// An empty payload is converted at once without storing state in the block.
			if(codecInfo.dataLen==0)return fromRawData(codecInfo.rawData);
			codecObject.setCodecBlock(codecInfo);
		}else{
			codecInfo=(VarBinCodecInfo)block;
		}
		int needLen=codecInfo.dataLen-codecInfo.currDataCnt;
		if(needLen>bb.remaining())needLen=bb.remaining();
		// Nothing can be read now; the stored state is kept for the next call.
		if(needLen==0)return CodecResult.NO;
		ensureCapacity(codecInfo,codecInfo.currDataCnt+needLen);
		bb.get(codecInfo.rawData,codecInfo.currDataCnt,needLen);
		codecInfo.currDataCnt+=needLen;
		if(codecInfo.currDataCnt < codecInfo.dataLen){
			return  CodecResult.PART;
		}
		return fromRawData(codecInfo.rawData);
	}
	
	private static void ensureCapacity(VarBinCodecInfo codecInfo,int minLen){
		if(codecInfo.rawData.length>=minLen)return;
		// Growth doubles but is capped at dataLen. For example, length 10, dataLen 100 and need 15
		// gives max(15,20)=20.
		long newLen=Math.max((long)minLen,codecInfo.rawData.length*2L);
		newLen=Math.min(newLen,(long)codecInfo.dataLen);
		codecInfo.rawData=Arrays.copyOf(codecInfo.rawData,(int)newLen);
	}
	
	protected Object fromRawData(byte[] rawData){
		return rawData;
	}

	protected byte[] toRawData(Object bizData){
		return (byte[])bizData;
	}

	@Override
	public CodecResult toBytes(ByteBuffer bb,CodecObject codecObject) {
		VarBinCodecInfo codecInfo;
		Object block=codecObject.getCodecBlock();
		// On the first call the block holds the business data; on later calls it holds the
		// VarBinCodecInfo set below.
		if(!(block instanceof VarBinCodecInfo)){
			codecInfo=new VarBinCodecInfo();
			codecInfo.bizData=block;
			codecInfo.rawData=toRawData(block);
			codecInfo.dataLen=codecInfo.rawData==null?0:codecInfo.rawData.length;
			codecInfo.currDataCnt=0;
			// Null or empty raw data writes nothing and leaves the block unchanged.
			if(codecInfo.dataLen==0)return CodecResult.OK;
			codecObject.setCodecBlock(codecInfo);
		}else{
			codecInfo=(VarBinCodecInfo)block;
		}
		int needLen=codecInfo.dataLen-codecInfo.currDataCnt;
		if(needLen>=bb.remaining())needLen=bb.remaining();
		if(needLen==0)return CodecResult.NO;
		bb.put(codecInfo.rawData,codecInfo.currDataCnt,needLen);
		codecInfo.currDataCnt+=needLen;
		//是否已完全
		if(codecInfo.currDataCnt < codecInfo.dataLen){
			return  CodecResult.PART;
		}
		// Once all bytes are written, the block is switched back from progress state to the
		// original value.
		codecObject.setCodecBlock(codecInfo.bizData);//还原业务数据
		return CodecResult.OK;
	}

	/**
	 * Per-field progress: the total length, the bytes done so far, the raw bytes and, when
	 * encoding, the business object to restore.
	 */
	public static class VarBinCodecInfo{
		Object bizData;
		byte[] rawData;
		int dataLen=-1;
		int currDataCnt=0;
	}
	
}
