/*
 * Wraps a JDBC PreparedStatement so its three parameterless execution calls (executeQuery,
 * executeUpdate and execute) can be routed through the execSqlAction hook inherited from
 * StatementWrapper. Every parameter setter and metadata call goes straight to the wrapped
 * statement. When execSqlAction is null, the wrapper is a plain pass-through. Each routed call
 * gives doExecSqlAction an anonymous ExecCallBack that runs the real call on origObj, along with
 * the method name, null arguments and the expected result class. Parameters must be bound through
 * the setters before an execution call, because the callback reads nothing but origObj and the
 * values already bound there.
 */
package com.syvalor.dboperate.sqlwrapper;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Adds the PreparedStatement methods on top of StatementWrapper; every method here casts the
 * inherited origObj to PreparedStatement before calling it.
 */
public class PreparedStatementWrapper extends StatementWrapper implements
		PreparedStatement {

	/**
	 * The only object handed to the superclass here is a PreparedStatement, which is what the
	 * casts in every method below rely on.
	 */
	public PreparedStatementWrapper(PreparedStatement origObj) {
		super(origObj);
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// The hook is checked on every call, not once at construction, so whatever execSqlAction
		// holds at call time decides the path.
		if (execSqlAction != null) {
			// The class argument sets the type doExecSqlAction returns, so the result is returned
			// here without a cast.
			return super.doExecSqlAction(new ExecCallBack() {
				@Override
				public Object doIt(Object[] args) throws SQLException {
					// The args array is never read, which is why null is passed for it below.
					return ((PreparedStatement) origObj).executeQuery();
				}

			}, "executeQuery", null, ResultSet.class);
		} else {
			// Without a hook, the query runs directly and its ResultSet is returned unchanged.
			return ((PreparedStatement) origObj).executeQuery();
		}

	}

	@Override
	public int executeUpdate() throws SQLException {
		if (execSqlAction != null) {
			// The result is unboxed to int; a vetoed or swallowed call gives 0.
			return super.doExecSqlAction(new ExecCallBack() {
				@Override
				public Object doIt(Object[] args) throws SQLException {
					// The callback's int is boxed to Integer to fit the Object return of doIt.
					return ((PreparedStatement) origObj).executeUpdate();
				}

			}, "executeUpdate", null, Integer.class);
		} else {
			// Direct path: the driver's update count is returned as is.
			return ((PreparedStatement) origObj).executeUpdate();
		}

	}

	/**
	 * Parameter indexes follow JDBC and start at 1; a bad index or type is reported by the driver
	 * as an SQLException.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		((PreparedStatement) origObj).setNull(parameterIndex, sqlType);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		((PreparedStatement) origObj).setBoolean(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		((PreparedStatement) origObj).setByte(parameterIndex, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		((PreparedStatement) origObj).setShort(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		((PreparedStatement) origObj).setInt(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		((PreparedStatement) origObj).setLong(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		((PreparedStatement) origObj).setFloat(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		((PreparedStatement) origObj).setDouble(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
		((PreparedStatement) origObj).setBigDecimal(parameterIndex, x);
	}

	/**
	 * The binding goes only to the wrapped statement and never passes through execSqlAction, so a
	 * hook sees the execution call but not the values bound here.
	 */
	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		((PreparedStatement) origObj).setString(parameterIndex, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		((PreparedStatement) origObj).setBytes(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, java.sql.Date x)
			throws SQLException {
		((PreparedStatement) origObj).setDate(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, java.sql.Time x)
			throws SQLException {
		((PreparedStatement) origObj).setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, java.sql.Timestamp x)
			throws SQLException {
		((PreparedStatement) origObj).setTimestamp(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		((PreparedStatement) origObj).setAsciiStream(parameterIndex, x, length);
	}

	/**
	 * Kept because the PreparedStatement interface requires it, although JDBC deprecates
	 * setUnicodeStream; the call is forwarded unchanged.
	 */
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		((PreparedStatement) origObj)
				.setUnicodeStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		((PreparedStatement) origObj).setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * Clears the bindings on the wrapped statement; nothing is cached in the wrapper, so no
	 * wrapper state needs resetting.
	 */
	@Override
	public void clearParameters() throws SQLException {
		((PreparedStatement) origObj).clearParameters();
	}

	/**
	 * The scale is forwarded untouched; under JDBC it applies only to DECIMAL or NUMERIC targets.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scale) throws SQLException {
		((PreparedStatement) origObj).setObject(parameterIndex, x,
				targetSqlType, scale);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		((PreparedStatement) origObj).setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		((PreparedStatement) origObj).setObject(parameterIndex, x);
	}

	@Override
	public boolean execute() throws SQLException {
		// Same routing as executeQuery, with Boolean.class so the result unboxes to the boolean
		// return.
		if (execSqlAction != null) {
			// A vetoed or swallowed call gives false. True means the first result is a ResultSet, as
			// with plain JDBC execute().
			return super.doExecSqlAction(new ExecCallBack() {

				@Override
				public Object doIt(Object[] args) throws SQLException {
					// The driver's boolean is boxed to Boolean to fit the Object return of doIt.
					return ((PreparedStatement) origObj).execute();
				}

			}, "execute", null, Boolean.class);
		} else {
			return ((PreparedStatement) origObj).execute();
		}
	}

	/**
	 * Adds the current bindings to the wrapped statement's batch; this call itself is not routed
	 * through execSqlAction.
	 */
	@Override
	public void addBatch() throws SQLException {
		((PreparedStatement) origObj).addBatch();
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		((PreparedStatement) origObj).setCharacterStream(parameterIndex,
				reader, length);
	}

	/**
	 * Here the index parameter is named i, but it is the same 1-based parameter index as in the
	 * other setters.
	 */
	@Override
	public void setRef(int i, Ref x) throws SQLException {
		((PreparedStatement) origObj).setRef(i, x);
	}

	@Override
	public void setBlob(int i, Blob x) throws SQLException {
		((PreparedStatement) origObj).setBlob(i, x);
	}

	@Override
	public void setClob(int i, Clob x) throws SQLException {
		((PreparedStatement) origObj).setClob(i, x);
	}

	@Override
	public void setArray(int i, Array x) throws SQLException {
		((PreparedStatement) origObj).setArray(i, x);
	}

	/**
	 * Returns the driver's metadata object directly; it is not wrapped and does not pass through
	 * the hook.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return ((PreparedStatement) origObj).getMetaData();
	}

	/**
	 * The Calendar tells the driver which time zone to use when building the SQL DATE; it goes
	 * through unchanged.
	 */
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {
		((PreparedStatement) origObj).setDate(parameterIndex, x, cal);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
		((PreparedStatement) origObj).setTime(parameterIndex, x, cal);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		((PreparedStatement) origObj).setTimestamp(parameterIndex, x, cal);
	}

	/**
	 * The extra type name is the JDBC form for user-defined and REF parameters; it is forwarded
	 * unchanged.
	 */
	@Override
	public void setNull(int paramIndex, int sqlType, String typeName)
			throws SQLException {
		((PreparedStatement) origObj).setNull(paramIndex, sqlType, typeName);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		((PreparedStatement) origObj).setURL(parameterIndex, x);
	}

	/**
	 * Returned as the driver gives it, with no wrapping or interception.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return ((PreparedStatement) origObj).getParameterMetaData();
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		((PreparedStatement) origObj).setRowId(parameterIndex, x);
	}

	@Override
	public void setNString(int parameterIndex, String value)
			throws SQLException {
		((PreparedStatement) origObj).setNString(parameterIndex, value);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {
		((PreparedStatement) origObj).setNCharacterStream(parameterIndex,
				value, length);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		((PreparedStatement) origObj).setNClob(parameterIndex, value);
	}

	/**
	 * The long-length overloads here match the int-length ones above; each one calls the
	 * same-named driver method with the same arguments.
	 */
	@Override
	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		((PreparedStatement) origObj).setClob(parameterIndex, reader, length);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		((PreparedStatement) origObj)
				.setBlob(parameterIndex, inputStream, length);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		((PreparedStatement) origObj).setNClob(parameterIndex, reader, length);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException {
		((PreparedStatement) origObj).setSQLXML(parameterIndex, xmlObject);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		((PreparedStatement) origObj)
				.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		((PreparedStatement) origObj).setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		((PreparedStatement) origObj).setCharacterStream(parameterIndex,
				reader, length);
	}

	/**
	 * The overloads without a length leave it to the driver to read the stream until it ends.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		((PreparedStatement) origObj).setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		((PreparedStatement) origObj).setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		((PreparedStatement) origObj).setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		((PreparedStatement) origObj).setNCharacterStream(parameterIndex, value);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		((PreparedStatement) origObj).setClob(parameterIndex, reader);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		((PreparedStatement) origObj).setBlob(parameterIndex, inputStream);
	}

	/**
	 * Same plain delegation as the other setters: nothing is recorded in the wrapper.
	 */
	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		((PreparedStatement) origObj).setNClob(parameterIndex, reader);
	}

}
