/*
 * Maps request paths to a method or its class at runtime. value and name are required. HTTP
 * methods default to an empty array, dispatchMethodBiz to Object.class, and remote access,
 * encoding, upload limit and request interval have their own defaults.
 */
package com.syvalor.web.annotation;

import com.syvalor.web.HttpReqMethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
  * URI映射标签, 到应用层要处理的地址, 用于标签注解方法或方法所在类
  */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.METHOD, ElementType.TYPE} )
public @interface UriMapping {
    String[] value();   // 路径映射串
    String[] name();
    Class<?> dispatchMethodBiz() default Object.class;
    HttpReqMethod[] method() default {};     // HttpReqMethod.GET, HttpReqMethod.POST等
    boolean remoteCanRequest() default true; // 是否允许远程请求[默认YES]
    boolean encoded() default true;
    // 上载文件最大文件大小
    int multipartMaxSize() default  5*1024*1024; // 默认上载最大限制为5MB
    // 请求间隔
    int requestInterval() default 0;
}
