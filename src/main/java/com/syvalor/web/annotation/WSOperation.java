/*
 * Runtime annotation for a web service operation method. It names the input and output message
 * elements and the return element, each empty by default.
 */
package com.syvalor.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WSOperation {
    String msgInElement() default "";
    String msgOutElement() default "";
    String returnEleName() default "";        
}
