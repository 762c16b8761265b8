package com.syvalor.nio.http;

/**
 * 过滤请求的结果，子类不同处理需要不同的配置参数
 */
public abstract class ReqFilterResult {
}
