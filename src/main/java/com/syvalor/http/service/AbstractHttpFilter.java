package com.syvalor.http.service;

/**
 * 发布到AbstractHttpServer上的filter:在servlet和服务之前处理每个请求,
 * 调用chain.doFilter继续处理,不调用则请求到此结束.
 */
public abstract class AbstractHttpFilter
{
    /**
     * 服务器启动后调用
     */
    public void init()
    {
    }

    /**
     * 服务器停止时调用
     */
    public void destroy()
    {
    }

    public abstract void doFilter(AbstractHttpRequest request, AbstractHttpResponse response, FilterChain chain) throws Exception;
}
