/*
 * Builds a JavaBean from a parsed JSON object given as a String-keyed map. It creates the target
 * with its no-arg constructor and reads its bean properties through Introspector. For each
 * writable property whose name is a key in the map, it converts the value through
 * JsonDeserializer.defaultInstance and passes the result to the setter. Map keys with no matching
 * property are ignored, and properties absent from the map keep their constructed values.
 */
package com.syvalor.json.deser;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * 将json对象转化为javabean对象
 * 
 *
 */
public class BeanDeserializer implements Deserializer{
	/**
	 * tgtType must be a plain Class; a ParameterizedType fails the cast, so generic targets must
	 * be routed elsewhere first.
	 */
	public Object doIt(Object jsonObj, Type tgtType) {
		Map<String, Object> jsonMap = (Map<String, Object>)jsonObj;
		Class<?> tgtClass = (Class<?>)tgtType;
		Object retObj = null;
		try {
			retObj = tgtClass.newInstance();
		}catch (Exception e) {
			throw new RuntimeException("new instance["+ tgtClass.toString()+"] error", e);
		}

		PropertyDescriptor[] propArr = null;
		try {
			propArr = Introspector.getBeanInfo(tgtClass).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new RuntimeException("get prop from class["+tgtClass.toString()+"]error:"+e.toString());
		}
		if (propArr == null){
			return retObj;
		}
		for (int i=0; i < propArr.length;i++){
			PropertyDescriptor propDesc = propArr[i];
			String propName = propDesc.getName();
			Method writeMethod = propDesc.getWriteMethod();
			// "class" is the read-only getClass property; skipping it and setter-less properties
			// leaves only properties that can be written.
			if (propName.equals("class") || writeMethod == null){
				continue;
			}
			Class<?> propCls = propDesc.getPropertyType();
			// A generic property type such as List<Bean> is passed on whole, so its elements become beans.
			Type propType = writeMethod.getGenericParameterTypes()[0];
			if (jsonMap.containsKey(propName)){
				Object propValue = JsonDeserializer.defaultInstance.jsonObjTransform(jsonMap.get(propName),
						propType instanceof ParameterizedType ? propType : propCls);
				
				try {
					writeMethod.invoke(retObj, propValue);
				} catch (Exception e) {
					throw new RuntimeException("writer prop["+tgtClass +"."+propName+"] value error", e);
				} 
				
			}
		}

		return retObj;
	}
}
