package com.syvalor.util.obj;

/**
 * 对象的实例化接口;需要时才创建对象(如缓存中没有时)
 */
public interface ObjectInstance {
    /**
     * 创建对象
     *
     * @return 新的对象
     */
    public Object instance();
}
