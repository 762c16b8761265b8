/*
 * Marks a method parameter that is filled by converting the request into a bean. plainParamName is
 * optional and empty by default.
 */
package com.syvalor.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
  * 注解目标参数, 从请求中转换为目标Bean
  */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestToBean {
    String plainParamName() default "";
}
