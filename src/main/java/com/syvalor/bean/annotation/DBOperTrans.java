/*
 * Runtime method annotation read by TransactionAopBiz. dbId selects the connection config, where
 * empty means the default id, and ctlTransMode 0 takes the mode from that config.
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
public @interface DBOperTrans {
	
	boolean forceTargetClass() default false;
	
	String dbId() default "";
	
	int ctlTransMode() default 0;

}
