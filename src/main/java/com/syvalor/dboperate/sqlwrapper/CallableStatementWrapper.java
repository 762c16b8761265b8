/*
 * Exposes a JDBC CallableStatement through a wrapper type by forwarding every stored-procedure
 * operation to the statement given to the constructor: OUT parameter registration, reads of OUT
 * values by position or by name, and binding of IN values by name. Each method casts the inherited
 * origObj field to CallableStatement and calls the method of the same name with the same
 * arguments. It returns that call's result unchanged and lets any SQLException pass through as is.
 * The usual JDBC order applies: register OUT parameters and bind inputs, execute, then read OUT
 * values, checking wasNull right after each read.
 */
package com.syvalor.dboperate.sqlwrapper;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The class is concrete and implements CallableStatement, so every PreparedStatement and Statement
 * method not declared here, such as execute and the index-based setters, has to come from
 * PreparedStatementWrapper or its ancestors.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement {

	/**
	 * Accepting only a CallableStatement and passing it to the superclass is what the casts of
	 * origObj below depend on. If origObj held any other statement type, each of those casts would
	 * throw ClassCastException.
	 */
	public CallableStatementWrapper(CallableStatement origObj) {
		super(origObj);
	}

	/**
	 * Tells the driver the JDBC type, as a java.sql.Types code, of a 1-based OUT parameter. It
	 * must run before execution, or the driver has no value to return for that position.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType)
			throws SQLException {
		((CallableStatement)origObj).registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * scale is the number of digits after the decimal point and matters for NUMERIC and DECIMAL
	 * OUT parameters. For example, a scale of 2 keeps a result of 12.345 as 12.35 or 12.34,
	 * depending on the driver's rounding.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale)
			throws SQLException {
		((CallableStatement)origObj).registerOutParameter(parameterIndex, sqlType, scale);
	}

	/**
	 * Reports whether the last OUT value read was SQL NULL, so it is only meaningful right after a
	 * getter call. Any later read resets it.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		return ((CallableStatement)origObj).wasNull();
	}

	/**
	 * Index-based getters read OUT values after execution. Indexes are 1-based and follow the
	 * order of the placeholders in the call text, so {call p(?, ?)} has indexes 1 and 2.
	 */
	@Override
	public String getString(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getString(parameterIndex);
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		// A NULL OUT value comes back as false, which looks the same as a stored false unless
		// wasNull is checked afterwards.
		return ((CallableStatement)origObj).getBoolean(parameterIndex);
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getByte(parameterIndex);
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getShort(parameterIndex);
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		// A NULL integer OUT parameter yields 0 here, and wasNull() then returns true. That pair
		// is the only way to tell NULL apart from a real zero.
		return ((CallableStatement)origObj).getInt(parameterIndex);
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getLong(parameterIndex);
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getFloat(parameterIndex);
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getDouble(parameterIndex);
	}

	/**
	 * JDBC deprecates this scale-taking form in favour of getBigDecimal(int). It is still
	 * forwarded because the interface declares it.
	 */
	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale)
			throws SQLException {
		return ((CallableStatement)origObj).getBigDecimal(parameterIndex, scale);
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getBytes(parameterIndex);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		// Without a Calendar argument, the driver builds the date in the JVM's default time zone.
		return ((CallableStatement)origObj).getDate(parameterIndex);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getTime(parameterIndex);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getTimestamp(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		// Returns the driver's default Java mapping for the type registered on this parameter, or
		// null for SQL NULL.
		return ((CallableStatement)origObj).getObject(parameterIndex);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getBigDecimal(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map)
			throws SQLException {
		// The map pairs SQL user-defined type names with the Java classes the driver should use to
		// build the value.
		return ((CallableStatement)origObj).getObject(parameterIndex, map);
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getRef(parameterIndex);
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		// Blob, Clob and Array results are handed back as the driver's own objects, not wrapped in
		// another wrapper.
		return ((CallableStatement)origObj).getBlob(parameterIndex);
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getClob(parameterIndex);
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getArray(parameterIndex);
	}

	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		// The driver uses the Calendar's time zone to build the value. For example, a UTC calendar
		// reads the stored date as UTC instead of the JVM default zone.
		return ((CallableStatement)origObj).getDate(parameterIndex, cal);
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return ((CallableStatement)origObj).getTime(parameterIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal)
			throws SQLException {
		return ((CallableStatement)origObj).getTimestamp(parameterIndex, cal);
	}

	/**
	 * typeName gives the fully qualified SQL type name for user-defined or REF OUT parameters,
	 * which a Types code alone cannot identify.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType,
			String typeName) throws SQLException {
		((CallableStatement)origObj).registerOutParameter(parameterIndex, sqlType, typeName);
	}

	/**
	 * The String overloads address parameters by their declared name in the procedure, not by
	 * position. Apart from that they behave like the index forms above.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType)
			throws SQLException {
		((CallableStatement)origObj).registerOutParameter(parameterName, sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			int scale) throws SQLException {
		((CallableStatement)origObj).registerOutParameter(parameterName, sqlType, scale);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			String typeName) throws SQLException {
		((CallableStatement)origObj).registerOutParameter(parameterName, sqlType, typeName);
	}

	/**
	 * Returns the OUT value as a java.net.URL, which JDBC uses for DATALINK parameters.
	 */
	@Override
	public URL getURL(int parameterIndex) throws SQLException {	
		return ((CallableStatement)origObj).getURL(parameterIndex);
	}

	/**
	 * Name-based setters bind IN values before execution. Only the name-keyed forms are declared
	 * in this class.
	 */
	@Override
	public void setURL(String parameterName, URL val) throws SQLException {		
		((CallableStatement)origObj).setURL(parameterName, val);
	}

	/**
	 * The SQL type is required because a Java null carries no type the driver could send.
	 */
	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {		
		((CallableStatement)origObj).setNull(parameterName, sqlType);
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		((CallableStatement)origObj).setBoolean(parameterName, x);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		((CallableStatement)origObj).setByte(parameterName, x);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		((CallableStatement)origObj).setShort(parameterName, x);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		((CallableStatement)origObj).setInt(parameterName, x);
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException {
		((CallableStatement)origObj).setLong(parameterName, x);
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		((CallableStatement)origObj).setFloat(parameterName, x);
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		((CallableStatement)origObj).setDouble(parameterName, x);
	}

	/**
	 * Passing null here binds SQL NULL under JDBC's setter rules.
	 */
	@Override
	public void setBigDecimal(String parameterName, BigDecimal x)
			throws SQLException {
		((CallableStatement)origObj).setBigDecimal(parameterName, x);
	}

	/**
	 * The string is sent as a VARCHAR or LONGVARCHAR, chosen by the driver from its length.
	 */
	@Override
	public void setString(String parameterName, String x) throws SQLException {		
		((CallableStatement)origObj).setString(parameterName, x);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {		
		((CallableStatement)origObj).setBytes(parameterName, x);
	}

	/**
	 * The date is interpreted in the JVM default time zone. The Calendar overload further down
	 * lets callers choose another zone.
	 */
	@Override
	public void setDate(String parameterName, Date x) throws SQLException {		
		((CallableStatement)origObj).setDate(parameterName, x);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		((CallableStatement)origObj).setTime(parameterName, x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x)
			throws SQLException {
		((CallableStatement)origObj).setTimestamp(parameterName, x);
	}

	/**
	 * The int-length stream setters read exactly length bytes. The long-length and length-free
	 * overloads further down use the same JDBC semantics with a wider or unknown length.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length)
			throws SQLException {
		((CallableStatement)origObj).setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length)
			throws SQLException {
		((CallableStatement)origObj).setBinaryStream(parameterName, x, length);
	}

	/**
	 * scale counts the digits after the decimal point for DECIMAL and NUMERIC targets. For stream
	 * or Reader values, it gives the length of the data instead.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType,
			int scale) throws SQLException {
		((CallableStatement)origObj).setObject(parameterName, x, targetSqlType, scale);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType)
			throws SQLException {
		((CallableStatement)origObj).setObject(parameterName, x, targetSqlType);
	}

	/**
	 * With no target type given, the driver infers the SQL type from the runtime Java class of x.
	 */
	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		((CallableStatement)origObj).setObject(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader,
			int length) throws SQLException {
		((CallableStatement)origObj).setCharacterStream(parameterName, reader, length);
	}

	/**
	 * The Calendar's time zone decides how the driver converts the date before sending it.
	 */
	@Override
	public void setDate(String parameterName, Date x, Calendar cal)
			throws SQLException {
		((CallableStatement)origObj).setDate(parameterName, x, cal);
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal)
			throws SQLException {
		((CallableStatement)origObj).setTime(parameterName, x, cal);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
			throws SQLException {
		((CallableStatement)origObj).setTimestamp(parameterName, x, cal);
	}

	/**
	 * typeName is needed when the NULL parameter is of a user-defined or REF type.
	 */
	@Override
	public void setNull(String parameterName, int sqlType, String typeName)
			throws SQLException {
		((CallableStatement)origObj).setNull(parameterName, sqlType, typeName);
	}

	/**
	 * The name-based getters mirror the index-based ones above and read the OUT value registered
	 * under that parameter name.
	 */
	@Override
	public String getString(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getString(parameterName);
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		// As with the index form, SQL NULL reads as false, so check wasNull() afterwards.
		return ((CallableStatement)origObj).getBoolean(parameterName);
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getByte(parameterName);
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getShort(parameterName);
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		// SQL NULL reads as 0. Only wasNull() distinguishes it from a real zero.
		return ((CallableStatement)origObj).getInt(parameterName);
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getLong(parameterName);
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getFloat(parameterName);
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getDouble(parameterName);
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getBytes(parameterName);
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getDate(parameterName);
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getTime(parameterName);
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getTimestamp(parameterName);
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		// The value uses the driver's default mapping for the registered SQL type.
		return ((CallableStatement)origObj).getObject(parameterName);
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getBigDecimal(parameterName);
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map)
			throws SQLException {
		// Uses the supplied type map instead of the connection's map for custom mapping of
		// user-defined types.
		return ((CallableStatement)origObj).getObject(parameterName, map);
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getRef(parameterName);
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getBlob(parameterName);
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getClob(parameterName);
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getArray(parameterName);
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return ((CallableStatement)origObj).getDate(parameterName, cal);
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return ((CallableStatement)origObj).getTime(parameterName, cal);
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal)
			throws SQLException {
		// The same time-zone rule as the index-based Calendar getter applies.
		return ((CallableStatement)origObj).getTimestamp(parameterName, cal);
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getURL(parameterName);
	}

	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		// A RowId is the driver's row address value, returned without wrapping.
		return ((CallableStatement)origObj).getRowId(parameterIndex);
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getRowId(parameterName);
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		((CallableStatement)origObj).setRowId(parameterName, x);
	}

	/**
	 * Binds national character data, such as NCHAR or NVARCHAR, which keeps the national character
	 * set.
	 */
	@Override
	public void setNString(String parameterName, String value)
			throws SQLException {
		((CallableStatement)origObj).setNString(parameterName, value);
	}

	/**
	 * length counts characters read from the Reader, not bytes.
	 */
	@Override
	public void setNCharacterStream(String parameterName, Reader value,
			long length) throws SQLException {
		((CallableStatement)origObj).setNCharacterStream(parameterName, value, length);
	}

	/**
	 * Binds an existing NClob object by name.
	 */
	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		((CallableStatement)origObj).setNClob(parameterName, value);

	}

	@Override
	public void setClob(String parameterName, Reader reader, long length)
			throws SQLException {
		((CallableStatement)origObj).setClob(parameterName, reader, length);
	}

	/**
	 * The driver reads length bytes from inputStream to build the BLOB.
	 */
	@Override
	public void setBlob(String parameterName, InputStream inputStream,
			long length) throws SQLException {
		((CallableStatement)origObj).setBlob(parameterName, inputStream, length);
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length)
			throws SQLException {
		((CallableStatement)origObj).setNClob(parameterName, reader, length);
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getNClob(parameterIndex);
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getNClob(parameterName);
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject)
			throws SQLException {
		((CallableStatement)origObj).setSQLXML(parameterName, xmlObject);
	}

	/**
	 * The SQLXML object comes from the driver. It is returned as is, so its own read-once rules
	 * apply to the caller.
	 */
	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getSQLXML(parameterIndex);
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getSQLXML(parameterName);
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException {
		return ((CallableStatement)origObj).getNString(parameterIndex);
	}

	/**
	 * Reads NCHAR, NVARCHAR or LONGNVARCHAR OUT values as Java strings.
	 */
	@Override
	public String getNString(String parameterName) throws SQLException {

		return ((CallableStatement)origObj).getNString(parameterName);
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {

		// Returns a Reader over national character data. Whoever reads from it also decides when
		// to close it.
		return ((CallableStatement)origObj).getNCharacterStream(parameterIndex);
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getNCharacterStream(parameterName);
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {

		// Returns a Reader over the OUT value's character data as the driver provides it.
		return ((CallableStatement)origObj).getCharacterStream(parameterIndex);
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		return ((CallableStatement)origObj).getCharacterStream(parameterName);
	}

	/**
	 * Binds existing LOB objects by name, without copying data through a stream.
	 */
	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		((CallableStatement)origObj).setBlob(parameterName, x);

	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		((CallableStatement)origObj).setClob(parameterName, x);

	}

	/**
	 * The long length allows stream sizes beyond the int range of the earlier overload.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length)
			throws SQLException {
		((CallableStatement)origObj).setAsciiStream(parameterName, x, length);

	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x,
			long length) throws SQLException {
		((CallableStatement)origObj).setBinaryStream(parameterName, x, length);

	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader,
			long length) throws SQLException {
		((CallableStatement)origObj).setCharacterStream(parameterName, reader, length);
	}

	/**
	 * No length is given, so the driver reads the stream until its end.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x)
			throws SQLException {
		((CallableStatement)origObj).setAsciiStream(parameterName, x);

	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x)
			throws SQLException {
		((CallableStatement)origObj).setBinaryStream(parameterName, x);

	}

	/**
	 * As with the other length-free forms, the Reader is consumed until the driver reaches end of
	 * data.
	 */
	@Override
	public void setCharacterStream(String parameterName, Reader reader)
			throws SQLException {
		((CallableStatement)origObj).setCharacterStream(parameterName, reader);

	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value)
			throws SQLException {
		((CallableStatement)origObj).setNCharacterStream(parameterName, value);

	}

	/**
	 * The driver builds the CLOB from the Reader's full contents.
	 */
	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException {
		((CallableStatement)origObj).setClob(parameterName, reader);

	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream)
			throws SQLException {
		((CallableStatement)origObj).setBlob(parameterName, inputStream);

	}

	/**
	 * Binds an NClob built from all characters the Reader yields.
	 */
	@Override
	public void setNClob(String parameterName, Reader reader)
			throws SQLException {
		((CallableStatement)origObj).setNClob(parameterName, reader);
	}

	/**
	 * Converts the OUT value to the requested class, for example Integer.class for an INTEGER. If
	 * the driver does not support that conversion, it throws SQLException.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		return ((CallableStatement)origObj).getObject(parameterIndex, type);
	}

	/**
	 * The name-keyed counterpart of the typed getObject above, with the same conversion rules.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return ((CallableStatement)origObj).getObject(parameterName, type);
	}

}
