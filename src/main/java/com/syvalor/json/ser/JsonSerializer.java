/*
 * Central JSON dispatcher that maps a runtime class to a Serializer. Lookup tries an exact class
 * key first, then the first entry of chkSuperClsArr that the class is assignable to. Failing that,
 * it uses the bean serializer if ObjUtil.isJavaBeanType accepts the class, and otherwise throws.
 * Element serializers call getDefaultInstance() for every nested value, so the static default
 * instance and its registrations govern the whole tree.
 */
package com.syvalor.json.ser;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableRow;
import com.syvalor.json.JsonableArray;
import com.syvalor.json.JsonableObject;
import com.syvalor.util.obj.ObjUtil;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * json序列化
 *
 */
public class  JsonSerializer{
	/**
	 * Fallback used by doIt only when no registered serializer matches and the class passes the
	 * JavaBean check.
	 */
	protected Serializer beanSerializer;
	/**
	 * Keys are matched against the exact runtime class, so interface or abstract keys such as
	 * Collection or Map are only reached through chkSuperClsArr.
	 */
	protected Map<Class<?>,Serializer> clsSerializerMap = new HashMap<Class<?>,Serializer>();

	/** 检查及获取单个类的所有父类使用 */
	protected Class<?>[] chkSuperClsArr=null;
	
	/**
	 * Built at class initialisation, with every default registration made by its constructor.
	 */
	static JsonSerializer defaultInstance = new JsonSerializer();

	public static JsonSerializer getDefaultInstance() {
		return defaultInstance;
	}

	/**
	 * The constructor calls the overridable defaultInitSerializer, so a subclass can replace the
	 * default registrations.
	 */
	public JsonSerializer() {
		//初始化默认的Serializer类信息
		defaultInitSerializer() ;
	}
	
	/**
	 * 默认的Serializer的初始化
	 *
	 */
	@SuppressWarnings("unchecked")
	protected void defaultInitSerializer() {
		beanSerializer = new BeanSerializer();
		
		//list、array、collection、map
		Serializer listSer = new CollectionSerializer();
		// ArrayList and HashSet get exact keys and skip the supertype scan; other collections such
		// as LinkedList match Collection in chkSuperClsArr.
		Class[] listClsArr = new Class[]{Collection.class,ArrayList.class, HashSet.class};
		for (int i = 0; i < listClsArr.length; i++) {
			this.clsSerializerMap.put(listClsArr[i], listSer);	
		}
		
		// map 的序列化
		Serializer mapSer = new MapSerializer();
		Class[] mapClsArr = new Class[]{Map.class,HashMap.class, LinkedHashMap.class };
		for (int i = 0; i < mapClsArr.length; i++) {
			this.clsSerializerMap.put(mapClsArr[i], mapSer);	
		}
		//(DBTableObject,JsonableArray)
		Serializer jsonArrSer = new JsonableClassSer.ArraySerializer();
		this.clsSerializerMap.put(DBTableObject.class, jsonArrSer);
		this.clsSerializerMap.put(JsonableArray.class, jsonArrSer);
		
		//(DBTableRow,JsonableObject)
		Serializer jsonObjSer = new JsonableClassSer.ObjectSerializer();
		this.clsSerializerMap.put(DBTableRow.class, jsonObjSer);
		this.clsSerializerMap.put(JsonableObject.class, jsonObjSer);
	
		// Object[] matches exactly; arrays such as String[] are found through chkSuperClsArr.
		this.clsSerializerMap.put(new Object[0].getClass(), new CollectionSerializer.ObjArraySerializer());


		// 直接输出的类集合
		Serializer directOutSer = new PlainValueSer.DirectOutSerializer();
		// Number and Boolean values are written unquoted. Long, Double, BigDecimal and BigInteger
		// have exact keys in the quoted list below, so they win over Number: a Long 5 becomes "5",
		// while an Integer 5 becomes 5.
		Class[] directOutClsArr = new Class[]{Number.class,Boolean.class,Integer.class,Short.class,Byte.class, Float.class  };

		for (int i = 0; i < directOutClsArr.length; i++) {
			this.clsSerializerMap.put(directOutClsArr[i], directOutSer);	
		}
		
		
		// 字符串转义
		this.clsSerializerMap.put(String.class, new PlainValueSer.QuoteEscapeStrSer());
		//需要引号的类集合
		Class[] clsArr = new Class[]{
						Character.class,
						Date.class,Time.class, Timestamp.class,
						Long.class,Double.class, BigDecimal.class,BigInteger.class
		};
		// These Date, Time and Timestamp keys are the java.sql types imported above, written as
		// their toString in quotes. java.util.Date itself is registered separately.
		for (int i = 0; i < clsArr.length; i++) {
			this.clsSerializerMap.put(clsArr[i], new PlainValueSer.QuoteStrSerializer());	
		}
		
		//java.util.Date
		this.clsSerializerMap.put(java.util.Date.class, new PlainValueSer.DateSerializer());
		
		// Calendar instances are subclasses such as GregorianCalendar at runtime, so they reach
		// this entry through chkSuperClsArr.
		this.clsSerializerMap.put(Calendar.class,new PlainValueSer.CalendarSerializer());
		
		// Enum
		this.clsSerializerMap.put(Enum.class,new PlainValueSer.EnumSerializer());
		
		
		XmlSerializer xmls = new XmlSerializer();
		this.clsSerializerMap.put(Element.class, xmls);
		this.clsSerializerMap.put(Document.class, xmls);
		
		//获取单个类的所有父类使用,优先于默认的bean处理方式
		this.chkSuperClsArr = new Class[]{Map.class, Collection.class, Number.class,Calendar.class, 
				JsonableArray.class, JsonableObject.class, Enum.class,
				Element.class,Document.class, new Object[0].getClass()};
	}

