/*
 * Serves a fixed context, name and init-parameter map as a servlet configuration; a null map makes
 * every parameter lookup return null and the name enumeration empty.
 */
package com.syvalor.web.jsp;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * 
 * a {@link ServletConfig} impl
 * 
 *
 */
public class SpecifiedServletConfig implements ServletConfig {
	
	private ServletContext context;
	
	/**
	 * May be null; both parameter methods check for that rather than assuming a map.
	 */
	private Map<String, String> paramMap;
	
	private String name;

	/**
	 * constructor with parameter
	 * @param context 
	 * @param paramMap
	 * @param name
	 */
	public SpecifiedServletConfig(ServletContext context,
			Map<String, String> paramMap, String name) {
		super();
		this.context = context;
		this.paramMap = paramMap;
		this.name = name;
	}

	@Override
	public String getInitParameter(String paramName) {
		if (paramMap != null) {
			return paramMap.get(paramName);
		}
		return null;
	}

	@Override
	/**
	 * get init parameter names
	 */
	public Enumeration<String> getInitParameterNames() {
		if (paramMap != null) {
			// The returned enumeration walks the map's live key set, one key per nextElement call.
			final Iterator<String> keyItr = paramMap.keySet().iterator();
			return new Enumeration<String>(){

				@Override
				public boolean hasMoreElements() {
					return keyItr.hasNext();
				}
				@Override
				public String nextElement() {
					return keyItr.next();
				}};
		}
		// With no map the enumeration is empty from the start, and calling nextElement on it
		// throws a RuntimeException.
		return new Enumeration<String>(){

			@Override
			public boolean hasMoreElements() {
				return false;
			}
			@Override
			public String nextElement() {
				throw new RuntimeException("there is no element!");
			}};
	}

	@Override
	public ServletContext getServletContext() {
		return context;
	}

	@Override
	public String getServletName() {
		return name;
	}

}
