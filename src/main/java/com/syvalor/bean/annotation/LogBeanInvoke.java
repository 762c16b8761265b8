/*
 * Runtime method annotation for call logging, handled by LogBeanInvokeAopBiz by default. message
 * prefixes the log text, and a non-empty isLogExp decides per call, from args, whether to log.
 */
package com.syvalor.bean.annotation;

import com.syvalor.bean.LogBeanInvokeAopBiz;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface LogBeanInvoke {
	 boolean forceTargetClass() default false;
	 
	 Class<?> aopBiz() default LogBeanInvokeAopBiz.class;
	 
	 String message() default "";
	 
	 String isLogExp() default "";
}