	/**
	 * Registers an exact class only and replaces any earlier entry. To cover subtypes, the class
	 * must also appear in chkSuperClsArr.
	 */
	public void putSerializer(Class<?> cls, Serializer serializer) {
		this.clsSerializerMap.put(cls, serializer);
	} 

	public Serializer getBeanSerializer() {
		return beanSerializer;
	}

	public void setBeanSerializer(Serializer beanSerializer) {
		this.beanSerializer = beanSerializer;
	}

	/**
	 * 根据类型获取相应的json序串化器
	 * 
	 * @param cls
	 */
	public Serializer getSerializer(Class<?> cls) {
		Serializer serTmp = clsSerializerMap.get(cls);
		if (serTmp != null)
			return serTmp;
		else {
			for (int i = 0; i < this.chkSuperClsArr.length; i++) {
				// isAssignableFrom checks whether cls is the listed type or a subtype of it, so
				// Enum matches every enum constant's runtime class.
				if (chkSuperClsArr[i].isAssignableFrom(cls)) {
					return clsSerializerMap.get(chkSuperClsArr[i]);
				}
			}
		}
		return null;
	}

	/**
	 * 查询是否存在相应的json序列化方案
	 * 
	 * @param obj
	 * @return
	 */
	public boolean canToJson(Object obj) {
		// A null object counts as serializable because doIt writes the literal null for it.
		if (obj != null) {
			Class<?> objCls = obj.getClass();
			Serializer serializer = this.getSerializer(objCls);
			if (serializer != null) {
				return true;
			} else if (ObjUtil.isJavaBeanType(objCls)) {
				return true;
			} else
				return false;
		}
		return true;
	}

	/**
	 * 进行序串化操作
	 * 
	 * @param writer
	 * @param obj
	 * @throws IOException
	 */
	public void doIt(Writer writer, Object obj) throws IOException {
		if (obj == null) {
			writer.append("null");
			return;
		} else {
			Class<?> objCls = obj.getClass();
			Serializer serializer = this.getSerializer(objCls);
			if (serializer != null) {
				// A registered serializer always takes precedence over the bean path, even when
				// the class is also a JavaBean.
				serializer.doIt(writer, obj);
			} else if (ObjUtil.isJavaBeanType(objCls)) {
				this.beanSerializer.doIt(writer, obj);
			} else
				throw new IllegalArgumentException(new StringBuilder(
						"unsupport class[").append(objCls).append(
						"] or it's not javabean").toString());
		}
	}
	
	public Class<?>[] getChkSuperClsArr() {
		return chkSuperClsArr;
	}

	/**
	 * The array replaces the supertype list wholesale, and each class in it needs a serializer
	 * registered under that exact key.
	 */
	public void setChkSuperClsArr(Class<?>[] chkSuperClsArr) {
		this.chkSuperClsArr = chkSuperClsArr;
	}

	/**
	 * The replacement takes effect for nested values as well, since element serializers fetch the
	 * default instance on each call.
	 */
	public static void setDefaultInstance(JsonSerializer defaultInstance) {
		JsonSerializer.defaultInstance = defaultInstance;
	}
}
