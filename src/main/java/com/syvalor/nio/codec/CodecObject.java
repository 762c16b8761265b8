/*
 * Contract for a message object that encodes itself into a ByteBuffer and decodes itself from one,
 * carries its definition and named business field values, and can persist itself. CodecResult
 * reports the outcome of encode and decode.
 */
package com.syvalor.nio.codec;

import java.nio.ByteBuffer;

public interface CodecObject{

	/**
	 * 将对象编码到bytebuffer中
	 */
	CodecResult encode(ByteBuffer bb);

	/**
	 * 将data解码为对象
	 */
	CodecResult decode(ByteBuffer bb);

	/**
	 * 接受到消息之后的处理
	 */
	void afterRecv();

	/**
	 * 将要发送之前的处理
	 */
	void beforeSend();

	Object getCodecBlock();

	void setCodecBlock(Object codecBlock);

	CodecMsgDef getCodecMsgDef();

	CodecObject newInstance();

	int getCodecIndex();

	Object[] getBizFieldValues();

	int bizFieldIndexOf(String name);

	Object getBizFieldValue(String name);

	Object getBizFieldValue(int index);

	Object[] setBizFieldValues(Object[] values);

	Object setBizFieldValue(String name, Object value);

	void saveToDBByTabObj();

	void saveToDBBySql();

	Object getData();

	void setData(Object data);

	int getDataLength();

	byte[] toBytes();

	String getRespCodecBizName();

	boolean needConfirmSend();

	/**
	 * The private constructor allows only the three instances OK, PART and NO, so results are
	 * compared with ==, as toString does.
	 */
	class CodecResult{

		private CodecResult(){

		}

		public static final CodecResult	OK	 = new CodecResult();
		public static final CodecResult	PART	= new CodecResult();
		public static final CodecResult	NO	  = new CodecResult();

		public String toString(){
			if(this == OK){
				return "OK";
			}else if(this == PART){
				return "PART";
			}else if(this == NO){
				return "NO";
			}
			return "UNKNOWN";
		}
	}
}
