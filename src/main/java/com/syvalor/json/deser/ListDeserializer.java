/*
 * Converts a parsed JSON array, given as a List, into a Java array or collection of the target
 * type. It first resolves the raw class and the element type. The element type comes from a
 * ParameterizedType's first type argument or, for a raw Collection class, from its first generic
 * interface or generic superclass; otherwise elements stay Object. Each element is then converted
 * by JsonDeserializer.defaultInstance and stored in a new array or collection.
 */
package com.syvalor.json.deser;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 将json数组转化为java对象的列表
 * 
 *
 */
public class ListDeserializer implements Deserializer{
	public Object doIt(Object jsonObj, Type tgtType) {
		List<Object> jsonList = (List<Object>)jsonObj;
		Class<?> tgtClass = null;
		Type typeInList = Object.class;
		// A Class target such as "class Ids extends ArrayList<Long>" yields Long as the element
		// type; array classes skip this block and keep Object.
		if (tgtType instanceof Class){
			tgtClass = (Class<?> )tgtType;
			if (Collection.class.isAssignableFrom(tgtClass)){
				if (tgtClass.isInterface()){
					Type[] genTypeArr = tgtClass.getGenericInterfaces();
					
					// Only the first generic interface is inspected, so an interface whose
					// Collection parent is listed later keeps Object elements.
					if (genTypeArr.length > 0 && genTypeArr[0] instanceof ParameterizedType){
						ParameterizedType pt = (ParameterizedType)genTypeArr[0];
						Type typeTmp = pt.getActualTypeArguments()[0];
						if (typeTmp instanceof Class|| typeTmp instanceof ParameterizedType){
							typeInList = typeTmp;
						}
						
					}
				}else{
					Type genType = tgtClass.getGenericSuperclass();
					if (genType instanceof ParameterizedType){
						ParameterizedType pt = (ParameterizedType)genType;
						Type typeTmp = pt.getActualTypeArguments()[0];
						if (typeTmp instanceof Class|| typeTmp instanceof ParameterizedType){
							typeInList = typeTmp;
						}
					}
				}
			}
		}else if (tgtType instanceof ParameterizedType){
			ParameterizedType pt = (ParameterizedType)tgtType;
			if (pt.getRawType() instanceof Class){
				tgtClass = (Class<?>)pt.getRawType();
			}else{
				throw new RuntimeException("ParameterizedType["+pt+"].getRawType is not a class["+pt.getRawType()+"]");
			}
			
			if (!Collection.class.isAssignableFrom(tgtClass)){
				throw new RuntimeException("ParameterizedType["+pt+"].getRawType must be collection"+",but["+tgtClass+"]");
			}
			
			Type typeTmp = pt.getActualTypeArguments()[0];
			if (typeTmp instanceof Class || typeTmp instanceof ParameterizedType){
				typeInList = typeTmp;
			}
		}
		
		// Reached when tgtType is neither a Class nor a ParameterizedType, for example a
		// GenericArrayType.
		if (tgtClass == null){
			throw new NullPointerException("tgtClass");
		}
		if (tgtClass.isArray()){
			Class<?> clsInArr = tgtClass.getComponentType(); 
			// The component type must be a reference type: Array.newInstance(int.class, n) returns
			// an int[], which cannot be cast to Object[].
			Object[] objs = (Object[])Array.newInstance(clsInArr, jsonList.size());
			for (int i=0 ; i < jsonList.size();++i){
				objs[i] = JsonDeserializer.defaultInstance.jsonObjTransform(jsonList.get(i), clsInArr);
			}
			return objs;
		}else if (Collection.class.isAssignableFrom(tgtClass)){
			Collection<Object> retList = null;
			// Interface targets get a LinkedHashSet for a Set, otherwise an ArrayList. Concrete
			// classes need an accessible no-arg constructor.
			if (tgtClass.isInterface()){
				retList = Set.class.isAssignableFrom(tgtClass) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
			}else{
				try {
					retList = (Collection<Object>)tgtClass.newInstance();
				} catch (Exception e) {
					throw new RuntimeException("new instance["+tgtClass.toString()+"] error", e);
				}
			}
			for (int i=0;i < jsonList.size();++i){
				retList.add(JsonDeserializer.defaultInstance.jsonObjTransform(jsonList.get(i), typeInList));
			}
			return retList;
		}
		
		// Any class that is neither an array nor a Collection is rejected here.
		throw new RuntimeException("unsupported json arr to "+ tgtClass.toString());
	}
}
