package com.syvalor.json.deser;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * 将解析后的json对象(Map,List,简单值)转化为目标类型的java对象;
 * 按json对象的形态分派给MapDeserializer,ListDeserializer,PlainValueDeSer
 */
public class JsonDeserializer implements Deserializer {

	public static final JsonDeserializer defaultInstance = new JsonDeserializer();

	private Deserializer mapDeser = new MapDeserializer();

	private Deserializer listDeser = new ListDeserializer();

	/**
	 * 将json对象(Map,List或简单值)转化为tgtType类型的对象;目标为Object时原样返回
	 */
	public Object jsonObjTransform(Object jsonObj, Type tgtType) {
		if (jsonObj == null) {
			return null;
		}
		if (tgtType == null || tgtType == Object.class) {
			return jsonObj;
		}
		if (jsonObj instanceof Map) {
			return mapDeser.doIt(jsonObj, tgtType);
		} else if (jsonObj instanceof List) {
			return listDeser.doIt(jsonObj, tgtType);
		} else {
			return PlainValueDeSer.getDefaultInstance().doIt(jsonObj, tgtType);
		}
	}

	public Object doIt(Object jsonObj, Type tgtType) {
		return jsonObjTransform(jsonObj, tgtType);
	}
}
