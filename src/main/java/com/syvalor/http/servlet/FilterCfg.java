package com.syvalor.http.servlet;

import javax.servlet.Filter;

/**
 * A servlet filter with the uri pattern it applies to. A pattern ending in '*' matches every uri
 * that starts with the part before it; any other pattern must equal the uri.
 */
public class FilterCfg
{
	private String	matchUrlPattern;
	private Filter	filter;

	public boolean matchUri(String uri)
	{
		if (matchUrlPattern == null)
			return true;
		if (matchUrlPattern.endsWith("*"))
			return uri.startsWith(matchUrlPattern.substring(0, matchUrlPattern.length() - 1));
		return uri.equals(matchUrlPattern);
	}

	public void setMatchUrlPattern(String matchUrlPattern)
	{
		this.matchUrlPattern = matchUrlPattern;
	}

	public Filter getFilter()
	{
		return filter;
	}

	public void setFilter(Filter filter)
	{
		this.filter = filter;
	}
}
