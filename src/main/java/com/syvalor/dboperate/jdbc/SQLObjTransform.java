/*
 * Converts arbitrary Java values into the objects JDBC expects for a given java.sql.Types code,
 * and renders database values back into strings. toSQLObject is the entry point for writing: it
 * picks a per-type converter by type code. Those converters accept the matching wrapper, another
 * Number, a String, date and calendar objects, or LOB types. Date, time and timestamp strings are
 * split by hand into numeric fields and passed to the java.sql field constructors. All members are
 * static and no state is kept, so calls need no particular order.
 */
package com.syvalor.dboperate.jdbc;

import com.syvalor.dboperate.jdbc.ser.DBBlob;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.stream.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.Calendar;

//sql对象(数据库存取对应的java对象)转换
public final class SQLObjTransform {
	/**
	 * Dispatches on the JDBC type code to the matching converter. Every branch maps a null value
	 * to null, and codes not listed fall through to the default, which returns the value
	 * unchanged.
	 */
	public static Object toSQLObject(int sqlType, Object valObj) {
		Object sqlObj = null;
		switch (sqlType) {
		// 1; 12; -1: String (=> String)
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			// For character types a null stays null; any other object is stored through its
			// toString, so an Integer 7 becomes "7".
			if (valObj != null)
				sqlObj = valObj.toString();
			break;

		// -5:
		case Types.BIGINT: {
			sqlObj = toLongObj(valObj);
			break;
		}

		// 4:
		case Types.INTEGER: {
			sqlObj = toIntObj(valObj);
			break;
		}

		// 8:
		case Types.DOUBLE: {
			sqlObj = toDoubleObj(valObj);
			break;
		}

		// 6; 7:
		case Types.FLOAT:
		case Types.REAL:
			sqlObj = toFloatObj(valObj);
			break;

		// 2; 3: -> java.math.BigDecimal
		case Types.NUMERIC:
		case Types.DECIMAL:
			sqlObj = toBigDecimal(valObj);
			break;

		// 5:
		case Types.SMALLINT:
			sqlObj = toShortObj(valObj);
			break;

		// 91:
		case Types.DATE:
			sqlObj = toSQLDate(valObj);
			break;

		// 92:
		case Types.TIME:
			sqlObj = toSQLTime(valObj);
			break;

		// 93:
		case Types.TIMESTAMP:
			sqlObj = toSQLTimestamp(valObj);
			break;

		// -7:
		case Types.BIT:
			sqlObj = toBoolObj(valObj);
			break;

		// 2004; -4; -3; -2 => byte[]
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.BLOB:
			sqlObj = toSQLBytes(valObj);
			break;

		// 2005 => java.sql.Clob/String
		case Types.CLOB:
			sqlObj = toSQLClob(valObj);
			break;

		// -6:
		case Types.TINYINT:
			sqlObj = toByteObj(valObj);
			break;

		// Unrecognised type codes pass the value through as is, leaving the driver to handle it.
		default:
			sqlObj = valObj;
			break;
		}

		return sqlObj;
	}

	/**
	 * Splits "yyyy-m-d" on the first two dashes and returns fields already offset for the
	 * deprecated java.sql field constructors. For example "2000-5-5" gives {100, 4, 5}.
	 */
	private static int[] parseDateArr(final String date) {
		if (date == null)
			throw new IllegalArgumentException("date is null");

		int idx1 = date.indexOf('-');
		int idx2 = date.indexOf('-', idx1 + 1);
		// Requires a non-empty year, a second dash after the first, and at least one character
		// after it, so "2000-5" or "2000-5-" are rejected before any parseInt runs.
		if (!(idx1 > 0 && idx2 > idx1 && idx2 < date.length() - 1))
			throw new IllegalArgumentException(date + " is not a date!");

		// The field constructors count years from 1900 and months from 0, hence the two
		// subtractions; the day is used as written.
		int year = Integer.parseInt(date.substring(0, idx1)) - 1900;
		int month = Integer.parseInt(date.substring(idx1 + 1, idx2)) - 1;
		int day = Integer.parseInt(date.substring(idx2 + 1));

		return new int[] { year, month, day };
	}

