/*
 * Runtime type annotation giving a bean name and a strategy class, which default to "" and
 * Object.class when omitted.
 */
package com.syvalor.bean.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface BeanInfo {
	String name() default "";
	
	Class<?> strategyClass() default Object.class;
}
