package com.syvalor.http.service;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * http响应:供服务设置响应头和输出响应体
 */
public interface HttpResponseIntf
{
    void putResponseHeader(String name, String value);

    void setContentType(String contentType);

    void setResponseStatus(int status);

    /**
     * 响应体输出流
     */
    OutputStream getBodyOutputStream();

    PrintWriter getWriter();
}