	/**
	 * Accepts either a bare date or a full timestamp string; anything after the first space is cut
	 * off, so "2000-05-05 12:30:00" yields the date 2000-05-05.
	 */
	public static Date parseDate(String date) {
		int idx = date.indexOf(' ');
		if (idx > 0) { // Maybe parse string as timestamp
			date = date.substring(0, idx);
		}
		int[] dateArr = parseDateArr(date);
		return new Date(dateArr[0], dateArr[1], dateArr[2]);
	}

	/**
	 * Splits "h:m:s" on the first two colons into {hour, minute, second}; for example "23:0:1"
	 * gives {23, 0, 1}. Fields are not range-checked here.
	 */
	private static int[] parseTimeArr(final String time) {
		if (time == null)
			throw new IllegalArgumentException("time is null");
		int idx1 = time.indexOf(':');
		int idx2 = time.indexOf(':', idx1 + 1);
		// Rejects strings where the first colon is at the start, no second colon follows it, or
		// the second colon is the last character.
		if (!(idx1 > 0 & idx2 > 0 & idx2 < time.length() - 1))
			throw new IllegalArgumentException(time + " is not a time!");
		int hour = Integer.parseInt(time.substring(0, idx1));
		int minute = Integer.parseInt(time.substring(idx1 + 1, idx2));
		int second = Integer.parseInt(time.substring(idx2 + 1));

		return new int[] { hour, minute, second };
	}

	public static Time parseTime(final String time) {
		int[] timeArr = parseTimeArr(time);
		return new Time(timeArr[0], timeArr[1], timeArr[2]);
	}

	/**
	 * Builds a Timestamp from "date time[.fraction]". A string with no space after its first
	 * character is read as a date alone, at midnight.
	 */
	public static Timestamp parseTimestamp(final String ts) {
		int idx = ts.indexOf(' ');
		if (idx <= 0) { // Maybe parse string as date
			int[] dateArr = parseDateArr(ts);
			return new Timestamp(dateArr[0], dateArr[1], dateArr[2], 0, 0, 0, 0);
		}

		int[] dateArr = parseDateArr(ts.substring(0, idx));

		int timeIdx = ts.indexOf('.');
		int nanos = 0;
		int[] timeArr;
		// Without a dot the whole time part is hour-minute-second and nanos stay 0; with a dot,
		// the text after it is a fraction of a second.
		if (ts.indexOf('.') == -1) {
			timeArr = parseTimeArr(ts.substring(idx + 1));
		} else {
			timeArr = parseTimeArr(ts.substring(idx + 1, timeIdx));
			// 小数部分是秒的分数, 补足9位得到纳秒
			String fraction = ts.substring(timeIdx + 1);
			// Right-pads the fraction to nine digits and keeps only the first nine, so ".5"
			// becomes 500000000 nanos and ".0000000019" becomes 0.
			while (fraction.length() < 9)
				fraction += "0";
			nanos = Integer.parseInt(fraction.substring(0, 9));
		}
		return new Timestamp(dateArr[0], dateArr[1], dateArr[2], timeArr[0], timeArr[1], timeArr[2], nanos);
	}

	/**
	 * Timestamp is tested before java.util.Date because it is a subclass, and the generic branch
	 * would rebuild it from milliseconds and drop nanos below one millisecond. A null argument
	 * returns null.
	 */
	public static Timestamp toSQLTimestamp(Object obj) {
		if (obj instanceof Timestamp) {
			return (Timestamp) obj;
		} else if (obj instanceof java.util.Date) {
			// Any other java.util.Date, including java.sql.Date and Time, is rebuilt from its
			// epoch milliseconds.
			return new Timestamp(((java.util.Date) obj).getTime());
		} else if (obj instanceof Calendar) {
			return new Timestamp(((Calendar) obj).getTimeInMillis());
		} else if (obj instanceof String) {
			final String ts = (String) obj;
			return parseTimestamp(ts);
		} else if (obj == null) {
			return null;
		} else {
			throw new IllegalArgumentException("not transform " + obj.getClass().getName() + " to Timestamp");
		}
	}

