/*
 * Marks a method whose request is validated. It names the validator class and flags whether
 * unvalidated parameters are collected and whether multipart uploads are parsed. 5*1024*1024 is
 * 5242880 bytes.
 */
package com.syvalor.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
  * 设置请求URI串是否要开启校验
  */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.METHOD} )
public @interface ReqValidationInfo {
    String applyValidator();            // Validator类名
    boolean getNoValiParam() default false;   // 获取无需校验参数
    // 获取上载文件信息
    boolean isApplyMultipart() default true;
    int multipartMaxSize() default  5*1024*1024;    // 默认上载最大限制为5MB
}
