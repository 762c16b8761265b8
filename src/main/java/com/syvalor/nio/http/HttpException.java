package com.syvalor.nio.http;

/**
 * 解析http请求/响应头出错时抛出(非受检异常)
 */
public class HttpException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public HttpException(String msg)
	{
		super(msg);
	}
}