	/**
	 * A java.sql.Date is returned as is; other dates and calendars are rebuilt from epoch
	 * milliseconds, which keep their time of day; strings go through parseDate.
	 */
	public static Date toSQLDate(Object obj) {
		if (obj instanceof Date) {
			return (Date) obj;
		} else if (obj instanceof java.util.Date) {
			return new Date(((java.util.Date) obj).getTime());
		} else if (obj instanceof Calendar) {
			return new Date(((Calendar) obj).getTimeInMillis());
		} else if (obj instanceof String) {
			return parseDate((String) obj);
		} else if (obj == null) {
			return null;
		} else {
			throw new IllegalArgumentException("not transform " + obj.getClass().getName() + " to Date");
		}
	}

	/**
	 * Mirrors toSQLDate for java.sql.Time, with strings parsed by parseTime as "h:m:s" only.
	 */
	public static Time toSQLTime(Object obj) {
		if (obj instanceof Time) {
			return (Time) obj;
		} else if (obj instanceof java.util.Date) {
			return new Time(((java.util.Date) obj).getTime());
		} else if (obj instanceof Calendar) {
			return new Time(((Calendar) obj).getTimeInMillis());
		} else if (obj instanceof String) {
			return parseTime((String) obj);
		} else if (obj == null) {
			return null;
		} else {
			throw new IllegalArgumentException("not transform " + obj.getClass().getName() + " to Time");
		}
	}

