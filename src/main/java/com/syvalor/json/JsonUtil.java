package com.syvalor.json;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.syvalor.json.deser.JsonDeserializer;
import com.syvalor.json.ser.CollectionSerializer;
import com.syvalor.json.ser.JsonSerializer;
import com.syvalor.json.ser.MapSerializer;
import com.syvalor.util.obj.ObjPropOutputFilter;
import com.syvalor.util.obj.ObjUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * json工具:json文本解析为Map/List(再由JsonDeserializer转化为bean),
 * java对象由JsonSerializer输出为json文本,以及格式化输出
 */
public final class JsonUtil {

	/**
	 * json文本的分词由jackson完成;宽松格式:属性名可以不带引号,字符串可用单引号
	 */
	private static final ObjectMapper PARSER = JsonMapper.builder()
			.enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_SINGLE_QUOTES).build();

	private static final MapSerializer MAP_SER = new MapSerializer();

	private static final CollectionSerializer COLLECTION_SER = new CollectionSerializer();

	private JsonUtil() {
	}

	/**
	 * 解析json文本;对象为Map(保持属性顺序),数组为List,其它为String,Number,Boolean或null
	 *
	 * @throws IllegalArgumentException 不是json格式
	 */
	public static Object parseJson(String json) {
		if (json == null) {
			return null;
		}
		try {
			return PARSER.readValue(json, Object.class);
		} catch (IOException e) {
			throw new IllegalArgumentException("parse json error:" + e.getMessage(), e);
		}
	}

	/**
	 * 解析json文本并转化为cls类型的对象(bean,Map,List,数组,简单值)
	 */
	@SuppressWarnings("unchecked")
	public static <T> T parseJsonToBean(String json, Class<T> cls) {
		return (T) JsonDeserializer.defaultInstance.jsonObjTransform(parseJson(json), cls);
	}

	/**
	 * 解析json文本并转化为泛型类型的对象,如:new TypeReference&lt;List&lt;Bean&gt;&gt;(){}
	 */
	@SuppressWarnings("unchecked")
	public static <T> T parseJsonToBean(String json, TypeReference<T> typeRef) {
		return (T) JsonDeserializer.defaultInstance.jsonObjTransform(parseJson(json), typeRef.getType());
	}

	/**
	 * 格式化json文本(缩进2个空格)
	 */
	public static String prettyJson(String json) {
		StringWriter writer = new StringWriter(json.length() * 2);
		try {
			toPrettyJson(writer, parseJson(json), null, 2, 0, ' ');
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return writer.toString();
	}

	/**
	 * 字符串转化为带引号并转义的json字符串;null为""
	 */
	public static String quoteAsJson(String str) {
		if (str == null) {
			return "\"\"";
		}
		StringBuilder sb = new StringBuilder(str.length() + 16);
		sb.append('"');
		JsonStringEncoder.getInstance().quoteAsString(str, sb);
		return sb.append('"').toString();
	}

	/**
	 * 对象输出为json文本
	 */
	public static void toJsonFromObject(Writer writer, Object obj) throws IOException {
		JsonSerializer.getDefaultInstance().doIt(writer, obj);
	}

	/**
	 * 是否可以输出为json
	 */
	public static boolean canToJson(Object obj) {
		return JsonSerializer.getDefaultInstance().canToJson(obj);
	}

	/**
	 * 格式化输出json:对象(Map,JsonableObject,javabean)每个属性一行,数组(Collection,JsonableArray,Object[])每个元素一行;
	 * 其它值同toJsonFromObject
	 *
	 * @param jsonFilter 属性过滤器,可为null
	 * @param indentFactor 每层缩进的字符数
	 * @param indent 当前的缩进字符数
	 * @param indentChar 缩进字符
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void toPrettyJson(Writer writer, Object obj, ObjPropOutputFilter<Object> jsonFilter,
			int indentFactor, int indent, char indentChar) throws IOException {
		if (obj instanceof JsonableObject) {
			MAP_SER.toString(writer, (JsonableObject<?>) obj, jsonFilter, indentFactor, indent, indentChar);
		} else if (obj instanceof Map) {
			MAP_SER.toString(writer, new JsonableObject.SimpleJsonableObject((Map) obj, true), jsonFilter,
					indentFactor, indent, indentChar);
		} else if (obj instanceof JsonableArray) {
			COLLECTION_SER.toString(writer, (JsonableArray<?>) obj, jsonFilter, indentFactor, indent, indentChar);
		} else if (obj instanceof Collection || obj instanceof Object[]) {
			Collection<?> list = obj instanceof Collection ? (Collection<?>) obj : Arrays.asList((Object[]) obj);
			COLLECTION_SER.toString(writer, new JsonableArray.SimpleJsonableArray(list, true), jsonFilter,
					indentFactor, indent, indentChar);
		} else if (obj != null && JsonSerializer.getDefaultInstance().getSerializer(obj.getClass()) == null
				&& ObjUtil.isJavaBeanType(obj.getClass())) {
			MAP_SER.toString(writer, new JsonableObject.SimpleJsonableObject(obj), jsonFilter, indentFactor,
					indent, indentChar);
		} else {
			toJsonFromObject(writer, obj);
		}
	}

	/**
	 * 输出请求的结果(json)
	 */
	public static void toResponseJson(Writer writer, Object obj) throws IOException {
		toJsonFromObject(writer, obj);
		writer.flush();
	}

	/**
	 * 输出失败的请求结果:{"success":false,"msg":"..."}
	 */
	public static void toFailedResponseJson(Writer writer, String msg) throws IOException {
		writer.append("{\"success\":false,\"msg\":").append(quoteAsJson(msg)).append('}');
		writer.flush();
	}
}
