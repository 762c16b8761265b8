package com.syvalor.util.obj;

/**
 * 对象数组转换成字符串时过滤器;
 *
 * @param <E> 待转换的对象数组泛型
 */
public interface ObjArrayOutputFilter<E> {
    /**
     * 是否转换指定对象元素的输出结果
     *
     * @param ele 待过滤的对象
     * @return true：需要转换输出字符串;false:不需要转换输出字符串
     */
    public boolean filter(E ele);
}