	public static String toSQLClob(Object obj) {
		if (obj instanceof Clob) {
			Clob clob = (Clob) obj;
			try {
				// Clob positions start at 1, and the length is cast to int to read the whole
				// content as one String. A SQLException is rethrown unchecked.
				return clob.getSubString(1, (int) clob.length());
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		} else if (obj instanceof String) {
			return (String) obj;
		}
		return obj != null ? obj.toString() : null;
	}

	/**
	 * Wraps the supported inputs in a DBBlob, keeping an existing DBBlob instance rather than
	 * copying it. Null returns null and unsupported types throw IllegalArgumentException.
	 */
	public static DBBlob toDBBlob(Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof DBBlob) {
			return (DBBlob) obj;
		} else if (obj instanceof Blob) {
			return new DBBlob((Blob) obj);
		} else if (obj instanceof byte[]) {
			return new DBBlob((byte[]) obj);
		} else if (obj instanceof InputStream) {
			return new DBBlob((InputStream) obj, false);
		} else if (obj instanceof String) {
			// Strings are encoded as GBK and the charset is recorded on the blob so the bytes can
			// be decoded with the same encoding.
			String charset = "GBK";
			try {
				DBBlob blob = new DBBlob(((String) obj).getBytes(charset));
				blob.setCharset(charset);
				return blob;
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new IllegalArgumentException("not transform " + obj.getClass().getName() + " to DBBlob");
		}
	}

	/**
	 * Returns the value as an in-memory byte array: Blobs are read from position 1 through their
	 * full length, and byte arrays are returned as the same instance.
	 */
	public static byte[] toSQLBytes(Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof Blob) {
			Blob blob = (Blob) obj;
			try {
				return blob.getBytes(1, (int) blob.length());
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		} else if (obj instanceof byte[]) {
			return (byte[]) obj;
		} else if (obj instanceof InputStream) {
			// The stream is drained completely into a growable buffer, so the whole content is
			// held in memory at once.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			StreamUtil.inputStreamMoveOutputStream((InputStream) obj, baos);
			return baos.toByteArray();
		} else if (obj instanceof String) {
			// Uses the platform default charset, unlike toDBBlob, which encodes strings as GBK.
			return ((String) obj).getBytes();
		} else {
			throw new IllegalArgumentException("not transform " + obj.getClass().getName() + " to byte[]");
		}
	}

	/** 设置PreparedStatement中blob列的值(Blob/DBInputStreamAndLen/byte[]/InputStream类型) */
	public static void setPreStatBlobValue(PreparedStatement pst, int parameterIndex, Object obj) throws SQLException {
		// Chooses the PreparedStatement setter from the runtime type of the value. A null value is
		// not matched by any branch and reaches the final error branch.
		if (obj instanceof Blob) {
			pst.setBlob(parameterIndex, (Blob) obj);
		} else if (obj instanceof DBInputStreamAndLen) {
			DBInputStreamAndLen inputLen = (DBInputStreamAndLen) obj;
			// Passing the known length lets the driver read the stream directly instead of
			// buffering it here.
			pst.setBinaryStream(parameterIndex, inputLen.getInputStream(), inputLen.getLength());
		} else if (obj instanceof byte[]) {
			pst.setBytes(parameterIndex, (byte[]) obj);
		} else if (obj instanceof InputStream) {
			// A plain stream has no known length, so it is first read fully into memory and sent
			// as bytes.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			StreamUtil.inputStreamMoveOutputStream((InputStream) obj, baos);
			pst.setBytes(parameterIndex, baos.toByteArray());
		} else {
			throw new IllegalArgumentException("not assign " + obj.getClass().getName() + " to Blob");
		}
	}

	/**
	 * Only a Boolean, a text equal to "true" ignoring case, or exactly "1" counts as true; null
	 * and every other value give false, so "yes" or "2" are false.
	 */
	public static boolean toBool(Object obj) {
		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		} else if (obj != null) {
			String tmp = obj.toString();
			if (tmp.equalsIgnoreCase("true") || tmp.equals("1"))
				return true;
		}
		return false;
	}

