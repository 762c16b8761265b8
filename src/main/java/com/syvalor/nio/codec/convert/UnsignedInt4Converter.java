/*
 * Converts a 4-byte unsigned integer between a ByteBuffer and a Long in big- or little-endian
 * order, with a shared instance per order. The constructor and the byte-order flag are protected,
 * so subclasses can reuse this logic. The length is fixed at 4 and parse and toBytes each handle
 * all four bytes in one call.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.CodecObject.CodecResult;

import java.nio.ByteBuffer;

/**unsigned int(4Bytes) 转换<br>
 * 编解码的业务数据对应类型为Long,有效值为0~4294967295<br>
 * 可通过UINT4_BE（大端）和UINT4_LE（小端）获取实例
 * */
public class UnsignedInt4Converter implements Converter{

	public static final String KEY_BE="UINT4_BE";/*key:大端unsigned Int(4Bytes)*/
	public static final String KEY_LE="UINT4_LE";
	
	protected UnsignedInt4Converter(boolean bigEndian){
		this.bigEndian=bigEndian;
	}
	
	public static final UnsignedInt4Converter INSTANCE_BIGEND=new UnsignedInt4Converter(true);
	public static final UnsignedInt4Converter INSTANCE_LITTLEEND=new UnsignedInt4Converter(false);

	protected boolean bigEndian=true;//true-大端（网络序），false-小端
	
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
		return 4;
	}

	@Override
	public int getDataLen(Object bizData) {
		return 4;
	}

	@Override
	public Object parse(ByteBuffer bb,CodecObject codecObject) {
		int b0,b1,b2,b3;
		if(bigEndian){
			// In big-endian order the first byte read is the most significant, so it lands in b3.
			b3=bb.get();
			b2=bb.get();
			b1=bb.get();
			b0=bb.get();
		}else{
			b0=bb.get();
			b1=bb.get();
			b2=bb.get();
			b3=bb.get();	
		}
		// Only b3 is masked with 0xFFL, so its shift happens in long arithmetic. An int shift of
		// 0xFF by 24 would go negative and then sign-extend when widened to long. The lower three
		// shifts stay below bit 31, so int arithmetic is enough. Bytes FF FF FF FF give
		// 4294967295.
		long finalVal=((b3 & 0xFFL)<<24);
		finalVal|=(b2 & 0xFF)<<16;
		finalVal|=(b1 & 0xFF)<<8;
		finalVal|=(b0 & 0xFF)<<0;
		return finalVal;
	}

	@Override
	public CodecResult toBytes(ByteBuffer bb,CodecObject codecObject) {
		// The block must be a Long. Only its low 32 bits are written.
		long val=(Long)codecObject.getCodecBlock();
		if(bigEndian){
			bb.put((byte)(val>>24));
			bb.put((byte)(val>>16));
			bb.put((byte)(val>>8));
			bb.put((byte)val);
		}else{
			bb.put((byte)val);
			bb.put((byte)(val>>8));	
			bb.put((byte)(val>>16));	
			bb.put((byte)(val>>24));	
		}
		return CodecResult.OK;
	}

	@Override
	public Object buildTestData(CodecObject codecObject,Object advisedObj) {
		if(advisedObj==null){
			// Scaling by 0x100000000L gives a value from 0 to 4294967295.
			return new Long((long)(Math.random()*0x100000000L));
		}
		return Long.valueOf(String.valueOf(advisedObj));
	}

	@Override
	public String getDBFieldType() {
		return "DECIMAL(10,0)";
	}

	@Override
	public String checkRule() {
		return null;
	}

}
