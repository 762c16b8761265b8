package com.syvalor.web.validate;

/**
 * 自定义类/方法检验器<br/>
 * 
 * 此自定义检验器的创建方法：<br/>
 *  ClassMethod:类名.方法名~提示语句~
 * 
 */
public class CustomClassMethodValidator extends ClassMethodValidator {
	private static final String KEY_PREFIX = "ClassMethod:";

	/**
	 * Parses "ClassMethod:pkg.Cls.m~hint~". The class method runs from the prefix to the first ~,
	 * and the hint runs from there to the final ~. Throws if the format check fails.
	 */
	public CustomClassMethodValidator(String clsMthdAndHint) {
		if(canInstanceByStr(clsMthdAndHint)) {
			int len = clsMthdAndHint.length();
			int i = clsMthdAndHint.indexOf("~", KEY_PREFIX.length());
			String clsMethod = clsMthdAndHint.substring(KEY_PREFIX.length(), i);
			
			instanceMethodObj(clsMethod);
			
			this.hintMsg = clsMthdAndHint.substring(i+1, len-1);
			
			// Fallback for an empty hint, which the format check rejects before reaching here.
			if(this.hintMsg.length()==0) {
				this.hintMsg = "格式不对";
			}
		} else {
			throw new RuntimeException("can't instance by [" + clsMthdAndHint + "]");
		}
	}

	/**
	 * 判断传入的验证规则是否采用自定义类/方法验证
	 * 验证 ClassMethod:类名.方法名~提示语句~
	 *  中间的~是存在，且不能只有~而没有提示语句
	 * @param clsMthdAndHint
	 * @return
	 */
	public static boolean canInstanceByStr(String clsMthdAndHint) {
		if(clsMthdAndHint.startsWith(KEY_PREFIX) && clsMthdAndHint.endsWith("~")) {
			int i = clsMthdAndHint.indexOf("~", KEY_PREFIX.length());
			// The first ~ needs at least one character before it and at least one hint character after it.
			if(i>KEY_PREFIX.length() && i<clsMthdAndHint.length()-2) {		//中间的~是存在，且不能只有~而没有提示语句
			}else {
				return false;
			}
		}else {
			return false;
		}
		
		return true;
	}	
}
