/*
 * Binds a method parameter to a segment of the request path, as returned by getPathInfo(). value
 * names the key and defaults to empty.
 */
package com.syvalor.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
  * 此标签用于定义请求URI串的参数, 此时请求参数在HttpServletRequest.getPathInfo()中
  * 例如: "http://ip:port/contextURL/method/val1/val2/..."，value={"key1","key2", ...}
  */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PathVariable {
    String value() default "";
}
