/*
 * Runtime field annotation describing how a field gets its instance. It uses BY_ASSIGN_TYPE by
 * default, and beanName, typeClass and factoryClass default to "" and Object.class when omitted.
 */
package com.syvalor.bean.annotation;

import com.syvalor.bean.InstanceBy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface AutoInstance {
	InstanceBy instanceBy() default InstanceBy.BY_ASSIGN_TYPE;
	String beanName()  default "";
	
	Class<?> typeClass() default Object.class;

	Class<?> factoryClass() default Object.class;
}
