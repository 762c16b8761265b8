/*
 * Rejects non-empty values that do not fully match a compiled regular expression, returning the
 * configured hintMsg; null and empty values pass.
 */
package com.syvalor.web.validate;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * 使用正则表达式的验证器<br/>
 * 如果正则表达式对上了，就会返回null;否则就是不通过，返回hintMsg(校验出错提示)<br/>
 * 示例：
 * <pre><code>
 * 	{
 * 		key:"_thisIsTheKeyOfThePatternValidator",
 * 		hintMsg:"这个错误信息就是如果验证不合法的话要告诉用户的错误信息",
 * 		regExp:"^(Y|N|y|n)$",
 * 		parentVali:"_thisIsTheParentKeyOfThePatternValidator"
 * 	} 
 * </code></pre>
 * 
 * 
 */
public class PatternValidator extends Validator {
	protected Pattern validatePtn;

	public Pattern getValidatePtn() {
		return validatePtn;
	}

	public void setValidatePtn(Pattern validatePtn) {
		this.validatePtn = validatePtn;
	}
	
	@Override
	protected void setPropsByMap(Map<String, ?> jsonDef) {
		super.setPropsByMap(jsonDef);

		String regExp = String.valueOf(jsonDef.get("regExp"));
		
		// A missing regExp becomes the text "null" through String.valueOf and is compiled as that
		// literal pattern.
		this.validatePtn = Pattern.compile(regExp);
	}

	
	@Override
	protected String checkSelf(String value) {
		// matches() requires the whole value to match, so "^" and "$" anchors in the pattern are
		// optional.
		if(value != null && value.length()>0 && !validatePtn.matcher(value).matches())
		{
			return this.hintMsg;
		}else
		{
			return null;
		}
	}		
	
}
