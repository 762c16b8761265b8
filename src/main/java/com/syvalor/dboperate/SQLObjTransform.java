/*
 * Converts arbitrary Java values into objects that match a java.sql.Types code, so they can be
 * used as JDBC parameters. toSQLObject dispatches on the type code to one converter per type
 * family. The numeric converters accept the exact wrapper, a String, a PrimitiveData, or any other
 * object through its toString. The date and time converters accept JDBC types, java.util.Date, or
 * strings that are parsed by hand in the forms "y-M-d", "H:m:s" and "y-M-d H:m:s[.fraction]".
 * setPreStatBlobValue binds blob-like values directly onto a PreparedStatement.
 */
package com.syvalor.dboperate;

import com.syvalor.dboperate.dbtable.DBBlob;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 *  SQL转化工具
 */
public final class SQLObjTransform {
    
	/** 将java中的基本类型包装类数据对象转化为对应sql语句类型的数据，<br/>
	 * 同时支持字符串转换,注意:BIT类型时字符串"true"(忽略大小写)或"1"认为是true,其他认为是false.<br/>
	 *  @param type 的类型可以参见 java.sql.Types
	 */
	public static Object toSQLObject(int type,Object obj){
		// Codes not listed here, such as Types.OTHER, return obj unchanged. Null handling depends
		// on the branch: the date, time and timestamp converters return null, while the others
		// call methods on obj and fail with NullPointerException.
		switch(type){
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            return toSQLString(obj);
        case Types.TINYINT:
            return toSQLTinyint(obj);
        case Types.SMALLINT:
            return toSQLSmallint(obj);
        case Types.INTEGER:
            return toSQLInt(obj);
        case Types.BIGINT:
            return toSQLLong(obj);
        case Types.NUMERIC:
        case Types.DECIMAL:
        	return toSQLDecimal(obj);
        case Types.FLOAT:
        case Types.REAL:
            return toSQLFloat(obj);
        case Types.DOUBLE:
            return toSQLDouble(obj);
        case Types.TIMESTAMP:
            return toSQLTimestamp(obj);
        case Types.TIME:
            return toSQLTime(obj);
        case Types.DATE:
            return toSQLDate(obj);
        case Types.BIT:
            return toSQLBit(obj);
        case Types.CLOB:
            return toSQLClob(obj);
        case Types.BLOB:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return toSQLBytes(obj);
        default:
           return obj;
		}
	}
   
	/**
	 *  转换成字符串
	 */
    public static String toSQLString(Object obj) {
        // A null obj throws NullPointerException.
        return obj.toString();
    }

    /**
	 * 转化为Byte类型
	 */
    public static Byte toSQLTinyint(Object obj) {
        // Checks run in order: the exact Byte is returned as is, a String is parsed, and a
        // PrimitiveData supplies its own Byte. Anything else goes through toString, so Integer 5
        // becomes "5" and then 5, but Integer 300 throws NumberFormatException rather than
        // wrapping.
        if (obj instanceof Byte) {
            return (Byte) obj;
        } else if (obj instanceof String) {
            return Byte.valueOf((String) obj);
        }else if (obj instanceof PrimitiveData){
            PrimitiveData pd=(PrimitiveData)obj;
            return pd.getByteObj();
        }else {
            return Byte.valueOf(obj.toString());
        }
    }

    /**
	 * 转化为Short
	 */
    public static Short toSQLSmallint(Object obj) {
        // Same order of checks as toSQLTinyint, with the range of short; for example "40000"
        // throws NumberFormatException.
        if (obj instanceof Short) {
            return ((Short) obj);
        } else if (obj instanceof String) {
            return Short.valueOf((String) obj);
        }else if (obj instanceof PrimitiveData){
            PrimitiveData pd=(PrimitiveData)obj;
            return pd.getShortObj();
        }else {
            return Short.valueOf(obj.toString());
        }
    }


    /**
	 * 转化为Integer
	 */
    public static Integer toSQLInt(Object obj) {
        if (obj instanceof Integer) {
            return (Integer) obj;
        } else if (obj instanceof String) {
            return Integer.valueOf((String) obj);
        }else if (obj instanceof PrimitiveData){
            PrimitiveData pd=(PrimitiveData)obj;
            return pd.getIntObj();
        }else {
            return Integer.valueOf(obj.toString());
        }
    }


    /**
	 * 转化为Long
	 */
    public static Long toSQLLong(Object obj) {
        if (obj instanceof Long) {
            return (Long) obj;
        } else if (obj instanceof String) {
            return Long.valueOf((String) obj);
        }else if (obj instanceof PrimitiveData){
            PrimitiveData pd=(PrimitiveData)obj;
            return pd.getLongObj();
        }else {
            return Long.valueOf(obj.toString());
        }
    }


