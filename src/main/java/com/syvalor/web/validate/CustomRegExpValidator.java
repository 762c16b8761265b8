/*
 * Builds a PatternValidator from one key string shaped "/regex/~hint~", compiling the text between
 * the slashes and using the text between the tildes as the failure message.
 */
package com.syvalor.web.validate;

import java.util.regex.Pattern;

/**
 * 自定义的正则表达式验证器<br/>
 * 
 * 此自定义检验器的创建方法：<br/>
 * /正则表达式/~提示语句~
 * 
 */
public class CustomRegExpValidator extends PatternValidator {
	public CustomRegExpValidator(String regExpAndHint) {
		if(canInstanceByStr(regExpAndHint)) {
			int len = regExpAndHint.length();
			// The first "/~" ends the pattern: "/\d+/~num~" gives i=4, pattern "\d+" and hint
			// "num".
			int i = regExpAndHint.indexOf("/~");
			String regExp = regExpAndHint.substring(1, i);		//去除首尾的/
			this.validatePtn = Pattern.compile(regExp);
			
			this.hintMsg = regExpAndHint.substring(i+2, len-1);
			
			if(this.hintMsg.length()==0) {
				this.hintMsg = "格式不对";
			}
		}else {
			throw new RuntimeException("can't instance by [" + regExpAndHint + "]");
		}
	}

	/**
	 * 验证 /表达式/~提示语句~
	 * @param regExpAndHint
	 * @return
	 */
	public static boolean canInstanceByStr(String regExpAndHint) {
		if(regExpAndHint.startsWith("/") && regExpAndHint.endsWith("~")) {
			int i = regExpAndHint.indexOf("/~");
			// Needs at least one pattern character and at least one hint character before the
			// closing ~.
			if(i>1 && i+2<regExpAndHint.length()-1) {		///xxx/后面必须至少有提示信息。
			}else {
				return false;
			}
		}
		else {			
			return false;
		}
		
		return true;
	}
}
