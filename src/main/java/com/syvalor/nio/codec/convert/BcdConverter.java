/*
 * Converts fixed-length packed BCD, two decimal digits per byte with the high nibble first, to and
 * from numbers. The length picks the type: up to 4 bytes decode to int, up to 9 to long, and
 * anything longer is rejected. Both getDataLen methods return it, so the field is always exactly
 * that many bytes.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.util.CommonUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BcdConverter extends VarBinConverter {
	public static final String KEY="BCD";
	public static final String CODEC_8421="8421";
	
	/**
	 * setCodec accepts only 8421 and never changes this field, which only shows up in error
	 * messages.
	 */
	protected String codec=CODEC_8421;
	public static final int BCD_MAXLEN_INT=4;
	public static final int BCD_MAXLEN_LONG=9;
	
	protected int length;
	
	
	public BcdConverter() {

	}
	
	/**
	 * bcd up to BCD_MAXLEN_INT bytes decodes to int, up to BCD_MAXLEN_LONG bytes decodes to long
	 * @param len bcd length in bytes
	 */
	public BcdConverter(int len) {
		setLength(len);
	}
	
	/**
	 * Validates before storing, so a rejected length keeps the old value. Four bytes hold at most
	 * 99999999, within int range; nine hold 18 digits, within long range.
	 */
	public void setLength(int len) {
		if(len<=BCD_MAXLEN_INT) {
			
		}else if(len<=BCD_MAXLEN_LONG){
			
		}else {
			throw new RuntimeException("bcd length["+len+"] is too long,not support!");
		}		
		length=len;
	}
	
	public void setCodec(String codecName) {
		if(CODEC_8421.equals(codecName)) {
			
		}else {
			throw new RuntimeException("not supported codec:"+codecName);
		}
	}
		

	public int getDataLen(ByteBuffer byteBuffer, CodecObject context) {
		return length;
	}

	public int getDataLen(Object data) {
		return length;
	}

	/**
	 * Each byte adds two digits: ret = ret*100 + hi*10 + lo, so bytes 0x12 0x34 give 12, then
	 * 1234. A nibble above 9 throws with the bytes shown in hex.
	 */
	protected Object fromRawData(byte[] bytes){
		if(length<=BCD_MAXLEN_INT) {
			int ret=0;
			for(int i=0;i<bytes.length;i++) {
				byte b=bytes[i];
				int hi=(b>>>4)&0x0f;
				int lo=b&0x0f;
				if(hi<=9&&lo<=9) {
				
				}else {
					throw new RuntimeException("bcd_"+codec+"["+CommonUtil.encodeHex(bytes)+"] is error!");
				}
				ret=ret*100+(hi*10+lo);
			}
			return ret;
		}else if(length<=BCD_MAXLEN_LONG) {
			long ret=0;
			for(int i=0;i<bytes.length;i++) {
				byte b=bytes[i];
				int hi=(b>>>4)&0x0f;
				int lo=b&0x0f;
				if(hi<=9&&lo<=9) {
					
				}else {
					throw new RuntimeException("bcd_"+codec+"["+CommonUtil.encodeHex(bytes)+"] is error!");
				}
			
				ret=ret*100+(hi*10+lo);
			}
			return ret;
		}else {
			throw new RuntimeException("bcd length["+length+"] is too long,not support!");
		}
	}
	
	/**
	 * Writes from the last byte backward, two digits per byte, leaving leading zero bytes. 1975342
	 * needs four bytes, 01 97 53 42, so with length 6 the result is 00 00 01 97 53 42, while
	 * length 3 throws once idx drops below 0.
	 */
	protected byte[] toRawData(Object obj){
		if(obj instanceof Integer) {
			int intRaw=(int)obj;
			byte[] bs=new byte[length];
			Arrays.fill(bs, (byte) 0);
			int d=intRaw;
			int idx=length-1;
			while(true) {
				if(idx<0) {
					throw new RuntimeException("from " + intRaw + " to bcd"+codec+"["+length+"] space is not enough!");
				}
				
				int m=d%100;
				bs[idx]=(byte) ((m/10)<<4);
				bs[idx]|=(byte) (m%10);
				idx--;
				d=d/100;
				if(d>0) {			
				}else {
					break;
				}
			}
			return bs;
		}else if(obj instanceof Long) {
			long longRaw=(long)obj;
			byte[] bs=new byte[length];
			Arrays.fill(bs, (byte) 0);
			long d=longRaw;
			int idx=length-1;
			while(true) {
				if(idx<0) {
					throw new RuntimeException("from " + longRaw + " to bcd"+codec+"["+length+"] space is not enough!");
				}
				int m=(int)(d%100);
				bs[idx]=(byte) ((m/10)<<4);
				bs[idx]|=(byte) (m%10);
				idx--;
				d=d/100;
				if(d>0) {			
				}else {
					break;
				}
			}
			return bs;
		}else {
			throw new RuntimeException("bcd length["+length+"] is too long,not support!");
		}
	}


	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		// Null advice gives 12; otherwise the advice's text form is parsed as an Integer.
		if(advisedObj==null) {
			return 12;
		}
		return Integer.valueOf(String.valueOf(advisedObj));
	}

	public String getDBFieldType() {
		return "INTEGER";
	}


	public String checkRule() {
		if(length<=0) {
			return "BcdConverter.length must be >0";
		}
		return null;
	}
	
	public static void main(String[] args) {
		BcdConverter bcd=new BcdConverter(6);
		byte[] bs= {0x08,0x10,0x02,0x10,0x12,0x12};
		System.out.println(bcd.fromRawData(bs));
		bs=bcd.toRawData(1975342);
		System.out.println(CommonUtil.encodeHex(bs));
	}	
}
