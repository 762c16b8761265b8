/*
 * Runtime annotation that gives a controller method custom request logging. It carries a message,
 * an expression that must be true for logging, a flag for logging request headers, and a logging
 * class that defaults to LogCtrlReqBiz.
 */
package com.syvalor.web.annotation;

import com.syvalor.web.processor.LogCtrlReqBiz;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
  * Controller类下方法的注解, 通过注解可以使方法请求实现自定义的日志
  */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.METHOD} )
public @interface LogCtrlRequest {
    String message() default "";
    String isLogExp() default "";               // 日志执行表达式, 为true时才记录
    boolean logRequestHead() default false;     // 是否日志记录request请求head
    Class<?> logBiz() default LogCtrlReqBiz.class;
}
