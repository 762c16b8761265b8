package com.syvalor.util;

import com.syvalor.dboperate.ConnectionCfg;

import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import org.w3c.dom.Element;

/**
 * 数据库操作用的工具方法
 */
public final class DBOperUtil {

	private DBOperUtil() {
	}

	/**
	 * str在数组中的位置(不分大小写),没有时返回-1
	 */
	public static int indexOf(String str, String[] arr) {
		if (arr == null || str == null) {
			return -1;
		}
		for (int i = 0; i < arr.length; i++) {
			if (str.equalsIgnoreCase(arr[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * arr中去掉exceptArr中有的项
	 */
	public static String[] exceptArrayString(String[] arr, String[] exceptArr) {
		if (arr == null || exceptArr == null || exceptArr.length == 0) {
			return arr;
		}
		List<String> list = new ArrayList<String>(arr.length);
		for (String s : arr) {
			if (indexOf(s, exceptArr) == -1) {
				list.add(s);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	public static String combString(String[] arr, String sep) {
		if (arr == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	public static boolean isNumberSqlType(int type) {
		switch (type) {
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		default:
			return isWholeNumberSqlType(type);
		}
	}

	public static boolean isWholeNumberSqlType(int type) {
		return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT;
	}

	public static boolean isStringSqlType(int type) {
		switch (type) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return true;
		default:
			return false;
		}
	}

	public static boolean isDateTimeSqlType(int type) {
		return type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP
				|| type == Types.TIME_WITH_TIMEZONE || type == Types.TIMESTAMP_WITH_TIMEZONE;
	}

	public static boolean isLobBytesSqlType(int type) {
		return type == Types.BLOB || type == Types.BINARY || type == Types.VARBINARY
				|| type == Types.LONGVARBINARY;
	}

	public static Element getChildElement(Element ele, String name) {
		return XmlUtil.getChildElement(ele, name);
	}

	public static String getElementText(Element ele) {
		return XmlUtil.getElementText(ele);
	}

	/**
	 * 按格式(DecimalFormat)输出数字,格式为空时原样输出
	 */
	public static String numToString(double d, String formatStr) {
		if (formatStr == null || formatStr.length() == 0) {
			return String.valueOf(d);
		}
		return new DecimalFormat(formatStr).format(d);
	}

	/**
	 * 按格式(SimpleDateFormat)输出日期,格式为空时用yyyy-MM-dd HH:mm:ss
	 */
	public static String dateToString(Date date, String formatStr) {
		if (date == null) {
			return "";
		}
		if (formatStr == null || formatStr.length() == 0) {
			formatStr = "yyyy-MM-dd HH:mm:ss";
		}
		return new SimpleDateFormat(formatStr).format(date);
	}

	/**
	 * 不含参数标记(字符串常量以外的?)的SQL
	 */
	public static boolean isStaticSql(String sql) {
		if (sql == null) {
			return false;
		}
		char quote = 0;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (quote != 0) {
				if (ch == quote) {
					quote = 0;
				}
			} else if (ch == '\'' || ch == '"') {
				quote = ch;
			} else if (ch == '?') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 按应用服务器类型从JNDI取得UserTransaction
	 */
	public static UserTransaction getUserTransaction(int j2eeServerType) {
		String name;
		switch (j2eeServerType) {
		case ConnectionCfg.J2EESEVER_WEBLOGIC:
			name = "javax.transaction.UserTransaction";
			break;
		case ConnectionCfg.J2EESEVER_JBOSS:
			name = "UserTransaction";
			break;
		default:
			name = "java:comp/UserTransaction";
		}
		try {
			InitialContext ctx = new InitialContext();
			try {
				return (UserTransaction) ctx.lookup(name);
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			throw new RuntimeException("lookup UserTransaction[" + name + "] error", e);
		}
	}
}
