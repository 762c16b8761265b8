package com.syvalor.json.deser;

import java.lang.reflect.Type;

/**
 * Implementations turn one parsed JSON shape (object, array or plain value) into a Java value of
 * the requested type.
 */
public interface Deserializer {
	/**
	 * 将json对象转化为目标类型的java对象
	 * @param jsonObj
	 * @param tgtType
	 * @return
	 */
	public Object doIt(Object jsonObj,Type tgtType);
}
