/*
 * Wraps a servlet response so that bytes written to its stream or writer can be kept in memory
 * while still reaching the client. It also records every header, status, content type and length
 * set through it. Each header setter passes the call on to the wrapped response and then stores
 * the value in headMap: set calls replace the stored value and add calls append to it. Caching
 * must be switched on with setCache(true) before any stream or writer is taken. After that the
 * body can be read back as bytes or text, and getResponseHeadAsStr renders the recorded headers.
 */
package com.syvalor.web.processor;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.stream.ByteArrAccessOutStream;
import com.syvalor.web.OrigHttpResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class BodyCacheResponseWrapper extends HttpServletResponseWrapper implements OrigHttpResponse
{
	/**
	 * Each byte goes both to the in-memory buffer and to the wrapped response's stream, so caching
	 * does not hold output back from the client.
	 */
	private class CacheServletOutputStream extends ServletOutputStream
	{
		public void write(int b) throws IOException
		{
			baos.write(b);
			origOs.write(b);
		}
	}
	/**
	 * Recorded headers by name. Int and date values are kept as text tagged "Int[...]" and
	 * "Date_long[...]", and the status is stored under "RESPONSE_STATUS".
	 */
	private HashMap<String, String[]> headMap = new HashMap<String, String[]>();
	private ByteArrAccessOutStream baos;
	private ServletOutputStream origOs;
	private ServletOutputStream sos;
	private PrintWriter pw;
	private boolean cache = false;
	/**
	 * Becomes false once a stream or writer is handed out in non-cache mode; after that, setCache
	 * can no longer change the mode.
	 */
	private boolean canSetCache = true;
	private HttpServletResponse origResp;
	public BodyCacheResponseWrapper(HttpServletResponse response)
	{
		super(response);
		origResp = response;
	}
	private void addHeaderInner(final String name, final String value)
	{
		// Appends by copying into an array one element longer. For example, addHeader("X", "a")
		// followed by addHeader("X", "b") leaves ["a", "b"].
		if(headMap.containsKey(name) == true)
		{
			String[] oldValues = headMap.get(name);
			String[] newValues = new String[oldValues.length + 1];
			System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
			newValues[oldValues.length] = value;
			headMap.put(name, newValues);
		}else
		{
			headMap.put(name, new String[] { value });
		}
	}
	public void addDateHeader(String name, long date)
	{
		super.addDateHeader(name, date);
		addHeaderInner(name, "Date_long[" + date + "]");
	}
	public void addHeader(String name, String value)
	{
		super.addHeader(name, value);
		addHeaderInner(name, value);
	}
	public void addIntHeader(String name, int value)
	{
		super.addIntHeader(name, value);
		addHeaderInner(name, "Int[" + value + "]");
	}
	public void setHeader(String name, String value)
	{
		super.setHeader(name, value);
		headMap.remove(name);
		addHeaderInner(name, value);
	}
	public void setIntHeader(String name, int value)
	{
		super.setIntHeader(name, value);
		headMap.remove(name);
		addHeaderInner(name, "Int[" + value + "]");
	}
	public void setDateHeader(String name, long date)
	{
		super.setDateHeader(name, date);
		headMap.remove(name);
		addHeaderInner(name, "Date_long[" + date + "]");
	}
	public void setStatus(int sc)
	{
		super.setStatus(sc);
		headMap.remove("RESPONSE_STATUS");
		addHeaderInner("RESPONSE_STATUS", String.valueOf(sc));
	}
	public void setContentType(String contentType)
	{
		super.setContentType(contentType);
		final String key = "Content-Type";
		headMap.remove(key);
		addHeaderInner(key, contentType);
	}
	public void setContentLength(int len)
	{
		super.setContentLength(len);
		final String key = "Content-Length";
		headMap.remove(key);
		addHeaderInner(key, String.valueOf(len));
	}
	public ServletOutputStream getOutputStream() throws IOException
	{
		// In cache mode a single stream is shared across calls, and it cannot be mixed with
		// getWriter.
		if(cache == true)
		{
			if(pw != null)
			{
				throw new IllegalStateException();
			}
			if(sos == null)
			{
				sos = this.new CacheServletOutputStream();
			}
			return sos;
		}
		canSetCache = false;
		return super.getOutputStream();
	}
	protected String getDefaultCharset()
	{
		return "UTF-8";
	}
	public PrintWriter getWriter() throws IOException
	{
		if(cache == true)
		{
			if(sos != null)
			{
				throw new IllegalStateException();
			}
			if(pw == null)
			{
				// The writer encodes with the response's character encoding, or with UTF-8 when
				// that is null or empty.
				String charset = super.getCharacterEncoding();
				if(charset == null || "".equals(charset) == true)
				{
					charset = getDefaultCharset();
				}
				pw = new PrintWriter(new OutputStreamWriter(this.new CacheServletOutputStream(), charset));
			}
			return pw;
		}
		canSetCache = false;
		return super.getWriter();
	}
	/**
	 * The writer buffers characters, so it must be flushed before the buffer is read or its last
	 * text would be missing.
	 */
	public void flushCache()
	{
		if(pw != null)
		{
			pw.flush();
		}
	}

	public boolean isCache()
	{
		return cache;
	}

	public void setCache(boolean cache)
	{
		if(this.cache != cache)
		{
			if(canSetCache == false)
			{
				throw new IllegalStateException();
			}
			// Turning caching on first takes the wrapped response's output stream, so that later
			// cached writes have a target. Turning it off once a buffer exists throws.
			if(cache == true)
			{
				if(baos == null)
				{
					try
					{
						origOs = super.getOutputStream();
					}catch(IOException e)
					{
						throw new RuntimeException(e);
					}
					baos = new ByteArrAccessOutStream(1024);
				}
			}else
			{
				if(baos != null)
				{
					throw new IllegalStateException();
				}
			}
			this.cache = cache;
		}
	}
	public String getResponseHeadAsStr()
	{
		// The recorded header map is formatted through CommonUtil.getMapDesc, and an IOException
		// is rethrown unchecked.
		StringWriter sw = new StringWriter(512);
		try
		{
			CommonUtil.getMapDesc(sw, headMap, "\r\n", 0);
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return sw.toString();
	}
	public byte[] getResponseBodyByteArr()
	{
		if(cache == false)
		{
			throw new IllegalStateException();
		}
		flushCache();
		return baos.toByteArray();
	}
	public String getResponseBodyAsStr(final String charset) throws IOException
	{
		if(cache == false)
		{
			throw new IllegalStateException();
		}
		flushCache();
		byte[] bArr = baos.getByteArray();
		int len = baos.size();
		// The charset is chosen in this order: the argument, then the response's character
		// encoding, then UTF-8. Only the first size() bytes of the backing array are decoded.
		String cs = charset;
		if(cs == null || "".equals(cs) == true)
		{
			cs = super.getCharacterEncoding();
			if(cs == null || "".equals(cs) == true)
			{
				cs = getDefaultCharset();
			}
		}
		if(cs != null && "".equals(cs) == false)
		{
			return new String(bArr, 0, len, cs);
		}
		return new String(bArr, 0, len);
	}
	public HttpServletResponse getOrigHttpResponse()
	{
		return origResp;
	}
}
