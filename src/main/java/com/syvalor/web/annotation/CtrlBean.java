/*
 * Runtime-visible annotation that marks a class as a controller. scanSuper defaults to true.
 */
package com.syvalor.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
  * 控制器注解
  */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CtrlBean {
    boolean scanSuper() default true;
}
