/*
 * Maps a java.util.Date to and from a 4-byte seconds count, little- or big-endian per instance,
 * using the parent's Long parsing and encoding. Decoding multiplies the parsed seconds by 1000 to
 * get epoch milliseconds; encoding divides the Date's milliseconds by 1000, dropping any fraction
 * of a second.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;

import java.nio.ByteBuffer;
import java.util.Date;

public class CenturySecond4Converter extends UnsignedInt4Converter implements Converter{
	public static final String KEY_LE="CENTURY_SEC4_LE";
	public static final String KEY_BE="CENTURY_SEC4_BE";
	protected CenturySecond4Converter(boolean bigEndian){
		super(bigEndian);
	}

	public static final CenturySecond4Converter INSTANCE_LITTLEEND=new CenturySecond4Converter(false);
	public static final CenturySecond4Converter INSTANCE_BIGEND=new CenturySecond4Converter(true);
	
	@Override
	public Object parse(ByteBuffer byteBuffer, CodecObject context) {
		Long l=(Long) super.parse(byteBuffer, context);
		l=l*1000;
		Date d=new Date();
		d.setTime(l);
		return d;
	}

	@Override
	public CodecObject.CodecResult toBytes(ByteBuffer byteBuffer, CodecObject context) {
		// The parent's toBytes reads from the context, so the block is temporarily replaced with
		// the seconds as a Long and the Date is put back afterward, even when encoding throws.
		Date d = (Date) context.getCodecBlock();
		long l=d.getTime()/1000;
		try {
			context.setCodecBlock(new Long(l));
			try {
				super.toBytes(byteBuffer, context);
			}finally {
				context.setCodecBlock(d);
			}
			return CodecObject.CodecResult.OK;
		}finally {
			context.setCodecBlock(d);
		}		
	}

	@Override
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		return new Date();
	}

	@Override
	public String getDBFieldType() {
		return "TIMESTAMP";
	}
	
}
