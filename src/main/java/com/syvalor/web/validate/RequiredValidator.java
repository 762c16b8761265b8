package com.syvalor.web.validate;

/**
 * 必需有值的验证器<br/>
 * 
 * 当值不是null或者长度不是0就是算验证通过
 * 
 * 配置示例：
 * <pre><code>
 * 	{
 *      key:"_thisIsTheKeyOfTheValidator",  //必须要有key
 * 		hintMsg:"这个错误信息就是如果验证不合法的话要告诉用户的错误信息",
 * 	    required:true,
 *      parentVali:"__thisIsTheKeyOfTheParentValidator"
 *  }  
 * </code></pre>
 * 
 * 
 */
public class RequiredValidator extends Validator {

	@Override
	protected String checkSelf(String value) {
		// Only null and "" fail, so whitespace such as " " passes. The configured hintMsg is not
		// used here.
		if(value==null || value.length()<=0)
		{
			return "必须有数据";
		}else {
			return null;
		}
	}

}
