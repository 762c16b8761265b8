/*
 * Checks that a non-empty value parses as a named SQL-style type and, optionally, that its length
 * is within a limit. A static map from upper-case type names to stateless TypeChecker instances is
 * shared by all instances. checkSelf looks up the configured type in that map and runs its
 * checker, and runs the length test only if the type check passed.
 */
package com.syvalor.web.validate;

import com.syvalor.dboperate.jdbc.SQLObjTransform;
import com.syvalor.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据类型校验器<br/>
 * 
 * 主要是校验数据类型，长度是第二位的，长度只校验中文是一个长度。 <br/>
 * 校验逻辑是：如果没有值，则算通过校验；否则校验类型，并且类型校验通过的话，则校验长度，如果长度也通过了，就算是整个校验通过
 * 
 * type可以选择值如下： <br/>
 * CHAR,VARCHAR,SHORT,SMALLINT,INT,INTEGER,LONG,BIGINT, FLOAT,DOUBLE,DATE,TIME,TIMESTAMP <br/>
 * 
 * 
 */
public class DataTypeValidator extends Validator {
	/**
	 * Key into typeCheckerMap and must match a map key exactly, so "int" finds no checker.
	 */
	private String type;
	
	/**
	 * Maximum length for checkLength; zero or a negative value turns the length check off.
	 */
	private int length;

	/** 类型校验器的抽象类，用于具体类型的类型验证 */
	abstract static class TypeChecker
	{
		/**
		 * 验证给定的字符串是否类型匹配<br/>
		 * 如果返回null则表示匹配，否则就是返回出错信息
		 * @param testStr
		 * @return
		 */
		public abstract String check(String testStr);
	}
	
	/**
	 * Used for CHAR and VARCHAR, where any text is a valid type and only the length matters.
	 */
	static class AnyTypeChecker extends TypeChecker
	{

		@Override
		public String check(String testStr) {
			return null;
		}	
	}

	static class ShortTypeChecker extends TypeChecker
	{

		@Override
		public String check(String testStr) {
			try
			{
				Short.parseShort(testStr);
				
				return null;
			}catch (NumberFormatException nfe)
			{
				return "格式不对，不是有效的Short";
			}
		}		
	}	
	
	static class IntTypeChecker extends TypeChecker
	{

		@Override
		public String check(String testStr) {
			try
			{
				Integer.parseInt(testStr);
				
				return null;
			}catch (NumberFormatException nfe)
			{
				return "格式不对，不是有效的Integer";
			}
		}	
		
	}
	
	static class LongTypeChecker extends TypeChecker
	{

		@Override
		public String check(String testStr) {
			try
			{
				Long.parseLong(testStr);
				
				return null;
			}catch (NumberFormatException nfe)
			{
				return "格式不对，不是有效的Long";
			}
		}			
	}
	
	static class FloatTypeChecker extends TypeChecker
	{

		/**
		 * Float and Double parsing accept forms such as "1e3", "NaN" and surrounding whitespace,
		 * which the integer checkers reject.
		 */
		@Override
		public String check(String testStr) {
			try
			{
				Float.parseFloat(testStr);
				
				return null;
			}catch (NumberFormatException nfe)
			{
				return "格式不对，不是有效的Float";
			}
		}		
	}
	static class DoubleTypeChecker extends TypeChecker
	{

		@Override
		public String check(String testStr) {
			try
			{
				Double.parseDouble(testStr);
				
				return null;
			}catch (NumberFormatException nfe)
			{
				return "格式不对，不是有效的Double";
			}
		}		
	}
	
	static class DateTypeChecker extends TypeChecker
	{

		@Override
		public String check(String testStr) {
			try
			{
				// Any Exception from the parser counts as a format error, so the caller only ever
				// sees this message.
				SQLObjTransform.parseDate(testStr);
				
				return null;
			}catch (Exception e)
			{
				return "格式不对，不是有效的Date";
			}
		}		
	}	
	static class TimeTypeChecker extends TypeChecker
	{

		@Override
		public String check(String testStr) {
			try
			{
				SQLObjTransform.parseTime(testStr);
				
				return null;
			}catch (Exception e)
			{
				return "格式不对，不是有效的Time";
			}
		}	
		
	}	
	static class TimestampTypeChecker extends TypeChecker
	{

		@Override
		public String check(String testStr) {
			try
			{
				SQLObjTransform.parseTimestamp(testStr);
				
				return null;
			}catch (Exception e)
			{
				return "格式不对，不是有效的Timestamp";
			}
		}		
	}
	
	/**
	 * Filled once in the static block and only read afterwards; aliases such as SHORT and SMALLINT
	 * share one checker instance.
	 */
	private static Map<String, TypeChecker> typeCheckerMap = new HashMap<String, DataTypeValidator.TypeChecker>();
	
	static
	{
		TypeChecker anyChk = new AnyTypeChecker();
		typeCheckerMap.put("CHAR", anyChk);
		typeCheckerMap.put("VARCHAR",anyChk);
		
		TypeChecker shortChk = new ShortTypeChecker();
		typeCheckerMap.put("SHORT", shortChk);
		typeCheckerMap.put("SMALLINT",shortChk);		
		
		TypeChecker intChk = new IntTypeChecker();
		typeCheckerMap.put("INT",intChk);
		typeCheckerMap.put("INTEGER",intChk);
		
		TypeChecker LongChk = new LongTypeChecker();
		typeCheckerMap.put("LONG",LongChk);
		typeCheckerMap.put("BIGINT",LongChk);		
		
		typeCheckerMap.put("FLOAT", new FloatTypeChecker());
		typeCheckerMap.put("DOUBLE",new DoubleTypeChecker());
		
		typeCheckerMap.put("DATE",new DateTypeChecker());
		typeCheckerMap.put("TIME",new TimeTypeChecker());
		typeCheckerMap.put("TIMESTAMP",new TimestampTypeChecker());
	}

	protected void setProps(String type, int length) {
		this.type = type;
		this.length = length;
	}
	
	
	/**
	 * 校验给定的字符串是否类型匹配<br/>
	 * 如果没有相应的类型，则报错；有相应类型，则使用相应的验证器进行类型验证<br/>
	 * @param value
	 * @return
	 */
	protected String checkType(String value)
	{
		TypeChecker typeChecker = typeCheckerMap.get(this.type);
		
		// An unknown type throws ValidateException instead of returning a message; checkSelf only
		// reaches this point for non-empty values.
		if(typeChecker==null)
		{
			throw new ValidateException("没有找到类型["+this.type+"]的验证器");
		}else
		{
			return typeChecker.check(value);
		}		
	}
	
	protected String checkLength(String value)
	{
		// Length is measured by CommonUtil.strLen_ZH, not String.length(); the message names the
		// limit, so length 10 gives "长度超过10".
		if(CommonUtil.strLen_ZH(value)>length)
		{
			return "长度超过"+this.length;
		}else
		{
			return null;
		}		
	}
	
	@Override
	protected String checkSelf(String value) {
		// Null or empty values pass without any type or length check, so another validator in the
		// chain, such as RequiredValidator, must enforce that a value is present.
		if(value==null || value.length()<=0) return null;
		else
		{
			String ret = checkType(value);
			
			// Length is tested only after the type passes: with type INT and length 3, "abc"
			// returns the Integer message and never reaches checkLength.
			if(ret==null && this.length>0)
			{
				ret = checkLength(value);
			}
			
			return ret;
		}
	}

}
