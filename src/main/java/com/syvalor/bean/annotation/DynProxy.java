/*
 * Runtime method annotation naming an AOP callback class through aopBiz, which has no default,
 * plus a forceTargetClass flag.
 */
package com.syvalor.bean.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DynProxy {
	 boolean forceTargetClass() default false;
	 
	 Class<?> aopBiz();
}
