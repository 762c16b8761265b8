package com.syvalor.nio.codec.convert;

/**
 * 套嵌的转换器，该转换器的对象在逻辑上可以避免使用，直接添加转换器中的CODEC块即可完成套嵌定义，做用仅仅是兼容
 * 
 *
 */
public interface NestedConverter extends Converter {

}
