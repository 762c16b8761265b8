package com.syvalor.http.servlet;

import com.syvalor.http.service.NIOEndPoint;
import com.syvalor.http.service.NIOHttpRequest;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Adapts the NIO request to the servlet HttpServletRequest interface.
 */
public class NIOHttpServletRequest extends NIOHttpRequest implements HttpServletRequest
{
	/**
	 * Servlet-API wrapper over the request body stream.
	 */
	public class ServletInStream extends ServletInputStream
	{
		private InputStream rawIn;

		ServletInStream(InputStream rawIn)
		{
			this.rawIn = rawIn;
		}

		public int read() throws IOException
		{
			return rawIn.read();
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			return rawIn.read(b, off, len);
		}
	}

	private ServletInputStream servletIn;

	public NIOHttpServletRequest(NIOEndPoint endPoint)
	{
		super(endPoint);
	}

	public ServletInputStream getInputStream() throws IOException
	{
		if (servletIn == null)
			servletIn = new ServletInStream(getBodyInputStream());
		return servletIn;
	}

	public HttpSession getSession()
	{
		return (HttpSession) getSessionInner();
	}

	public HttpSession getSession(boolean create)
	{
		return (HttpSession) getSessionInner(create);
	}

	public Cookie[] getCookies()
	{
		String cookie = getHeader("Cookie");
		if (cookie == null)
			return null;
		String[] pairs = cookie.split(";");
		Cookie[] cookies = new Cookie[pairs.length];
		for (int i = 0; i < pairs.length; i++)
		{
			String pair = pairs[i].trim();
			int index = pair.indexOf('=');
			cookies[i] = index == -1 ? new Cookie(pair, "") : new Cookie(pair.substring(0, index), pair.substring(index + 1));
		}
		return cookies;
	}

	public int getRemotePort()
	{
		return getRemoteSocket().getPort();
	}

	public String getLocalName()
	{
		return getRemoteSocket().getLocalAddress().getHostName();
	}

	public String getLocalAddr()
	{
		return getRemoteSocket().getLocalAddress().getHostAddress();
	}

	public javax.servlet.RequestDispatcher getRequestDispatcher(String path)
	{
		throw new UnsupportedOperationException();
	}

	public int getLocalPort()
	{
		return getRemoteSocket().getLocalPort();
	}
}
