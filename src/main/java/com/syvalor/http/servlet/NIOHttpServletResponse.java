/*
 * Adapts the NIO HTTP response to the servlet HttpServletResponse interface. It exposes the
 * inherited body stream as a cached ServletOutputStream, reads the content type from the inherited
 * header map and stores the character encoding in the inherited encoding field.
 */
package com.syvalor.http.servlet;

import com.syvalor.http.service.NIOEndPoint;
import com.syvalor.http.service.NIOHttpResponse;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class NIOHttpServletResponse extends NIOHttpResponse implements
		HttpServletResponse
{

	/**
	 * Passes every write and flush straight to the wrapped raw stream, with no buffering of its
	 * own.
	 */
	public class ServletOutStream extends ServletOutputStream
	{
		private OutputStream	rawOut;

		ServletOutStream(OutputStream rawOut)
		{
			this.rawOut = rawOut;
		}

		public void write(int b) throws IOException
		{
			rawOut.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			rawOut.write(b, off, len);
		}

		public void flush() throws IOException
		{
			rawOut.flush();
		}
	}

	public NIOHttpServletResponse(NIOEndPoint endPoint)
	{
		super(endPoint);
	}

	private ServletOutputStream	servletOut;

	/**
	 * Refuses once a body writer exists, so a response never gets both a writer and a byte stream;
	 * later calls return the same wrapper instance.
	 */
	public ServletOutputStream getOutputStream() throws IOException
	{
		if (bodyWriter != null)
		{
			throw new IllegalStateException(
					"already invoke method:getWriter()!");
		}
		if (this.servletOut == null)
		{
			this.servletOut = new ServletOutStream(this.getBodyOutputStream());
		}
		return this.servletOut;
	}

	public void addCookie(Cookie cookie)
	{
		throw new UnsupportedOperationException();
	}

	public String getContentType()
	{
		return this.responseHeaders.get("Content-Type");
	}

	public void setCharacterEncoding(String encoding)
	{
		this.charEncode = encoding;
	}
}
