/*
 * Base of the validator chain: each validator has its own check and an optional parent. checkIt
 * runs the parent chain from the top down before the validator's own check and stops at the first
 * message. newInstance picks a subclass from the keys of a parsed JSON definition and lets that
 * subclass read its properties. A parentVali key is resolved through the ValidatorMgr singleton,
 * so the parent must already be registered. clone and setRootParentVali let a shared chain be
 * copied and then extended without changing the original.
 */
package com.syvalor.web.validate;

import java.util.Map;

/**
 * 验证器<br/>
 * <br/>
 * <br/>
 * 如何定义验证器？<br/>
 * 
 * <pre><code>
 * 	{
 * 		key:"_thisIsTheKeyOfTheValidator",		//这是key
 * 		hintMsg:"这个错误信息就是如果验证不合法的话要告诉用户的错误信息",		//这是校验不通过的提示信息
 * 		parentVali:"_thisIsTheKeyOfTheParentValidator",   //这是父验证器的key，这个是可选的
 *      classMethod:”com.syvalor.test.TestValidate.test“   //如果是使用类方法的验证器，那么这个需要配置，会使用这个类和方法来进行验证，具体可以见ClassMethodValidator       
 *  }
 * </code></pre>
 * <br/>
 * 
 * parentVali是指向这个验证器的父验证器，就是在父验证器验证通过的时候才验证本验证器，父在自己校验通过或没有父的情况下才校验<br/>
 * 
 * 
 * <br/>
 * <br/>
 * 
 * 现在主要实现有：<br/>
 * <ul>
 * <li>pattern：正则表达式校验器PatternValidator，使用正则表达式进行校验，返回值符合正则表达式则认为是通过校验的，否则就是不通过校验，并返回校验不通过信息，这个信息可以在校验器里面配置，
 * 这个需要配置属性regExp，是正则表达式。具体见正则表达式说明</li>
 * 
 * <li>classMethod：类方法校验器ClassMethodValidator，这个会使用类和方法来进行校验，被引用的类必须实现一个无参的构造方法，被引用的方法需要接收一个String参数，
 * 被引用的方法返回String表示校验信息，如果返回null就是校验通过，如果是其它的，就是校验没有通过，会把这个返回值作为校验没通过的提示信息，具体规则可以查看ClassMethodValidator
 * 、JsonUtil、Json规范</li>
 * 
 * <li>datatype：数据类型校验器DataTypeValidator，这个是对类型和长度进行校验，类型有CHAR,VARCHAR,SHORT,SMALLINT,INT,INTEGER,LONG,BIGINT,FLOAT,DOUBLE,DATE,TIME,TIMESTAMP，
 * 对于字符类型，则对长度是否超过长度进行验证，对于非字符型，在类型验证的基础上对长度进行验证</li>
 * 
 * <li>required：必须有值校验器RequiredValidator，即校验如果没有值不通过，通过返回null</li>
 * 
 * <li>any：任何值均可校验器AnyValidator，这个一般用于前端校验器，在后端不作前端的校验</li>
 * </ul>
 * 
 * 
 * 
 */
public abstract class Validator implements Cloneable {	
	/**
	 * 错误提示消息，一般在验证不成功被提示给用户
	 */
	protected String hintMsg;	
	
	/**
	 * 父验证器，验证需要先先父亲后自己
	 */
	protected Validator parentVali;	
	
	/**
	 * 验证本级的验证是否通过，不包含父验证器的验证，<br/>
	 * 如果通过，则返回null，不通过则返回校验不通过的具体提示<br/>
	 * 本级的验证和父验证相比，父验证相对更容易一些。例如一个是长度不能超1000，一个是长度不能超500<br/>
	 * @param value
	 * @return
	 */
	protected abstract String checkSelf(String value);
	
