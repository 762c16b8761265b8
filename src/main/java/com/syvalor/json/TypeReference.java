package com.syvalor.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 用于获取泛型的类型信息,如:new TypeReference&lt;List&lt;Bean&gt;&gt;(){}
 *
 * @param <T> 目标类型
 */
public abstract class TypeReference<T> {
	private final Type type;

	protected TypeReference() {
		Type superType = getClass().getGenericSuperclass();
		if (!(superType instanceof ParameterizedType)) {
			throw new IllegalArgumentException("TypeReference must be created with type information");
		}
		this.type = ((ParameterizedType) superType).getActualTypeArguments()[0];
	}

	public Type getType() {
		return type;
	}
}
