/*
 * Variable-length binary field whose byte count is read from another business field of the same
 * CodecObject, plus a fixed delta. That field must already hold a value when getDataLen runs.
 * buildTestData fills the field so the two stay consistent.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecMsgBlockDef;
import com.syvalor.nio.codec.CodecObject;

import java.nio.ByteBuffer;

/**
 * 通过上下文中的长度控制变长二进制数据长度的转换器
 * 
 *
 */
public class LenInContextVarBinConverter extends VarBinConverter {
	public final static String KEY = "LENINCONTEXT_VAR_BIN";
	private String lenBizFieldName;
	private int delta;

	public LenInContextVarBinConverter() {
	}

	public LenInContextVarBinConverter(String lenValBizFieldName, int delta) {
		this.lenBizFieldName = lenValBizFieldName;
		this.delta = delta;
	}

	@Override
	public int getDataLen(ByteBuffer byteBuffer, CodecObject codecObject) {
		if (codecObject != null) {
			Object lenObj = codecObject.getBizFieldValue(lenBizFieldName);
			// The value is parsed from its string form, so any numeric type works. With a field
			// holding 10 and a delta of -2, the length is 8.
			int len = Integer.parseInt(String.valueOf(lenObj));
			int value = len + delta;
			if (value >= 0) {
				return value;
			} else {
				throw new RuntimeException("getDataLen must be return >=0,but:"
						+ "[" + value + "]");
			}
		}

		return -1;
	}

	@Override
	public int getDataLen(Object codecBlock) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		// The body length is 1..100. The length field gets len - delta, so getDataLen later yields
		// len again: with len 50 and delta 2, 48 is stored and 48 + 2 = 50.
		int len = 1 + (int) (Math.random() * 100);
		boolean finded = false;
		for (CodecMsgBlockDef blockDef : codecObject.getCodecMsgDef()
				.getCodecBlockDefs()) {
			if (blockDef.getBizFieldName().equals(lenBizFieldName)) {
				finded = true;
				Object lenRawValue = blockDef.getConverter().buildTestData(
						codecObject, len - delta);
				codecObject.setBizFieldValue(lenBizFieldName, lenRawValue);
				break;
			}
		}
		if (!finded) {
			throw new RuntimeException("not found field[" + lenBizFieldName
					+ "]");
		}
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) (Math.random() * 127);
		}

		return bytes;
	}

	@Override
	public String getDBFieldType() {
		return "BLOB(1M)";
	}

	@Override
	public String checkRule() {
		if (lenBizFieldName == null || lenBizFieldName.length() == 0) {
			return "LenInContextVarBinConverter.lenBizFieldName must have value";
		}
		return null;
	}

}
