package com.syvalor.util.obj;

import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * 对象的反射操作工具:按属性名称设置/获取属性(setter或字段),字符串到属性类型的转换,按类名创建对象等
 */
public final class ObjUtil {

	/**
	 * 设置对象属性时,对象没有该属性(没有setter也没有字段)时的处理
	 */
	public interface SetObjPropNotFoundHanlder {
		public void setObjProp(String propName, String propValue);
	}

	private ObjUtil() {
	}

	/**
	 * 按命令行参数设置对象属性,参数格式:-Dname=value;其它格式的参数被忽略;
	 * 重复的name按顺序再次设置
	 *
	 * @param obj 待设置的对象
	 * @param args 命令行参数
	 * @param notFoundHanlder 没有相应属性时的处理,为null时按exceptionWhenNotFound处理
	 * @param exceptionWhenNotFound 没有相应属性(且没有notFoundHanlder)时是否抛出异常;否则只输出提示
	 * @param out 输出设置的信息,可为null
	 * @return 是否有-D参数
	 */
	public static boolean setObjPropByStringArr(Object obj, String[] args,
			SetObjPropNotFoundHanlder notFoundHanlder, boolean exceptionWhenNotFound, PrintStream out) {
		boolean hasProp = false;
		if (args == null) {
			return false;
		}
		for (String arg : args) {
			if (arg == null || !arg.startsWith("-D")) {
				continue;
			}
			int idx = arg.indexOf('=');
			String propName = idx == -1 ? arg.substring(2) : arg.substring(2, idx);
			String propValue = idx == -1 ? "" : arg.substring(idx + 1);
			if (propName.length() == 0) {
				continue;
			}
			hasProp = true;
			setOneProp(obj, propName, propValue, notFoundHanlder, exceptionWhenNotFound, out);
		}
		return hasProp;
	}

