/*
 * Turns a JavaBean into a JSON object by introspecting its properties with java.beans and calling
 * each getter. Each value is handed back to the default JsonSerializer, so nested values are
 * dispatched by their own type, and a nested bean comes back through this class. getMap reads the
 * same properties into a map instead of writing them. An introspection failure or a getter failure
 * is rethrown as an unchecked RuntimeException that names the class or the property.
 */
package com.syvalor.json.ser;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 默认的bean操作的json序列化操作
 *
 */
public class BeanSerializer implements Serializer {

	/**
	 * 从bean中获取所有的prop信息
	 * 
	 * @param clazz
	 * @return
	 */
	private PropertyDescriptor[] getBeanProps(Class<?> clazz) {
		PropertyDescriptor[] propArr = null;
		try {
			propArr = Introspector.getBeanInfo(clazz)
					.getPropertyDescriptors();
		} catch (IntrospectionException e) {
			// The IntrospectionException is folded into the message text only and is not attached
			// as the cause.
			throw new RuntimeException(new StringBuilder(
					"get prop from class[").append(clazz).append("]error:")
					.append(e).toString());
		}
		return propArr;
	}

	/*
	 * 进行bean序列化的操作
	 */
	public void doIt(Writer writer, Object obj) throws IOException {
		//构建json
		writer.append('{');
		Class<?> klass = obj.getClass();
		PropertyDescriptor[] propArr = this.getBeanProps(klass);
		if (propArr != null) {
			PropertyDescriptor propDesc;
			// putCnt counts only the properties actually written, so a comma goes before each one
			// after the first. For descriptors a, class, b the output is {"a":…,"b":…} with no
			// stray comma where class was skipped.
			int putCnt = 0;
			for (int i = 0; i < propArr.length; i++) {
				propDesc = propArr[i];
				String propName = propDesc.getName();
				Method readMethod = propDesc.getReadMethod();
				// getClass()会导致出现无穷尽的递归
				if (!propName.equals("class") && readMethod != null) {
					Object keyValue = null;
					try {
						// A null argument array is accepted by Method.invoke for a getter that
						// takes no parameters.
						keyValue = readMethod.invoke(obj, null);
					} catch (Exception e) {
						throw new RuntimeException(new StringBuilder(
								"read prop[").append(propName).append(
								"] value error").toString(), e);
					}
					if (putCnt++>0)
						writer.append( ',');

					writer.append('"').append(propName).append("\":");
					// Goes through getDefaultInstance() rather than a fixed serializer, so
					// replacing the default instance changes how every nested value is written.
					JsonSerializer.getDefaultInstance().doIt(writer, keyValue);
				}
			}
		}
		writer.append('}');
	}

	public Map<String, Object> getMap(Object obj) {
		Class<?> klass = obj.getClass();
		PropertyDescriptor[] propArr = this.getBeanProps(klass);
		// A HashMap is used, so the returned map does not keep the descriptor order that doIt
		// writes in.
		Map<String, Object> retMap =  new HashMap<String,Object>(propArr.length);
		if (propArr != null) {
			PropertyDescriptor propDesc;
			for (int i = 0; i < propArr.length; i++) {
				propDesc = propArr[i];
				String propName = propDesc.getName();
				Method readMethod = propDesc.getReadMethod();
				// getClass()会导致出现无穷尽的递归
				if (!propName.equals("class") && readMethod != null) {
					Object keyValue = null;
					try {
						keyValue = readMethod.invoke(obj, null);
					} catch (Exception e) {
						throw new RuntimeException(new StringBuilder(
								"read prop[").append(propName).append(
								"] value error").toString(), e);
					}
					
					// Null getter results are stored as entries with a null value; they are not
					// dropped.
					retMap.put(propName, keyValue);
				}
			}
			return retMap;
		}
		return retMap;
	}
}
