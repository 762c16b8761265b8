/*
 * Adapts objects that know how to write themselves as JSON to the Serializer contract. Each
 * serializer casts its argument and delegates to the object's own toJsonObject or toJsonArray.
 */
package com.syvalor.json.ser;

import com.syvalor.json.JsonableArray;
import com.syvalor.json.JsonableObject;

import java.io.IOException;
import java.io.Writer;

/**
 * 基于JsonableObject 及JsonableArray 的序列化支持
 * 
 *
 */
public abstract class JsonableClassSer{
	
	/**
	 * 基于JsonableObject 的序列器
	 *
	 */
	public static class ObjectSerializer implements Serializer{

		public void doIt(Writer writer, Object obj) throws IOException{
			// The cast throws ClassCastException if the registered type does not implement
			// JsonableObject.
			JsonableObject<?> jso = (JsonableObject<?>) obj;
			//将obj转换成json操作
			jso.toJsonObject(writer);
		}
	}

	/**
	 * 基于JsonableArray 的序列器
	 *
	 */
	public static class ArraySerializer implements Serializer{

		public void doIt(Writer writer, Object obj) throws IOException{
			// Same cast-then-delegate pattern as above, for the array form.
			JsonableArray<?> jso = (JsonableArray<?> )obj;
			//将obj转换成json操作
			jso.toJsonArray(writer);
		}
	}
}
