/*
 * Declares typed read and write access to one record's fields. Every accessor comes in a
 * field-name overload and a column-index overload. Values can be read as plain strings, as
 * replaced or formatted strings, as primitives, as objects, or as blobs either as Blob or as
 * bytes. The three getFieldDftValue methods differ only in which cases return the caller's default
 * instead of the field value.
 */
package com.syvalor.dboperate.dbtable;

import java.sql.Blob;

public interface DBRecordReadWriter {
	public void setFieldShort(String fieldName, short value);

	public void setFieldInt(String fieldName, int value);

	public void setFieldLong(String fieldName, long value);

	public void setFieldFloat(String fieldName, float value);

	public void setFieldDouble(String fieldName, double value);

	/**
	 * These index overloads mirror the name-keyed setters above; the interface does not fix
	 * whether indexes start at 0 or 1.
	 */
	public void setFieldShort(int colIndex, short value);

	public void setFieldInt(int colIndex, int value);

	public void setFieldLong(int colIndex, long value);

	public void setFieldFloat(int colIndex, float value);

	public void setFieldDouble(int colIndex, double value);

	public void setFieldValue(String fieldName, Object value);

	public void setFieldValue(int colIndex, Object value);

	/**
	 * The interface defines three string reads per key — raw, replaced and formatted — but leaves
	 * what "replace" and "format" do to each implementation.
	 */
	public String getFieldValue(String fieldName);

	public String getFieldValue(int colIndex);

	public String getFieldReplaceValue(String fieldName);

	public String getFieldReplaceValue(int colIndex);

	public String getFieldFormatValue(String fieldName);

	public String getFieldFormatValue(int colIndex);

	public short getFieldShort(String fieldName);

	public int getFieldInt(String fieldName);

	public long getFieldLong(String fieldName);

	public float getFieldFloat(String fieldName);

	public double getFieldDouble(String fieldName);

	public short getFieldShort(int colIndex);

	public int getFieldInt(int colIndex);

	public long getFieldLong(int colIndex);

	public float getFieldFloat(int colIndex);

	public double getFieldDouble(int colIndex);

	public Object getFieldObject(String fieldName);

	public Object getFieldObject(int colIndex);

	public Blob getFieldBlobValue(String fieldName);

	public Blob getFieldBlobValue(int colIdx);

	/**
	 * Returns the blob content as bytes rather than a Blob, for callers that need the whole value
	 * at once.
	 */
	public byte[] getFieldBlobValue_Bytes(String fieldName);

	public byte[] getFieldBlobValue_Bytes(int colIdx);

	/**
	 * 得到字段值,当原字段不存在时为dftValue<br>
	 * 
	 * @param fieldName
	 *            String
	 * @param dftValue
	 *            String
	 * @return String:当字段不存在时返回dftValue,当字段存在返回就字段的字符串值(可以为null或"")
	 */
	public String getFieldDftValue_NotExist(String fieldName, String dftValue);

	/**
	 * 得到字段值,当原字段值为null或""或"null"时为dftValue<br>
	 * 
	 * @param fieldName
	 *            String
	 * @param dftValue
	 *            String
	 * @return String: 为null或""或"null"时返回dftValue,否则返回字段值
	 */
	public String getFieldDftValue_IsNull(String fieldName, String dftValue);

	/**
	 * 得到字段值,当原字段不存在或值为null或""或"null"时为dftValue<br>
	 * 
	 * @param fieldName
	 *            String
	 * @param dftValue
	 *            String
	 * @return String: 当原字段不存在或值为null或""或"null"时为dftValue,否则返回字段值
	 */
	public String getFieldDftValue_NotExistOrNull(String fieldName,
			String dftValue);
}