    /**
	 * 转化为Float
	 */
    public static Float toSQLFloat(Object obj) {
        if (obj instanceof Float) {
            return (Float) obj;
        } else if (obj instanceof String) {
            return Float.valueOf((String) obj);
        }else if (obj instanceof PrimitiveData){
            PrimitiveData pd=(PrimitiveData)obj;
            return pd.getFloatObj();
        }else {
            return Float.valueOf(obj.toString());
        }
    }


    /**
	 * 转化为Double
	 */
    public static Double toSQLDouble(Object obj) {
        if (obj instanceof Double) {
            return (Double) obj;
        } else if (obj instanceof String) {
            return Double.valueOf((String) obj);
        }else if (obj instanceof PrimitiveData){
            PrimitiveData pd=(PrimitiveData)obj;
            return pd.getDoubleObj();
        }else {
            return Double.valueOf(obj.toString());
        }
    }

    /**
	 * 转化为DECIMAL
	 */
    public static BigDecimal toSQLDecimal(Object obj) {
        // A PrimitiveData passes through double, so its precision is limited to that of a double.
        // BigDecimal.valueOf uses Double.toString, so 0.1 becomes 0.1 rather than the binary
        // expansion. Other objects are parsed from toString; for example Double 1.5 gives "1.5".
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        } else if (obj instanceof String) {
            return new BigDecimal((String) obj);
        }else if (obj instanceof PrimitiveData){
            PrimitiveData pd=(PrimitiveData)obj;
            return BigDecimal.valueOf(pd.getDouble());
        }else {
            return new BigDecimal(obj.toString());
        }
    }

    /**
     *  解析日期
     */
    private static int[] parseDateArr(String date){
        // Splits on the first two dashes and returns year-1900 and a zero-based month, which is
        // what the deprecated java.sql.Date and Timestamp constructors expect. For example,
        // "2000-5-5" has dashes at 4 and 6 and yields {100, 4, 5}.
        if (date==null){
            throw new IllegalArgumentException("date is null");
        }
        int index=date.indexOf('-');
        int index1=date.indexOf('-',index+1);
        // The test requires a non-empty year and at least one character after the second dash. An
        // empty month, as in "2000--5", passes the test but then makes parseInt throw
        // NumberFormatException. No field is range-checked.
        if (index>0 && (index1>index) && (index1<date.length()-1)){
        	int year= Integer.parseInt(date.substring(0,index))-1900;
        	int month=Integer.parseInt(date.substring(index+1, index1))-1;
        	int day=Integer.parseInt(date.substring(index1+1));
        	return new int[]{year,month,day};
        }else{
            throw new IllegalArgumentException(date+" is not a date!");
        }
    }

    /**构造日期
     */
    public static Date parseDate(String date){
    	int[] dateInt=parseDateArr(date);
        // The deprecated constructor interprets the fields in the default time zone.
        return new Date(dateInt[0],dateInt[1],dateInt[2]);
    }

    /**
     *  解析时间
     */
    private static int[] parseTimeArr(String time){
        if (time==null){
            throw new IllegalArgumentException("time is null");
        }
        // The non-short-circuit & gives the same result here because no operand has side effects.
        // index1 is searched from index+1, so when index>0 any match is already past index. For
        // example, "23:0:1" yields {23, 0, 1}. Hours are not offset.
        int index=time.indexOf(':');
        int index1=time.indexOf(':',index+1);
        if (index>0 & (index1>0) & (index1<time.length()-1)){
        	int hour=Integer.parseInt(time.substring(0,index));
        	int minute=Integer.parseInt(time.substring(index+1,index1));
        	int second=Integer.parseInt(time.substring(index1+1));
        	return new int[]{hour,minute,second};
        }else{
            throw new IllegalArgumentException(time+" is not a time!");
        }
    }


    /**构造成时间
     */
    public static Time parseTime(String time){
    	int[] timeInt=parseTimeArr(time);
        return new Time(timeInt[0],timeInt[1],timeInt[2]);
    }


    /**解析时间戳
     */
    public static Timestamp parseTimestamp(String ts){
        // A null ts throws NullPointerException here rather than IllegalArgumentException. The
        // first space separates the date from the time.
        int index=ts.indexOf(' ');
        if (index>0){
        	int[] dateArr=parseDateArr(ts.substring(0,index));
         	int index2=ts.indexOf('.');
			int[] timeArr;
			int nano = 0;
			if(ts.indexOf('.') == -1){
				timeArr = parseTimeArr(ts.substring(index+1));
			}else{
				timeArr = parseTimeArr(ts.substring(index+1,index2));
				// The fraction is padded or cut to nine digits to give nanoseconds. For example,
				// ".5" becomes "500000000", which is 500000000 ns, and ".1234567891" keeps
				// "123456789".
				nano=Integer.parseInt((ts.substring(index2+1)+"000000000").substring(0,9));
			}
        	return new Timestamp(dateArr[0],dateArr[1],dateArr[2],timeArr[0],timeArr[1],timeArr[2],nano);
        }else{
            throw new IllegalArgumentException(ts+" is not timestamp!");
        }
    }


    /**
	 * 转化为timestamp
	 */
    public static Timestamp toSQLTimestamp(Object obj){
        // Timestamp is tested before java.util.Date, so its nanoseconds are kept instead of being
        // rebuilt from milliseconds. The null branch comes after the instanceof tests because
        // every one of them is false for null.
        if (obj instanceof Timestamp){
            return (Timestamp)obj;
        }else if (obj instanceof java.util.Date) {
            return new Timestamp(((java.util.Date)obj).getTime());
        }else if(obj instanceof String){
            return parseTimestamp((String) obj);
        }else if(obj == null) {
            return null;
        }else {
            throw new IllegalArgumentException("not transform "+obj.getClass().getName()+" to Timestamp");
        }
    }



    /**
	 * 转化为 Date
	 */
    public static Date toSQLDate(Object obj) {
        // A Timestamp matches the java.util.Date branch and becomes a Date with the same
        // millisecond value, time of day included.
        if(obj instanceof Date) {
            return (Date) obj;
        }else if(obj instanceof java.util.Date) {
            return new Date(((java.util.Date)obj).getTime());
        }else if(obj instanceof String) {
            return parseDate((String) obj);
        }else if(obj == null) {
            return null;
        }else {
            throw new IllegalArgumentException("not transform "+obj.getClass().getName()+" to Date");
        }
    }

    /**
	 * 转化为Time
	 */
    public static Time toSQLTime(Object obj) {
        if(obj instanceof Time) {
            return (Time) obj;
        }else if(obj instanceof java.util.Date) {
            return new Time(((java.util.Date)obj).getTime());
        }else if(obj instanceof String) {
            return parseTime((String) obj);
        }else if(obj == null) {
            return null;
        }else {
            throw new IllegalArgumentException("not transform "+obj.getClass().getName()+" to Time");
        }
    }

    /**
	 * 转化为String
	 */
    public static String toSQLClob(Object obj) {
        if(obj instanceof Clob) {
        	Clob clob=(Clob)obj;
        	try {
        		// Clob positions are one-based, so the whole value is read from position 1.
        		// SQLException is rethrown unchecked.
        		return clob.getSubString(1, (int)clob.length());
        	}catch (SQLException e) {
        		throw new RuntimeException(e);
			}
        }else if(obj instanceof String){
        	return (String)obj;
        }else{
        	return obj.toString();
        }
         
    }

    /**
	 * 转化为bit
	 */
    public static Boolean toSQLBit(Object obj) {
        // "TRUE", "true" and "1" give true, and so does Integer 1 through its toString. "yes" and
        // "0" give false, and null throws NullPointerException.
        if(obj instanceof Boolean) {
            return (Boolean) obj;       
        }else {
            String s=obj.toString();
        	boolean b=s.equalsIgnoreCase("true") || s.equals("1");
        	return(new Boolean(b));
        }
    }


    /**
     *  转成byte[]
     */
    public static byte[] toSQLBytes(Object obj){
    	if(obj instanceof Blob) {
    		Blob blob=(Blob)obj;
    		try {
    			// Blob positions are one-based, so this reads the whole value.
    			return blob.getBytes(1,(int)blob.length());
    		}catch (SQLException e){
    			throw new RuntimeException(e);
    		}
    	}else if (obj instanceof byte[]){
    		return (byte[])obj;
    	}else if(obj instanceof String){
    		// Uses the platform default charset.
    		return ((String)obj).getBytes();
    	}else {
            throw new IllegalArgumentException("not transform "+obj.getClass().getName()+" to byte[]");
        }
    }

    /**
     *  保存blob字段
     */
    public static void setPreStatBlobValue(PreparedStatement pst,int pos,Object obj)throws SQLException {
	    // An InputStream is wrapped in a DBBlob before binding, while a raw byte array is bound
	    // with setBytes. A null obj reaches getClass and throws NullPointerException.
	    if(obj instanceof Blob) {
	        pst.setBlob(pos, (Blob)obj);       
	    }else if(obj instanceof InputStream) {
	        pst.setBlob(pos, new DBBlob((InputStream)obj));
	    }else if (obj instanceof byte[]){
	        pst.setBytes(pos, (byte[])obj);
	    }else {
	        throw new IllegalArgumentException("not assign "+obj.getClass().getName()+" to Blob");
	    }
    }

    public static void main(String[] args){
      // The sample has no '.', so the parsed timestamp has zero nanoseconds.
      String s="2000-5-5 23:0:1";
      Timestamp ts1=toSQLTimestamp(s);
      System.err.println(ts1);
    }

}
