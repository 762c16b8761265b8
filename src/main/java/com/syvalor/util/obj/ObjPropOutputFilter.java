package com.syvalor.util.obj;

/**
 * 对象属性转换成字符串(如json)时的过滤器;
 *
 * @param <E> 属性值的泛型
 */
public interface ObjPropOutputFilter<E> {
    /**
     * 是否输出指定的属性
     *
     * @param parentObj 属性所在的对象
     * @param propName  属性名称
     * @param propValue 属性值
     * @return true：需要输出;false:不需要输出
     */
    public boolean filter(Object parentObj, String propName, E propValue);

    /**
     * 获取输出时使用的属性名称(业务名称)
     *
     * @param parentObj 属性所在的对象
     * @param propName  属性名称
     * @param propValue 属性值
     * @return 输出的属性名称
     */
    public String getBizPropName(Object parentObj, String propName, E propValue);
}