	/**
	 * Same rule as toBool except that null is preserved as null instead of becoming false.
	 */
	public static Boolean toBoolObj(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		} else if (obj != null) {
			String tmp = obj.toString();
			if (tmp.equalsIgnoreCase("true") || tmp.equals("1"))
				return true;
		} else {
			return null;
		}
		return false;
	}

	/**
	 * Null gives 0; a Number is narrowed with byteValue, which wraps on overflow, so Integer 300
	 * gives 44; other values must parse as a byte or throw NumberFormatException.
	 */
	public static byte toByte(Object obj) {
		if (obj == null)
			return 0;
		if (obj instanceof Number)
			return ((Number) obj).byteValue();
		else if (obj instanceof String)
			return Byte.parseByte((String) obj);
		else
			return Byte.parseByte(String.valueOf(obj));
	}

	public static Byte toByteObj(Object obj) {
		if (obj == null)
			return null;
		// Checks run in order: exact Byte, String, NumWrapObj via its own getter, then any other
		// Number narrowed. Null returns null rather than 0.
		if (obj instanceof Byte)
			return (Byte) obj;
		else if (obj instanceof String)
			return Byte.valueOf((String) obj);
		else if (obj instanceof NumWrapObj)
			return ((NumWrapObj) obj).getByteObj();
		else if (obj instanceof Number)
			return ((Number) obj).byteValue();
		else
			return Byte.valueOf(String.valueOf(obj));
	}

	public static short toShort(Object obj) {
		if (obj == null)
			return 0;
		if (obj instanceof Number)
			return ((Number) obj).shortValue();
		else if (obj instanceof String)
			return Short.parseShort((String) obj);
		else
			return Short.parseShort(String.valueOf(obj));
	}

	public static Short toShortObj(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof Short)
			return (Short) obj;
		else if (obj instanceof String)
			return Short.parseShort((String) obj);
		else if (obj instanceof NumWrapObj)
			return ((NumWrapObj) obj).getShortObj();
		else if (obj instanceof Number)
			return ((Number) obj).shortValue();
		else
			return Short.parseShort(String.valueOf(obj));
	}

	/**
	 * A Number is truncated toward zero, so Double 12.9 gives 12, while the String "12.9" throws
	 * NumberFormatException because it is parsed as an integer.
	 */
	public static int toInt(Object obj) {
		if (obj == null)
			return 0;
		if (obj instanceof Number)
			return ((Number) obj).intValue();
		else if (obj instanceof String)
			return Integer.parseInt((String) obj);
		else
			return Integer.parseInt(String.valueOf(obj));
	}

	public static Integer toIntObj(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof Integer)
			return (Integer) obj;
		else if (obj instanceof String)
			return Integer.parseInt((String) obj);
		else if (obj instanceof NumWrapObj)
			return ((NumWrapObj) obj).getIntObj();
		else if (obj instanceof Number)
			return ((Number) obj).intValue();
		else
			return Integer.parseInt(String.valueOf(obj));
	}

	public static long toLong(Object obj) {
		if (obj == null)
			return 0l;
		if (obj instanceof Number)
			return ((Number) obj).longValue();
		else if (obj instanceof String)
			return Long.parseLong((String) obj);
		else
			return Long.parseLong(String.valueOf(obj));
	}

	public static Long toLongObj(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof Long)
			return (Long) obj;
		else if (obj instanceof String)
			return Long.parseLong((String) obj);
		else if (obj instanceof NumWrapObj)
			return ((NumWrapObj) obj).getLongObj();
		else if (obj instanceof Number)
			return ((Number) obj).longValue();
		else
			return Long.parseLong(String.valueOf(obj));
	}

	public static float toFloat(Object obj) {
		if (obj == null)
			return 0.0f;
		if (obj instanceof Number)
			return ((Number) obj).floatValue();
		else if (obj instanceof String)
			return Float.parseFloat((String) obj);
		else
			return Float.parseFloat(String.valueOf(obj));
	}

	/**
	 * NumWrapObj is checked before String here, unlike the integral converters, but the two types
	 * do not overlap, so the order does not change any result.
	 */
	public static Float toFloatObj(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof Float)
			return (Float) obj;
		else if (obj instanceof NumWrapObj)
			return ((NumWrapObj) obj).getFloatObj();
		else if (obj instanceof String)
			return Float.valueOf((String) obj);
		else if (obj instanceof Number)
			return new Float(((Number) obj).floatValue());
		else
			return Float.valueOf(String.valueOf(obj));
	}

	public static double toDouble(Object obj) {
		if (obj == null)
			return 0.0;
		if (obj instanceof Number)
			return ((Number) obj).doubleValue();
		else if (obj instanceof String)
			return Double.parseDouble((String) obj);
		else
			return Double.parseDouble(String.valueOf(obj));
	}

	public static Double toDoubleObj(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof Double)
			return (Double) obj;
		else if (obj instanceof NumWrapObj)
			return ((NumWrapObj) obj).getDoubleObj();
		else if (obj instanceof String)
			return Double.valueOf((String) obj);
		else if (obj instanceof Number)
			return new Double(((Number) obj).doubleValue());
		else
			return Double.valueOf(String.valueOf(obj));
	}

	public static BigDecimal toBigDecimal(Object obj) {
		if (obj == null)
			return null;
		// A Double goes through the exact binary constructor, so 0.1 yields its full binary
		// expansion; other non-wrapper values go through their string form, so Float 0.1f yields
		// 0.1.
		if (obj instanceof BigDecimal)
			return (BigDecimal) obj;
		else if (obj instanceof Double)
			return new BigDecimal(((Double) obj).doubleValue());
		else if (obj instanceof String)
			return new BigDecimal((String) obj);
		else if (obj instanceof NumWrapObj)
			return ((NumWrapObj) obj).getBigDecimal();
		else
			return new BigDecimal(String.valueOf(obj));
	}

	/**
	 * 按列类型转为字符串, isDbTabStyle 决定时间戳的日期时间格式
	 */
	private static String toString(final Object dbv, int type, boolean isDbTabStyle) {
		// Renders a database value as text according to its JDBC type code. A null value returns
		// null for every type.
		String sqlval = null;
		if (dbv == null) {
			return sqlval;
		}
		switch (type) {
		case Types.VARCHAR:
		case Types.CHAR:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.LONGVARCHAR:
			sqlval = dbv.toString();
			break;

		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			// This pattern prints up to ten fraction digits without exponent or grouping, so 1.0
			// prints "1" and 1.5E-3 prints "0.0015".
			DecimalFormat df = new DecimalFormat("0.##########");
			if (dbv instanceof Float) {
				sqlval = df.format(((Float) dbv).doubleValue());
			} else if (dbv instanceof Double) {
				sqlval = df.format(((Double) dbv).doubleValue());
			} else {
				sqlval = dbv.toString();
			}
			break;

		// Dates are rendered with their own toString; a java.sql.Date prints as yyyy-mm-dd.
		case Types.DATE:
			if (dbv instanceof java.sql.Date) {
				java.sql.Date date = (java.sql.Date) dbv;
			}
			if (sqlval == null) {
				sqlval = dbv.toString();
			}
			break;

		case Types.TIME:
			sqlval = dbv.toString();
			break;

		case Types.DECIMAL:
		case Types.NUMERIC:
			if (dbv instanceof java.math.BigDecimal) {
				java.math.BigDecimal bd = (java.math.BigDecimal) dbv;
				sqlval = bd.toString();
			} else {
				sqlval = dbv.toString();
			}
			break;

		// Timestamps are formatted through a Calendar; the flag passed to CommonUtil is the
		// inverse of isDbTabStyle, which selects between its two layouts.
		case Types.TIMESTAMP:
			if (dbv instanceof java.sql.Timestamp) {
				java.sql.Timestamp ts = (java.sql.Timestamp) dbv;
				Calendar cal = Calendar.getInstance();
				cal.setTime(ts);
				sqlval = CommonUtil.getDateTimeString(cal, !isDbTabStyle);
			} else {
				sqlval = dbv.toString();
			}
			break;

		case Types.CLOB:
			if (dbv instanceof Clob) {
				Clob clob = (Clob) dbv;
				try {
					int len = (int) clob.length();
					sqlval = clob.getSubString(1, len);
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			} else {
				sqlval = dbv.toString();
			}
			break;

		// BLOB content is never read; a fixed placeholder is shown instead.
		case Types.BLOB:
			sqlval = "<BLOB>";
			break;

		default:
			sqlval = dbv.toString();
		}
		return sqlval;
	}
	
	/** 转为数据库表Tab样式类型的字符串 */
	public static String toDBTabStyleString(final Object dbv, int type) {
		// Uses the table-style timestamp layout; other types render the same as in toString(dbv,
		// type).
		return toString(dbv, type, true);
	}

	/**
	 * Non-table variant: passes isDbTabStyle as false, which only changes how Timestamps are
	 * formatted.
	 */
	public static String toString(final Object dbv, int type) {
		return toString(dbv, type, false);
	}
	
	/**
	 * Parses a sample timestamp and prints it. "2000-5-5 23:0:1" splits at the space into date
	 * fields {100, 4, 5} and time fields {23, 0, 1}, with nanos 0.
	 */
	public static void main(String[] args) {
		String s = "2000-5-5 23:0:1";
		Timestamp ts = SQLObjTransform.toSQLTimestamp(s);
		
		System.err.println(ts);
	}
}
