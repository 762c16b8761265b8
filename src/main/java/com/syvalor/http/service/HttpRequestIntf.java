package com.syvalor.http.service;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * http请求:供服务读取请求参数、请求头和请求体
 */
public interface HttpRequestIntf
{
    String getParameter(String parameterName);

    String getHeader(String headerName);

    String getRequestURI();

    String getRemoteAddr();

    /**
     * 请求体输入流
     */
    InputStream getBodyInputStream();

    void setCharacterEncoding(String encoding) throws UnsupportedEncodingException;

    AbstractHttpSession getSessionInner();

    AbstractHttpSession getSessionInner(boolean create);

    AbstractHttpSession getSessionInner(boolean create, boolean setAccessTime);
}
