/*
 * Wraps a request so that parameter values can pass through a decoding hook and an optional
 * replacement of "<" and ">" with their fullwidth forms. Decoded values are cached per name in
 * decodeParamMap, which the constructor creates through decodeReqeust. While that map is non-null,
 * getParameter, getParameterValues and getParameterMap all read through the cache; otherwise they
 * read the wrapped request directly. queryStringEncode and xssStrReplace toggle the extra steps
 * and affect only names that are not yet cached.
 */
package com.syvalor.web.processor;

import com.syvalor.util.CommonUtil;
import com.syvalor.web.OrigHttpRequest;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class EncodeRequestWrapper extends HttpServletRequestWrapper implements OrigHttpRequest
{
	protected HttpServletRequest origHttpRequest;
	/**
	 * When this is null the decoding path is off. A subclass can leave it null by overriding
	 * decodeReqeust.
	 */
	protected Map<String, String[]> decodeParamMap = null;
	protected String[] xssSearchStrArr = new String[] { "<", ">" };
	protected String[] xssReplaceStrArr = new String[] { "\uff1c", "\uff1e" };
	protected boolean queryStringEncode = false;
	protected boolean xssStrReplace = false;
	public EncodeRequestWrapper(HttpServletRequest request)
	{
		super(request);
		origHttpRequest = request;
		decodeReqeust();
	}
	// hook for subclasses; the value is returned unchanged here
	protected String decodeValue(String value)
	{
		return value;
	}
	protected void decodeReqeust()
	{
		decodeParamMap = new HashMap<String, String[]>();
	}
	protected String replaceXssStrArr(String value)
	{
		// Null and empty values are returned unchanged.
		if(value != null && value.length() > 0)
		{
			return CommonUtil.replaceEach(value, xssSearchStrArr, xssReplaceStrArr, false, 0);
		}
		return value;
	}
	@Override
	public String getParameter(String name)
	{
		if(decodeParamMap != null)
		{
			// Reading through getParameterValues means each name is decoded only once, whichever
			// getter is called first.
			String[] valueArr = getParameterValues(name);
			if(valueArr != null)
			{
				return valueArr[0];
			}
			return null;
		}
		String retValue = origHttpRequest.getParameter(name);
		if(xssStrReplace == true)
		{
			return replaceXssStrArr(retValue);
		}
		return retValue;
	}
	@Override
	public Enumeration<String> getParameterNames()
	{
		return super.getParameterNames();
	}
	@Override
	public String[] getParameterValues(String name)
	{
		String[] retValueArr = null;
		if(decodeParamMap != null)
		{
			// Values stay cached as first computed, so toggling queryStringEncode or xssStrReplace
			// later does not change names already stored.
			retValueArr = decodeParamMap.get(name);
			if(retValueArr == null)
			{
				retValueArr = origHttpRequest.getParameterValues(name);
				if(retValueArr == null)
				{
					return null;
				}
				boolean needDecode = true;
				if(queryStringEncode == false)
				{
					String qryStr = origHttpRequest.getQueryString();
					if(qryStr != null)
					{
						// a parameter given as "name=" in the query string is not decoded
						int index = qryStr.indexOf(name);
						// Every occurrence of the name is checked. For example, name "id" in
						// "xid=1&id=2" is matched at its own entry after '&'.
						int len = qryStr.length();
						while(index > -1 && index < len && needDecode == true)
						{
							if(index == 0 || qryStr.charAt(index - 1) == '&')
							{
								int end = index + name.length();
								// A name at the very end of the query string, as in "a=1&id", has
								// no '=' after it and so still needs decoding.
								if(end < len)
								{
									if(qryStr.charAt(end) == '=')
									{
										needDecode = false;
									}
								}
							}
							index = qryStr.indexOf(name, index + 1);
						}
					}
				}
				if(needDecode == true)
				{
					for(int i = 0; i < retValueArr.length; i++)
					{
						String strTmp = retValueArr[i];
						if(strTmp == null || strTmp.length() <= 0)
						{
							continue;
						}
						// Values are decoded in place in the array obtained from the wrapped
						// request, and that same array is then cached.
						retValueArr[i] = decodeValue(strTmp);
					}
				}
				if(xssStrReplace == true)
				{
					for(int i = 0; i < retValueArr.length; i++)
					{
						retValueArr[i] = replaceXssStrArr(retValueArr[i]);
					}
				}
				decodeParamMap.put(name, retValueArr);
			}
		}else
		{
			// Without a cache, each call reads the wrapped request again and applies the
			// replacement again.
			retValueArr = origHttpRequest.getParameterValues(name);
			if(xssStrReplace == true && retValueArr != null)
			{
				for(int i = 0; i < retValueArr.length; i++)
				{
					retValueArr[i] = replaceXssStrArr(retValueArr[i]);
				}
				return retValueArr;
			}
		}
		return retValueArr;
	}
	public static interface getParameterError
	{
		public void onError(HttpServletRequest request, String name, RuntimeException err);
	}
	public Map<String, String[]> getDecodeOrOrigParameterMap(getParameterError callback)
	{//除无效的参数采用原始数据外,其余解码
		if(decodeParamMap != null)
		{
			Enumeration<String> nameEnum = getParameterNames();
			Map<String, String[]> retMap = new HashMap<String, String[]>();
			while(nameEnum.hasMoreElements() == true)
			{
				String name = nameEnum.nextElement();
				try
				{
					// A RuntimeException while decoding one name is passed to the callback, and
					// that name falls back to its raw values, so one bad parameter does not fail
					// the whole map.
					retMap.put(name, getParameterValues(name));
				}catch(RuntimeException e)
				{
					if(callback != null)
					{
						callback.onError(this, name, e);
					}
					retMap.put(name, origHttpRequest.getParameterValues(name));
				}
			}
			return retMap;
		}
		return getParameterMap();
	}
	@Override
	public Map<String, String[]> getParameterMap()
	{

		if(decodeParamMap != null)
		{
			Enumeration<String> nameEnum = getParameterNames();
			while(nameEnum.hasMoreElements() == true)
			{
				String name = nameEnum.nextElement();
				// Each call fills the cache for one name, so the returned read-only view of the
				// live cache holds every parameter.
				getParameterValues(name);
			}
			return Collections.unmodifiableMap(decodeParamMap);
		}
		Map<String, String[]> retMap = origHttpRequest.getParameterMap();
		if(xssStrReplace == true)
		{
			// The wrapped request's map is copied first, so the replaced values are never written
			// into it.
			retMap = new HashMap<String, String[]>(retMap);
			for(Map.Entry<String, String[]> retEntry : retMap.entrySet())
			{
				String name = retEntry.getKey();
				String[] values = retEntry.getValue();
				String[] retValues = new String[values.length];
				for(int i = 0; i < values.length; i++)
				{
					retValues[i] = replaceXssStrArr(values[i]);
				}
				retMap.put(name, retValues);
			}
			return Collections.unmodifiableMap(retMap);
		}
		return retMap;
	}
	public boolean isQueryStringEncode()
	{
		return queryStringEncode;
	}

	public void setQueryStringEncode(boolean queryStringEncode)
	{
		this.queryStringEncode = queryStringEncode;
	}
	public boolean isEncodeParameter()
	{
		if(decodeParamMap != null)
		{
			return true;
		}
		return false;
	}
	public HttpServletRequest getOrigHttpRequest()
	{
		return origHttpRequest;
	}
	public boolean isXssStrReplace()
	{
		return xssStrReplace;
	}
	public void setXssStrReplace(boolean xssStrReplace)
	{
		this.xssStrReplace = xssStrReplace;
	}
}