	/**
	 * 根据Json定义来设置本验证器的参数
	 * @param jsonDef
	 */
	protected void setPropsByMap(Map<String, ?> jsonDef)
	{
		// A missing hintMsg becomes the string "null", because String.valueOf is given null.
		setHintMsg(String.valueOf(jsonDef.get("hintMsg")));
		if(jsonDef.containsKey("parentVali"))
		{
			String pKey = String.valueOf(jsonDef.get("parentVali"));
			// Only finds validators already loaded; an unknown key, or one defined later, yields
			// null and leaves this validator without a parent.
			Validator pVali = ValidatorMgr.getInstance().getValidator(pKey);
			setParentVali(pVali);
		}		
	}
	
	
	/**
	 *  验证是否通过，存在parentVali，也需要父通过。只有本身和父都通过了，才算是本验证器通过<br/>
	 * 	如果通过，则返回null，不通过则返回校验不通过的具体提示
	 * @param value
	 * @return
	 */
	public final String checkIt(String value)
	{
		if(this.parentVali==null)
		{
			return checkSelf(value);
		}else
		{
			// Recursion reaches the topmost parent first: for V with parent V1, if V1 fails its
			// message is returned and V.checkSelf never runs.
			String parentMsg = this.parentVali.checkIt(value);
			if(parentMsg==null)
			{
				return checkSelf(value);
			}else
			{
				return parentMsg;
			}
		}
	}
	
	/**
	 *  验证是否通过，存在parentVali，也需要父通过。只有本身和父都通过了，才算是本验证器通过<br/>
	 * 	如果不通过，则会抛出ValidateException，提示前缀为hintPrefix，
	 *  校验后的提示信息为hintPrefix+校验验证器的提示信息
	 * @param value
	 * @param hintPrefix
	 */
	public final void checkItAndThrow(String value, String hintPrefix)
	{
		String msg = this.checkIt(value);
		if(msg!=null)
		{
			// The prefix is added only when non-empty: prefix "年龄" and message "必须有数据" give
			// "年龄必须有数据".
			if(hintPrefix!=null && !"".equals(hintPrefix))
			{
				msg = hintPrefix+msg;
			}
			throw new ValidateException(msg);
		}
	}
	
	
	public String getHintMsg() {
		return hintMsg;
	}

	public void setHintMsg(String hintMsg) {
		this.hintMsg = hintMsg;
	}

	public Validator getParentVali() {
		return parentVali;
	}

	public void setParentVali(Validator parentVali) {
		this.parentVali = parentVali;
	}
	
	/**
	 * 对此验证器进行克隆，使用浅层克隆，但是parentVali不是浅层克隆，是独立的<br/>
	 * 这个主要是从全局验证器里拷贝到当前的产品，名称一样，但是父不能共享，父可能在其它地方有配，如果在两个产品里面都用到的话，在这个产品
	 * 修改了父，
	 * 那个产品里也改了，不符合预期，所以是从全局拷贝了一份，只是会在这里用到，可以随意修改
	 * 
	 */
	@Override
	public Validator clone() {
		try
		{
			Object obj = super.clone();
			Validator newVal = (Validator)obj;
			Validator pVal = newVal;
			// super.clone copies fields shallowly, so the hint, pattern or reflected method stay
			// shared. The loop replaces each parent link with a new copy, so every validator in
			// the returned chain is a new object.
			while(pVal.parentVali!=null)
			{
				pVal.parentVali = pVal.parentVali.clone();
				pVal = pVal.parentVali;
			}			
			return newVal;
		}catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 把给定的验证器设置为本验证器链中最顶层验证器的父<br/>
	 * 如果本验证器的链是:<br/>
	 * V--->V1--->V2<br/>
	 * 那么给定V3之后，成为：<br/>
	 * V--->V1--->V2--->V3
	 * @param vali
	 */
	public void setRootParentVali(Validator vali)
	{
		Validator curr = this;
		Validator parent = parentVali;
		// Walks to the validator whose parent is null and attaches vali there, modifying that
		// object in place.
		while(parent!=null)
		{
			curr = parent;
			
			parent = curr.parentVali;
		}
		
		curr.parentVali = vali;
	}
	
	/**
	 * 创建新的验证器<br/>
	 * 
	 * 查看此验证器是采用什么验证器，然后用相应的验证器
	 * @param jsonDef
	 * @return
	 */
	public static Validator newInstance(Map<String, ?> jsonDef)
	{
		Validator retVali = null;
		// Keys are tested in this order, so a definition with both regExp and required becomes a
		// PatternValidator; only these four keys are recognised.
		if(jsonDef.containsKey("regExp"))
		{
			retVali = new PatternValidator();
		}else if(jsonDef.containsKey("classMethod"))
		{
			retVali = new ClassMethodValidator();
		}else if(jsonDef.containsKey("any"))
		{
			retVali = new AnyValidator();
		}else if(jsonDef.containsKey("required"))
		{
			retVali = new RequiredValidator();
		}
		else
		{
			throw new IllegalArgumentException("unsupport validator define:" + jsonDef);
		}
		
		retVali.setPropsByMap(jsonDef);
		
		return retVali;
	}
}
