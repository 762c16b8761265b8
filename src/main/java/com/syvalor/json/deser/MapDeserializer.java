/*
 * Converts a parsed JSON object, given as a String-keyed map, into a Map, a DBTableObject or a
 * JavaBean, depending on the target type. Key and value types come from a ParameterizedType's two
 * type arguments. For a raw Map class they come from its first generic interface or generic
 * superclass instead, and default to Object. Map entries are converted through
 * JsonDeserializer.defaultInstance: keys with doIt and values with jsonObjTransform. DBTableObject
 * targets get one field per entry, and bean types are passed to the held BeanDeserializer.
 */
package com.syvalor.json.deser;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.util.obj.ObjUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 将json对象转化为java对象的map
 * 
 *
 */
public class MapDeserializer implements Deserializer{
	
	/**
	 * Delegate for bean targets, created once per MapDeserializer and reused across calls.
	 */
	private BeanDeserializer beanDeser = new BeanDeserializer();

	public Object doIt(Object jsonObj, Type targetType) {
		Map<String, Object> jsonMap = (Map<String, Object>)jsonObj;
		Class<?> tgtClass = null;
		
		Type keyType = Object.class;
		Type valueType = Object.class;
		
		if (targetType instanceof Class){
			tgtClass = (Class<?>)targetType;
			if (Map.class.isAssignableFrom(tgtClass)){
				if (tgtClass.isInterface()){
					// Only the first generic interface is read: an interface extending Map<String,
					// Long> yields String keys and Long values.
					Type[] genTypeArr = tgtClass.getGenericInterfaces();
					
					if (genTypeArr.length > 0 && genTypeArr[0] instanceof ParameterizedType){
						ParameterizedType pt = (ParameterizedType)genTypeArr[0];
						Type typeTmp = pt.getActualTypeArguments()[0];
						if (typeTmp instanceof Class|| typeTmp instanceof ParameterizedType){
							keyType = typeTmp;
						}
						typeTmp = pt.getActualTypeArguments()[1];
						if (typeTmp instanceof Class|| typeTmp instanceof ParameterizedType){
							valueType = typeTmp;
						}
						
					}
				}else{
					Type genType = tgtClass.getGenericSuperclass();
					if (genType instanceof ParameterizedType){
						ParameterizedType pt = (ParameterizedType)genType;
						Type typeTmp = pt.getActualTypeArguments()[0];
						if (typeTmp instanceof Class|| typeTmp instanceof ParameterizedType){
							keyType = typeTmp;
						}
						typeTmp = pt.getActualTypeArguments()[1];
						if (typeTmp instanceof Class|| typeTmp instanceof ParameterizedType){
							valueType = typeTmp;
						}
					}
				}
			}
		}else if (targetType instanceof ParameterizedType){
			ParameterizedType pt = (ParameterizedType)targetType;
			if (pt.getRawType() instanceof Class){
				tgtClass = (Class<?>)pt.getRawType();
			}else{
				throw new RuntimeException("ParameterizedType["+pt+"].getRawType is not a class["+pt.getRawType()+"]");
			}
			
			if (!Map.class.isAssignableFrom(tgtClass)){
				throw new RuntimeException("ParameterizedType["+pt+"].getRawType must be map"+",but["+tgtClass+"]");
			}
			
			Type typeTmp = pt.getActualTypeArguments()[0];
			if (typeTmp instanceof Class || typeTmp instanceof ParameterizedType){
				keyType = typeTmp;
			}
			typeTmp = pt.getActualTypeArguments()[1];
			if (typeTmp instanceof Class|| typeTmp instanceof ParameterizedType){
				valueType = typeTmp;
			}
		}
		
		// Reached when targetType is neither a Class nor a ParameterizedType.
		if (tgtClass == null){
			throw new NullPointerException("tgtClass");
		}
		
		if (Map.class.isAssignableFrom(tgtClass)){
			Map<Object, Object> retMap = null;
			// Every interface target gets a HashMap; concrete classes need an accessible no-arg
			// constructor.
			if (tgtClass.isInterface()){
				retMap = new HashMap<Object, Object>();
			}else{
				try {
					retMap = (Map<Object, Object>)tgtClass.newInstance();
				} catch (Exception e) {
					throw new RuntimeException("new instance["+tgtClass.toString()+"] error", e);
				}
			}
			Iterator<Entry<String, Object>> entryItr = jsonMap.entrySet().iterator();
			Entry<String, Object> entry;
			Object key;
			Object value;
			while(entryItr.hasNext()){
				entry = entryItr.next();
				// JSON keys are strings converted to keyType; if two keys convert to equal
				// objects, the one iterated later overwrites the earlier.
				key = JsonDeserializer.defaultInstance.doIt(entry.getKey(), keyType);
				value = JsonDeserializer.defaultInstance.jsonObjTransform(entry.getValue(), valueType);
				retMap.put(key,value);
			}
			return retMap;
		}else if (DBTableObject.class.isAssignableFrom(tgtClass)){
			DBTableObject tabObj = new DBTableObject(jsonMap.size());
			Iterator<Entry<String, Object>> entryItr = jsonMap.entrySet().iterator();
			Entry<String, Object> entry;
			String key;
			Object value;
			while(entryItr.hasNext()){
				entry = entryItr.next();
				// String.valueOf turns a null conversion result into the field name "null" rather
				// than failing.
				key = String.valueOf(JsonDeserializer.defaultInstance.doIt(entry.getKey(), keyType));
				value = JsonDeserializer.defaultInstance.jsonObjTransform(entry.getValue(), valueType);
				tabObj.setFieldValue(key, value);
			}
			return tabObj;
		}
		else if (Collection.class.isAssignableFrom(tgtClass)){
			throw new RuntimeException("unsupported json obj to class["+tgtClass+"]");
		}
		else if(ObjUtil.isJavaBeanType(tgtClass)){
			return beanDeser.doIt(jsonMap, tgtClass);
		}
		else{
			throw new RuntimeException("unsupported json obj to class["+tgtClass+"]");
		}
	}
}
