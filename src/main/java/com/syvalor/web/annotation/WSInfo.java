/*
 * Runtime annotation that marks a class as a web service. Its namespace, WSDL resource and types
 * resource names all default to empty.
 */
package com.syvalor.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
  * Web Service服务注解
  */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WSInfo {
    String targetNamespace() default "";
    String wsdlResource() default "";
    String typesResource() default "";        
}
