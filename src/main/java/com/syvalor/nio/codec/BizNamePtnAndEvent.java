/*
 * Pairs a bizName matcher with a handler of any type. It parses match specs written as type:param
 * into one of three matchers: full-string regular expression, prefix, or exact equality. The
 * dispatcher stores exact matchers in its map and wraps the others in this class for ordered
 * checks.
 */
package com.syvalor.nio.codec;

import java.util.regex.Pattern;

public class BizNamePtnAndEvent<T>
{
	private BizNameMatch bizNameMatch;
	private T event;
	
	public static interface BizNameMatch
	{
		public boolean match(String bizName);
	}
	
	public static class BizNameRegexpMatch implements BizNameMatch
	{
		private String bizNameRegexp;
		private Pattern bizNamePtn;

		@Override
		public boolean match(String bizName)
		{
			// matches() requires the whole name to fit, so regexp:\d+ accepts 123 but not a123.
			return bizNamePtn.matcher(bizName).matches();
		}

		/**
		 * Compiling here makes an invalid expression fail while the configuration is loaded, not
		 * when a message arrives.
		 */
		public void setBizNameRegexp(String bizNameRegexp)
		{
			this.bizNameRegexp = bizNameRegexp;
			this.bizNamePtn = Pattern.compile(this.bizNameRegexp);
		}
	}
	
	public static class BizNameStartsWithMatch implements BizNameMatch
	{
		private String prefix;

		public void setPrefix(String prefix)
		{
			this.prefix = prefix;
		}

		@Override
		public boolean match(String bizName)
		{
			// Case-sensitive prefix test: startsWith:known accepts knownUser but not KnownUser.
			return bizName.startsWith(prefix);
		}
	}
	
	public static class BizNameEqualMatch implements BizNameMatch
	{
		private String bizName;

		public void setBizName(String bizName)
		{
			this.bizName = bizName;
		}
		
		public String getBizName()
		{
			return bizName;
		}

		@Override
		public boolean match(String bizName)
		{
			return bizName.equals(this.bizName);
		}
	}
	
	public BizNamePtnAndEvent(BizNameMatch bizNameMatch, T event)
	{
		this.bizNameMatch = bizNameMatch;
		this.event = event;
	}

	/**
	 * BizNameMatch定义规范--
	 * regexp:\d+	正则表达式匹配形式
	 * startsWith:known	前缀形式
	 * equal:demo	名称相等匹配
	 */
	public static BizNameMatch newBizNameMatch(String bizNameMatchStr)
	{
		// Splits at the first colon only, so regexp:a:b gives type regexp and pattern a:b.
		int idx = bizNameMatchStr.indexOf(':');
		if(idx!=-1)
		{
			String type = bizNameMatchStr.substring(0, idx);
			String param = bizNameMatchStr.substring(idx+1);
			if(type.equals("regexp"))
			{
				BizNameRegexpMatch match = new BizNameRegexpMatch();
				match.setBizNameRegexp(param);
				return match;
			}
			else if(type.equals("startsWith"))
			{
				BizNameStartsWithMatch match = new BizNameStartsWithMatch();
				match.setPrefix(param);
				return match;
			}
			else if(type.equals("equal"))
			{
				BizNameEqualMatch match = new BizNameEqualMatch();
				match.setBizName(param);
				return match;
			}
			else
			{
				// An unknown type such as like:x is rejected here.
				throw new RuntimeException(new StringBuilder("unsupported BizNameMatch[").append(bizNameMatchStr).append("]").toString());
			}
		}
		else
		{
			// A spec without any colon, such as demo, is rejected here.
			throw new RuntimeException(new StringBuilder("BizNameMatch[").append(bizNameMatchStr).append("] format is error!").toString());
		}
	}
	
	public boolean match(String bizName)
	{
		return bizNameMatch.match(bizName);
	}

	public T getEvent()
	{
		return event;
	}

}