	/**
	 * 按Map设置对象属性,按entrySet的顺序(OrderedRepeatedProperties中重复的key按顺序再次设置)
	 *
	 * @return map中是否有属性
	 */
	public static boolean setObjPropByMap(Object obj, Map<?, ?> propMap,
			SetObjPropNotFoundHanlder notFoundHanlder, boolean exceptionWhenNotFound, PrintStream out) {
		if (propMap == null) {
			return false;
		}
		boolean hasProp = false;
		Iterator<?> itr = propMap.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) itr.next();
			hasProp = true;
			setOneProp(obj, String.valueOf(entry.getKey()), entry.getValue(), notFoundHanlder,
					exceptionWhenNotFound, out);
		}
		return hasProp;
	}

	private static void setOneProp(Object obj, String propName, Object propValue,
			SetObjPropNotFoundHanlder notFoundHanlder, boolean exceptionWhenNotFound, PrintStream out) {
		try {
			setObjPropValue(obj, null, propName, propValue);
			if (out != null) {
				out.println("set " + propName + "=" + propValue);
			}
		} catch (NoSuchFieldException e) {
			if (notFoundHanlder != null) {
				notFoundHanlder.setObjProp(propName, propValue == null ? null : String.valueOf(propValue));
			} else if (exceptionWhenNotFound) {
				throw new RuntimeException("not found prop[" + propName + "] in " + obj.getClass(), e);
			} else if (out != null) {
				out.println("ignore unknown prop " + propName + "=" + propValue);
			}
		}
	}

	private static String upperFirst(String propName) {
		return Character.toUpperCase(propName.charAt(0)) + propName.substring(1);
	}

	/**
	 * 查找一个参数的setter;先找参数类型可直接接受value的,再找可转换的(简单值类型)
	 */
	private static Method findSetter(Class<?> cls, String propName, Object value) {
		String methodName = "set" + upperFirst(propName);
		Method convertable = null;
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(methodName) || m.getParameterTypes().length != 1) {
					continue;
				}
				Class<?> paramCls = m.getParameterTypes()[0];
				if (value != null && toObjClass(paramCls).isInstance(value)) {
					return m;
				}
				if (convertable == null) {
					convertable = m;
				}
			}
		}
		return convertable;
	}

	private static Field findField(Class<?> cls, String propName) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(propName);
			} catch (NoSuchFieldException e) {
				// 在父类中查找
			}
		}
		return null;
	}

	/**
	 * 设置对象的属性值:fld不为null时直接设置该字段;否则先用setXxx方法,再用字段(包括私有字段及父类的字段);
	 * 值按属性类型转换(见resolveFieldValue)
	 *
	 * @throws NoSuchFieldException 没有相应的setter及字段
	 */
	public static void setObjPropValue(Object obj, Field fld, String propName, Object propValue)
			throws NoSuchFieldException {
		if (fld != null) {
			setObjPropValue(obj, fld, propValue);
			return;
		}
		Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
		Object target = obj instanceof Class ? null : obj;
		Method setter = findSetter(cls, propName, propValue);
		if (setter != null) {
			Object value = resolveFieldValue(setter.getParameterTypes()[0], propValue);
			setter.trySetAccessible();
			try {
				setter.invoke(target, value);
			} catch (Exception e) {
				throw new RuntimeException("set prop[" + cls.getName() + "." + propName + "] error", e);
			}
			return;
		}
		Field field = findField(cls, propName);
		if (field == null) {
			throw new NoSuchFieldException(cls.getName() + "." + propName);
		}
		setObjPropValue(target, field, propValue);
	}

	/**
	 * 直接设置字段的值(值按字段类型转换)
	 */
	public static void setObjPropValue(Object obj, Field fld, Object propValue) {
		fld.trySetAccessible();
		try {
			fld.set(obj, resolveFieldValue(fld.getType(), propValue));
		} catch (IllegalAccessException e) {
			throw new RuntimeException("set field[" + fld + "] error", e);
		}
	}

	/**
	 * 获取对象的属性值:fld不为null时直接读取该字段;否则先用getXxx/isXxx方法,再用字段
	 */
	public static Object getObjPropValue(Object obj, Field fld, String propName) {
		try {
			if (fld == null) {
				Class<?> cls = obj.getClass();
				String upper = upperFirst(propName);
				for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
					for (Method m : c.getDeclaredMethods()) {
						if (m.getParameterTypes().length == 0
								&& (m.getName().equals("get" + upper) || m.getName().equals("is" + upper))) {
							m.trySetAccessible();
							return m.invoke(obj);
						}
					}
				}
				fld = findField(cls, propName);
				if (fld == null) {
					throw new RuntimeException(new NoSuchFieldException(cls.getName() + "." + propName));
				}
			}
			fld.trySetAccessible();
			return fld.get(obj);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("get prop[" + propName + "] error", e);
		}
	}

	/**
	 * 设置类的静态属性(静态setter或静态字段)
	 */
	public static void setObjStaticPropValue(String clsName, String propName, String propValue) {
		Class<?> cls;
		try {
			cls = Class.forName(clsName, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		try {
			setObjPropValue(cls, null, propName, propValue);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	private static Class<?> toObjClass(Class<?> cls) {
		if (!cls.isPrimitive()) {
			return cls;
		} else if (cls == int.class) {
			return Integer.class;
		} else if (cls == long.class) {
			return Long.class;
		} else if (cls == boolean.class) {
			return Boolean.class;
		} else if (cls == double.class) {
			return Double.class;
		} else if (cls == float.class) {
			return Float.class;
		} else if (cls == short.class) {
			return Short.class;
		} else if (cls == byte.class) {
			return Byte.class;
		} else if (cls == char.class) {
			return Character.class;
		}
		return Void.class;
	}

	private static Date parseDate(String str) {
		if (str.indexOf('-') == -1) {
			if (str.indexOf(':') != -1) {
				return Time.valueOf(str);
			}
			return new Date(Long.parseLong(str));
		}
		if (str.indexOf(':') == -1) {
			return java.sql.Date.valueOf(str);
		}
		return Timestamp.valueOf(str.length() == 16 ? str + ":00" : str);
	}

	/**
	 * 将值(通常为字符串)转换为cls类型:简单值类型(基本类型及其包装类,String,BigDecimal,BigInteger,
	 * 日期,Calendar,枚举),Class,逗号分隔的数组,有String构造函数的类;
	 * 布尔值"true"或"1"为true;空串对数字为null(基本类型为0);null对基本类型为缺省值
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object resolveFieldValue(Class<?> cls, Object value) {
		Class<?> objCls = toObjClass(cls);
		if (value == null) {
			if (cls.isPrimitive()) {
				return cls == boolean.class ? Boolean.FALSE : resolveFieldValue(cls, "0");
			}
			return null;
		}
		if (objCls.isInstance(value)) {
			return value;
		}
		if (objCls == String.class) {
			return String.valueOf(value);
		}
		if (objCls == Boolean.class) {
			String str = String.valueOf(value).trim();
			return "true".equalsIgnoreCase(str) || "1".equals(str) ? Boolean.TRUE : Boolean.FALSE;
		}
		String str = String.valueOf(value);
		if (Number.class.isAssignableFrom(objCls)) {
			str = str.trim();
			if (str.length() == 0) {
				return cls.isPrimitive() ? resolveFieldValue(cls, "0") : null;
			}
			BigDecimal bd = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(str);
			if (objCls == Integer.class) {
				return bd.intValue();
			} else if (objCls == Long.class) {
				return bd.longValue();
			} else if (objCls == Short.class) {
				return bd.shortValue();
			} else if (objCls == Byte.class) {
				return bd.byteValue();
			} else if (objCls == Double.class) {
				return bd.doubleValue();
			} else if (objCls == Float.class) {
				return bd.floatValue();
			} else if (objCls == BigInteger.class) {
				return bd.toBigInteger();
			} else if (objCls.isAssignableFrom(BigDecimal.class)) {
				return bd;
			}
		} else if (objCls == Character.class) {
			return str.length() == 0 ? (cls.isPrimitive() ? Character.valueOf((char) 0) : null) : str.charAt(0);
		} else if (Date.class.isAssignableFrom(objCls) || Calendar.class.isAssignableFrom(objCls)) {
			str = str.trim();
			if (str.length() == 0) {
				return null;
			}
			Date d = value instanceof Date ? (Date) value
					: value instanceof Calendar ? ((Calendar) value).getTime()
					: value instanceof Number ? new Date(((Number) value).longValue()) : parseDate(str);
			if (Calendar.class.isAssignableFrom(objCls)) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				return cal;
			} else if (objCls == java.sql.Date.class) {
				return new java.sql.Date(d.getTime());
			} else if (objCls == Timestamp.class) {
				return new Timestamp(d.getTime());
			} else if (objCls == Time.class) {
				return new Time(d.getTime());
			}
			return d;
		} else if (objCls.isEnum()) {
			return str.length() == 0 ? null : Enum.valueOf((Class<? extends Enum>) objCls, str.trim());
		} else if (objCls == Class.class) {
			try {
				return Class.forName(str.trim(), true, Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		} else if (objCls.isArray()) {
			Object[] items;
			if (value instanceof Collection) {
				items = ((Collection<?>) value).toArray();
			} else if (value.getClass().isArray()) {
				items = new Object[Array.getLength(value)];
				for (int i = 0; i < items.length; i++) {
					items[i] = Array.get(value, i);
				}
			} else {
				items = str.length() == 0 ? new Object[0] : str.split(",");
			}
			Object arr = Array.newInstance(objCls.getComponentType(), items.length);
			for (int i = 0; i < items.length; i++) {
				Array.set(arr, i, resolveFieldValue(objCls.getComponentType(), items[i]));
			}
			return arr;
		} else {
			try {
				Constructor<?> con = objCls.getConstructor(String.class);
				return con.newInstance(str);
			} catch (NoSuchMethodException e) {
				// 没有String构造函数
			} catch (Exception e) {
				throw new RuntimeException("new " + objCls.getName() + "(" + str + ") error", e);
			}
		}
		throw new IllegalArgumentException("can't convert [" + value + "] to " + cls.getName());
	}

	/**
	 * 按类名创建对象(无参构造函数);clder为null时使用线程上下文的ClassLoader
	 */
	public static Object newInstanceByClassStr(String clsName, ClassLoader clder) {
		return newInstanceByClassStr(clsName, clder, new Object[0]);
	}

	/**
	 * 按类名创建对象,使用参数个数相同且参数类型可接受args的构造函数
	 */
	public static Object newInstanceByClassStr(String clsName, ClassLoader clder, Object[] args) {
		if (clder == null) {
			clder = Thread.currentThread().getContextClassLoader();
		}
		if (args == null) {
			args = new Object[0];
		}
		try {
			Class<?> cls = clder.loadClass(clsName);
			for (Constructor<?> con : cls.getDeclaredConstructors()) {
				Class<?>[] paramClss = con.getParameterTypes();
				if (paramClss.length != args.length) {
					continue;
				}
				boolean match = true;
				for (int i = 0; i < args.length && match; i++) {
					match = args[i] == null ? !paramClss[i].isPrimitive() : toObjClass(paramClss[i]).isInstance(args[i]);
				}
				if (match) {
					con.trySetAccessible();
					return con.newInstance(args);
				}
			}
			throw new NoSuchMethodException(clsName + " has no constructor for " + args.length + " arguments");
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("new instance of [" + clsName + "] error", e);
		}
	}

	/**
	 * 从注解数组中获取指定类型的注解,没有时返回null
	 */
	public static Annotation getAnnotationFromArr(Annotation[] annotationArr, Class<? extends Annotation> annotationCls) {
		if (annotationArr != null) {
			for (Annotation annt : annotationArr) {
				if (annotationCls.isInstance(annt)) {
					return annt;
				}
			}
		}
		return null;
	}

	/**
	 * 是否基本类型的包装类(Integer,Long,Short,Byte,Float,Double,Boolean,Character)
	 */
	public static boolean isPrimitiveObjType(Class<?> cls) {
		return cls == Integer.class || cls == Long.class || cls == Short.class || cls == Byte.class
				|| cls == Float.class || cls == Double.class || cls == Boolean.class || cls == Character.class;
	}

	/**
	 * 是否简单值类型:基本类型及其包装类,String,数字,日期,Calendar,枚举
	 */
	public static boolean isPlainValueType(Class<?> cls) {
		return cls.isPrimitive() || isPrimitiveObjType(cls) || cls == String.class
				|| Number.class.isAssignableFrom(cls) || Date.class.isAssignableFrom(cls)
				|| Calendar.class.isAssignableFrom(cls) || cls.isEnum();
	}

	/**
	 * 是否javabean:可实例化(非接口,非抽象,有public无参构造函数),且不是简单值类型,数组,Map,Collection
	 */
	public static boolean isJavaBeanType(Class<?> cls) {
		if (cls.isPrimitive() || cls.isArray() || cls.isInterface() || Modifier.isAbstract(cls.getModifiers())
				|| isPlainValueType(cls) || Map.class.isAssignableFrom(cls)
				|| Collection.class.isAssignableFrom(cls)) {
			return false;
		}
		try {
			cls.getConstructor();
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	public static boolean isArray(Object obj) {
		return obj != null && obj.getClass().isArray();
	}

	public static int getArrayLength(Object arrObj) {
		return Array.getLength(arrObj);
	}
}
