/*
 * Validates by calling a configured method through reflection. The "classMethod" string is split
 * at its last dot into a class name and a method name. The class is loaded through the context
 * class loader and instantiated once with its no-argument constructor. Each check calls the method
 * on that shared instance and returns its String unchanged, so null means the value passed.
 */
package com.syvalor.web.validate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 使用类/方法验证器<br/>
 * 类必须要有能使用无参构造来构造实例<br/>
 * 方法必须是接收一个String参数，返回String的形式<br/>
 * 当返回null，就是校验通过，否则就是校验不通过，并会把返回String值作为错误信息<br/>
 * 
 * 配置示例：
 * <pre><code>
 * 	{
 * 		key:"_thisIsTheKeyOfTheValidator",
 * 		hintMsg:"这个错误信息就是如果验证不合法的话要告诉用户的错误信息",
 * 		classMethod:"com.my.package.test.ClassMethodValidator.myValidator",
 * 		parentVali:"_theParentKeyOfTheValidator"
 * 	} 
 *  </code></pre>
 * 
 * 
 */
public class ClassMethodValidator extends Validator {
	private Method method;
	
	private Object singleObj;
	
	protected void instanceMethodObj(String classMethod)
	{		
		// Example: "a.b.C.check" gives class "a.b.C" and method "check"; a string without a dot
		// makes substring fail here, before the try.
		int index = classMethod.lastIndexOf('.');
		String clazz = classMethod.substring(0, index);
		String methodStr = classMethod.substring(index + 1);
		
		try {
			Class<?> cls = Thread.currentThread().getContextClassLoader().loadClass(clazz);
	
			method = cls.getMethod(methodStr, String.class);
	
			singleObj = cls.newInstance();
		}catch (Exception e)
		{
			throw new ValidateException("设置验证器的属性出错："+e.getMessage(), e);
		}		
	}

	@Override
	protected void setPropsByMap(Map<String, ?> jsonDef) {
		super.setPropsByMap(jsonDef);

		String classMethod = String.valueOf(jsonDef.get("classMethod"));
		
		instanceMethodObj(classMethod);
	}

	
	@Override
	protected String checkSelf(String value) {
		try {
			return (String) method.invoke(singleObj, value);
		} catch (IllegalArgumentException e) {
			throw new ValidateException("传递的参数非法:" + e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new ValidateException("没有权限访问:" + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			// Unwraps the target method's own exception so that its message and cause reach the
			// caller.
			Throwable t = e.getTargetException();

			throw new ValidateException("调用方法出错:" + t.getMessage(), t);
		}
	}

}
