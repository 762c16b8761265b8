/*
 * Converts plain JSON scalars into boxed primitives, strings, big numbers, dates, calendars and
 * enums. doIt is shared by every subclass. It returns null for null input and maps a primitive
 * target to its wrapper. A value already of the target type is returned unchanged; otherwise the
 * subclass's transformByClass is called. PlainValueDeSerMgr, created once as the static default
 * instance, looks up a per-class converter and calls its transformByClass, falling back to the
 * enum converter for any enum class.
 */
package com.syvalor.json.deser;

import com.syvalor.dboperate.jdbc.SQLObjTransform;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class PlainValueDeSer implements Deserializer{
	/**
	 * Dispatcher with no conversion logic of its own; lookups match the exact class, so only enum
	 * classes are served without their own table entry.
	 */
	public static class PlainValueDeSerMgr extends PlainValueDeSer{
		/**
		 * Keyed by wrapper or library class, filled once in the constructor and only read
		 * afterwards.
		 */
		private Map<Class<?>,PlainValueDeSer> plainClsDeSer = new HashMap<Class<?>,PlainValueDeSer>();
		
		public PlainValueDeSerMgr(){
			initPlainClsDeSer();
		}

		private void initPlainClsDeSer() {
			plainClsDeSer.put(Boolean.class, new BooleanDeserializer());
			plainClsDeSer.put(Character.class, new CharacterDeserializer());
			plainClsDeSer.put(String.class, new StringDeserializer());
			plainClsDeSer.put(Integer.class, new IntegerDeserializer());
			plainClsDeSer.put(Short.class, new ShortDeserializer());
			plainClsDeSer.put(Long.class, new LongDeserializer());
			plainClsDeSer.put(Byte.class, new ByteDeserializer());
			plainClsDeSer.put(Float.class, new FloatDeserializer());
			plainClsDeSer.put(Double.class, new DoubleDeserializer());
			
			plainClsDeSer.put(BigDecimal.class, new BigDecimalDeserializer());
			plainClsDeSer.put(BigInteger.class, new BigIntegerDeserializer());
			plainClsDeSer.put(Date.class, new DateDeserializer());
			plainClsDeSer.put(Calendar.class, new CalendarDeserializer());
			
			// Enum.class serves as a shared key; concrete enum targets reach this entry through
			// the isEnum fallback in transformByClass.
			plainClsDeSer.put(Enum.class, new EnumDeserializer());
		}
		
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			PlainValueDeSer plainDeSer = plainClsDeSer.get(tgtClass);
			if (plainDeSer != null){
				// Calls transformByClass rather than doIt, because this manager's doIt has already
				// handled null, primitive and assignable values.
				return plainDeSer.transformByClass(jsonObj,tgtClass);
			}else{
				if (tgtClass.isEnum()){
					plainDeSer = plainClsDeSer.get(Enum.class);
					if (plainDeSer != null){
						// Goes through doIt, which returns a value already of the enum type
						// unchanged before falling back to valueOf.
						return plainDeSer.doIt(jsonObj,tgtClass);
					}else{
						throw new IllegalArgumentException("unsupport eunm class");
					}
				}else{
					throw new IllegalArgumentException("unsupport plain class:"+tgtClass);
				}
			}
		}
	}
	
	/**
	 * Shared manager, built in the static initializer and returned by getDefaultInstance.
	 */
	protected static PlainValueDeSer instance;
	static{
		instance = new PlainValueDeSerMgr();
	}
	
	public static PlainValueDeSer getDefaultInstance(){
		return instance;
	}
	
	protected abstract Object transformByClass(Object jsonObj,Class<?> tgtClass);
	
	/**
	 * Covers all eight value primitives; void.class is the only primitive class that reaches the
	 * exception.
	 */
	private Class<?> primitiveToObjClass(Class<?> primitiveCls){
		if (primitiveCls == int.class){
			return Integer.class;
		}else if(primitiveCls == long.class){
			return Long.class;
		}else if(primitiveCls == boolean.class){
			return Boolean.class;
		}else if(primitiveCls == double.class){
			return Double.class;
		}else if(primitiveCls == float.class){
			return Float.class;
		}else if(primitiveCls == short.class){
			return Short.class;
		}else if(primitiveCls == byte.class){
			return Byte.class;
		}else if(primitiveCls == char.class){
			return Character.class;
		}else{
			throw new IllegalArgumentException(primitiveCls + "is not Primitive");
		}
	}
	
	public Object doIt(Object jsonObj, Type tgtType) {
		if (jsonObj == null){
			return null;
		}
		if (tgtType instanceof Class){
			Class<?> tgtClass = (Class<?>)tgtType;
			if (tgtClass.isPrimitive()){
				tgtClass = primitiveToObjClass(tgtClass);
			}
			// Example: an Integer value with a Long target is not assignable, so it goes to
			// LongDeserializer, while a String with a String target is returned as is.
			if (!(tgtClass.isAssignableFrom(jsonObj.getClass()))){
				return transformByClass(jsonObj,tgtClass);
			}else{
				return jsonObj;
			}
		}else if (tgtType instanceof ParameterizedType){
			throw new IllegalArgumentException("unsupport ParameterizedType["+tgtType+"]");
		}else{
			throw new IllegalArgumentException("unsupported type["+tgtType+"]");
		}
	}
	
	
	public static class BooleanDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			String valStr = String.valueOf(jsonObj);
			// Only "true" in any case or "1" give TRUE; a Number 1 works because its text is "1",
			// but 1.0 gives "1.0" and therefore FALSE.
			return ("true".equalsIgnoreCase(valStr) || "1".equals(valStr))?Boolean.TRUE: Boolean.FALSE;
		}
	}
	
	public static class CharacterDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			// Takes the first character of the text form; an empty string throws
			// StringIndexOutOfBoundsException.
			return String.valueOf(jsonObj).charAt(0);
		}
	}
	
	public static class StringDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			return String.valueOf(jsonObj);
		}
	}
	
	public static class IntegerDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			if (jsonObj instanceof Number){
				// Numbers are narrowed with intValue, so 3.9 becomes 3 and a large long keeps only
				// its low 32 bits; the text "3.9" throws NumberFormatException.
				return ((Number)jsonObj).intValue();
			}else{
				return Integer.parseInt(String.valueOf(jsonObj));
			}
		}
	}
	
	public static class ShortDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			if (jsonObj instanceof Number){
				// shortValue keeps the low 16 bits, so 70000 becomes 4464.
				return ((Number)jsonObj).shortValue();
			}else{
				return Short.parseShort(String.valueOf(jsonObj));
			}
		}
	}
	
	public static class LongDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			if (jsonObj instanceof Number){
				return ((Number)jsonObj).longValue();
			}else{
				return Long.parseLong(String.valueOf(jsonObj));
			}
		}
	}
	
	public static class ByteDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			if (jsonObj instanceof Number){
				// byteValue keeps the low 8 bits, so 200 becomes -56.
				return ((Number)jsonObj).byteValue();
			}else{
				return Byte.parseByte(String.valueOf(jsonObj));
			}
		}
	}
	
	public static class FloatDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			if (jsonObj instanceof Number){
				return new Float(((Number)jsonObj).floatValue());
			}else{
				return Float.valueOf(String.valueOf(jsonObj));
			}
		}
	}
	
	public static class DoubleDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			if (jsonObj instanceof Number){
				return new Double(((Number)jsonObj).doubleValue());
			}else{
				return Double.valueOf(String.valueOf(jsonObj));
			}
		}
	}
	
	public static class BigDecimalDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			// Parsing the text form makes a Double 0.1 become exactly 0.1, not its binary
			// expansion.
			return new BigDecimal(String.valueOf(jsonObj));
		}
	}
	
	public static class BigIntegerDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			// A fractional value such as 1.5 throws NumberFormatException.
			return new BigInteger(String.valueOf(jsonObj));
		}
	}
	
	public static class DateDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			String valStr = String.valueOf(jsonObj);
			Date d = null;
			// A space marks a value with a time part, so it goes to the timestamp parser; a
			// Number's text has no space and is parsed as a date.
			if (valStr.indexOf(' ') == -1){
				//处理日期类型
				d = SQLObjTransform.parseDate(valStr);
			}else{
				//处理时间类型
				d = SQLObjTransform.parseTimestamp(valStr);
			}
			return d; 
		}
	}
	public static class CalendarDeserializer extends DateDeserializer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			// setTime below throws NullPointerException if the parent yields null.
			Date d =  (Date)super.transformByClass(jsonObj,tgtClass);
			// getInstance uses the default time zone and locale; only the instant is replaced by
			// setTime.
			Calendar cal = Calendar.getInstance();
			
			cal.setTime(d);
			return cal;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static class EnumDeserializer extends PlainValueDeSer{
		protected Object transformByClass(Object jsonObj,Class<?> tgtClass){
			// jsonObj must be a String exactly matching a constant name, such as "RED"; other
			// types throw ClassCastException and unknown names IllegalArgumentException.
			return Enum.valueOf((Class<? extends Enum>)tgtClass, (String)jsonObj);
		}
	}
	
}
