package com.syvalor.http.service;

/**
 * 发布到AbstractHttpServer上的servlet:请求的uri与getUrlPath()相同时由handle处理
 */
public interface HttpServletIntf
{
    /**
     * 服务器启动后调用
     */
    void init();

    /**
     * 服务器停止时调用
     */
    void destroy();

    void handle(AbstractHttpRequest request, AbstractHttpResponse response) throws Exception;

    /**
     * servlet的访问路径
     */
    String getUrlPath();
}
