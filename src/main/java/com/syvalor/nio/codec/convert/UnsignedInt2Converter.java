/*
 * Converts a 2-byte unsigned integer between a ByteBuffer and an Integer in big- or little-endian
 * order, with one shared instance per order. The length is fixed at 2 and partial decoding or
 * encoding is not supported, so parse and toBytes each handle both bytes in one call.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.CodecObject.CodecResult;

import java.nio.ByteBuffer;

/**unsigned int(2Bytes) 转换
 * 编解码的业务数据对应类型为Integer，有效值0~65535；<br>
 * 可通过UINT2_BE（大端）和UINT2_LE（小端）获取实例<br>
 * */
public class UnsignedInt2Converter implements Converter{

	public static final String KEY_BE="UINT2_BE";/*key:大端unsigned Int(2Bytes)*/
	public static final String KEY_LE="UINT2_LE";
	
	private UnsignedInt2Converter(boolean bigEndian){
		this.bigEndian=bigEndian;
	}
	
	public static final UnsignedInt2Converter INSTANCE_BIGEND=new UnsignedInt2Converter(true);
	public static final UnsignedInt2Converter INSTANCE_LITTLEEND=new UnsignedInt2Converter(false);

	private boolean bigEndian=true;//true-大端（网络序），false-小端
	
	@Override
	public boolean supportedDecodePart(CodecObject codecObject) {
		return false;
	}

	@Override
	public boolean supportedEncodePart(CodecObject codecObject) {
		return false;
	}

	@Override
	public int getDataLen(ByteBuffer bb,CodecObject codecObject) {
		return 2;
	}

	@Override
	public int getDataLen(Object bizData) {
		return 2;
	}

	@Override
	public Object parse(ByteBuffer bb,CodecObject codecObject) {
		int high,low;
		if(bigEndian){
			high=bb.get();
			low=bb.get();
		}else{
			low=bb.get();
			high=bb.get();
		}
		// Masking with 0xFF undoes the sign extension from bb.get(). For example, big-endian bytes
		// 0xFF,0x01 give (255<<8)|1 = 65281, not a negative value.
		return ((high & 0xFF)<<8)|(low & 0xFF);
	}

	@Override
	public CodecResult toBytes(ByteBuffer bb,CodecObject codecObject) {
		// The block must be an Integer or the cast throws. Only the low 16 bits are written, e.g.
		// 0x12345 big-endian writes 0x23,0x45.
		int val=(Integer)codecObject.getCodecBlock();
		if(bigEndian){
			bb.put((byte)(val>>8));
			bb.put((byte)val);
		}else{
			bb.put((byte)val);
			bb.put((byte)(val>>8));			
		}
		return CodecResult.OK;
	}

	@Override
	public Object buildTestData(CodecObject codecObject,Object advisedObj) {
		if(advisedObj==null){
			// Math.random()*0x10000 truncated to int gives 0..65535, the full valid range.
			return new Integer((int)(Math.random()*0x10000));
		}
		return Integer.valueOf(String.valueOf(advisedObj));
	}

	@Override
	public String getDBFieldType() {
		return "DECIMAL(5,0)";
	}

	@Override
	public String checkRule() {
		return null;
	}

}
