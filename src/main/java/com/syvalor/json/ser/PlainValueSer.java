/*
 * Serializers for simple values. Numbers and booleans are written bare, strings are quoted with
 * escaping, and other listed types are quoted as their toString. Dates and calendars are formatted
 * through CommonUtil, and enums are written by constant name.
 */
package com.syvalor.json.ser;

import com.syvalor.json.JsonUtil;
import com.syvalor.util.CommonUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;

/**
 * 简单值类型的序列化
 * 
 *
 */
public abstract class PlainValueSer{
	/**
	 * 直接进行输出的操作
	 *
	 */
	public static class DirectOutSerializer implements Serializer{

		public void doIt(Writer writer, Object obj) throws IOException{
			// Relies on toString producing valid JSON for the registered numeric and boolean
			// types; an Integer 7 becomes 7.
			writer.append(String.valueOf(obj));
		}
	}
	/**
	 * 带引号并转义的输出操作
	 *
	 */
	public static class QuoteEscapeStrSer implements Serializer{
		
		public void doIt(Writer writer, Object obj) throws IOException{
			String str = String.valueOf(obj);
			// JsonUtil.quoteAsJson supplies both the surrounding quotes and the escaping.
			writer.append(JsonUtil.quoteAsJson(str));
		}
	}
	
	/**
	 * 带引的号的输出操作
	 *
	 */
	public static class QuoteStrSerializer implements Serializer{
		
		public void doIt(Writer writer, Object obj) throws IOException{
			String str = String.valueOf(obj);
			// Quotes are added but nothing is escaped, so this serializer suits only types whose
			// toString has no quote or backslash.
			writer.append('"').append(str).append('"');
		}
	}
	
	/**
	 * 日期格式转输出转换
	 *
	 */
	public static class DateSerializer implements Serializer{

		public void doIt(Writer writer, Object obj) throws IOException{
			// The text comes from CommonUtil.getDateTimeString with its flag set to false, wrapped
			// in quotes.
			writer.append('"').append(CommonUtil.getDateTimeString((java.util.Date)obj,false)).append('"');
		}
	}
	/**
	 * Calendar格式转输出转换
	 *
	 */
	public static class CalendarSerializer implements Serializer{

		public void doIt(Writer writer, Object obj) throws IOException{
			//主要用于Calendar
			writer.append('"').append(CommonUtil.getDateTimeString((java.util.Calendar)obj,false)).append('"');
		}
	}
	
	public static class EnumSerializer implements Serializer{

		/**
		 * name() is used rather than toString(), so an enum that overrides toString is still
		 * written by its declared constant name.
		 */
		public void doIt(Writer writer, Object obj) throws IOException{
			//输出枚举名称
			writer.append('"').append(((Enum)obj).name()).append('"');
		}
	}
}
