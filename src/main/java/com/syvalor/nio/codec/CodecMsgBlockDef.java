/*
 * Describes one field of a codec message: the converter that encodes it, its business field name,
 * and optionally a database column name and java.sql.Types code. valueOf builds one from a
 * configuration map.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.codec.convert.Converter;
import com.syvalor.nio.codec.convert.ConverterManager;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.Map;

public class CodecMsgBlockDef {

	private Converter converter;
	private String dbFieldName;
	private String bizFieldName;

	private int fldType;

	/**
	 * Leaves dbFieldName null and fldType 0.
	 */
	public CodecMsgBlockDef(Converter converter, String bizFieldName) {
		this.converter = converter;
		this.bizFieldName = bizFieldName;
	}

	public CodecMsgBlockDef(Converter converter, String bizFieldName,
			int fldType) {
		this.converter = converter;
		this.bizFieldName = bizFieldName;
		this.dbFieldName = bizFieldName;
		this.fldType = fldType;
	}

	public CodecMsgBlockDef(Converter converter, String bizFieldName,
			String dbFieldName, int fldType) {
		this.converter = converter;
		this.bizFieldName = bizFieldName;
		this.dbFieldName = dbFieldName;
		this.fldType = fldType;
	}

	public Converter getConverter() {
		return converter;
	}

	public void setConverter(Converter converter) {
		this.converter = converter;
	}

	public String getDbFieldName() {
		return dbFieldName;
	}

	public void setDbFieldName(String dbFieldName) {
		this.dbFieldName = dbFieldName;
	}

	public String getBizFieldName() {
		return bizFieldName;
	}

	public void setBizFieldName(String bizFieldName) {
		this.bizFieldName = bizFieldName;
	}

	public int getFldType() {
		return fldType;
	}

	public void setFldType(int fldType) {
		this.fldType = fldType;
	}

	/**
	 * Keys read are bizFieldName, sqlType, dbFieldName and converter. sqlType names a
	 * java.sql.Types constant such as "VARCHAR", resolved by reflection to its int code; an
	 * unknown name throws. dbFieldName defaults to bizFieldName only when a sqlType is given, and
	 * a non-empty explicit dbFieldName overrides it. A missing bizFieldName becomes the string
	 * "null" through String.valueOf.
	 */
	public static CodecMsgBlockDef valueOf(Map<?, ?> blockDefMap) {
		String bizFieldName = String.valueOf(blockDefMap.get("bizFieldName"));
		int fldType = 0;
		String dbFieldName =null;
		if (blockDefMap.containsKey("sqlType")) {
			String sqlType = String.valueOf(blockDefMap.get("sqlType"));
			if (sqlType.length() > 0) {
				Class<?> typeCls = Types.class;
				try {
					Field fld = typeCls.getField(sqlType);
					fldType = fld.getInt(null);
					dbFieldName = bizFieldName;
				} catch (Exception e) {
					throw new RuntimeException(new StringBuilder(
							"not parse sqlType[").append(sqlType).append("]")
							.toString(), e);
				}
			}
		}
		if (blockDefMap.containsKey("dbFieldName")) {
			String tmp = String.valueOf(blockDefMap.get("dbFieldName"));
			if (tmp.length() > 0) {
				dbFieldName = tmp;
			}
		}
		Map<?, ?> converterMap = (Map<?, ?>) blockDefMap.get("converter");
		Converter converter = ConverterManager.getInstance().getConverter(
				converterMap);

		CodecMsgBlockDef obj = new CodecMsgBlockDef(converter, bizFieldName,
				dbFieldName, fldType);
		return obj;
	}
}
