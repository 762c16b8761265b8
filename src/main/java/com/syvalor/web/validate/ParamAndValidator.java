/*
 * Binds a request parameter name, an optional display label and a validator chain, and builds the
 * name text used in validation messages. mergeValidator combines this parameter's validator with a
 * copy of another's, so both chains run and this one runs first.
 */
package com.syvalor.web.validate;

/**
 * 指定具体的action参数名称，与之关联的验证器<br/>
 * 一个具体的action参数可能有好几个验证器，这样把他们组合起来形成验证链
 * 
 * 一种格式是以paramName(paramLabel)这种形式存在
 * 
 */
public class ParamAndValidator {
	/** 参数名 */
	private String paramName;
	
	/** 参数的标签名称，在错误信息中标识出是什么参数出错。 */
	private String paramLabel;
		
	/** 参数的提示信息是否显示实际名称*/
	private boolean hintMsgShowName;
	
	/** 与指定参数关联的验证器 */
	private Validator validator;			
	
	public ParamAndValidator()
	{
		
	}
	
	public ParamAndValidator(String paramNameAndLabel, Validator validator)
	{
		this.paramName = paramNameAndLabel;
		// Splits off a trailing "(label)": "age(年龄)" gives name "age" and label "年龄". A name
		// ending in ")" with no "(" is kept whole, and an empty string fails at charAt.
		int len = paramNameAndLabel.length();
		char ch = paramNameAndLabel.charAt(len-1);
		if(ch==')')
		{
			int idx = paramNameAndLabel.lastIndexOf('(');
			if(idx != -1)
			{
				this.paramLabel = paramName.substring(idx+1,len-1);
				
				this.paramName = paramName.substring(0,idx);
			}
		}
		this.validator = validator;				
		
	}
	public ParamAndValidator(String paramName, String paramLabel, Validator validator) {
		super();
		this.paramName = paramName;
		this.paramLabel = paramLabel;
		this.validator = validator;
	}
	
	public String getParamName() {
		return paramName;
	}
	
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	
	public String getParamLabel() {
		if(this.paramLabel!=null && this.paramLabel.length()>0)
		{
			return this.paramLabel;
		}else
		{
			return this.paramName;
		}
	}
	
	/**
	 * 获得验证的提示信息。
	 * @param actualName
	 * @return
	 */
	public String getValidateHintMsg(String actualName)
	{
		if(this.paramLabel!=null && this.paramLabel.length()>0)
		{
			// With label "年龄", actual name "age" and hintMsgShowName true, the result is
			// "年龄[age]"; with no label, the actual name is returned alone.
			if(!this.hintMsgShowName)
				return this.paramLabel;
			else
				return this.paramLabel + "["+actualName+"]";
		}else
		{
			return actualName;
		}			
	}
		
	public void setParamLabel(String paramLabel) {
		this.paramLabel = paramLabel;
	}
	
	public Validator getValidator() {
		return validator;
	}
	
	public void mergeValidator(ParamAndValidator paramVali)
	{
		if(this.paramLabel==null || this.paramLabel.length()==0)
		{
			// getParamLabel falls back to the other's name, so an other without a label still
			// hands over its paramName as this label.
			String otherLabel = paramVali.getParamLabel();
			if(otherLabel!=null && otherLabel.length()>0)
			this.paramLabel = otherLabel;
		}
		
		/* 因为父的可能会多处使用，所以不应该更改父的验证信息，而应该clone出来新的 */
		if(paramVali.getValidator()!=null)
		{
			Validator newVal = paramVali.getValidator().clone();
			// The copy's topmost parent becomes this validator, so checkIt runs this parameter's
			// existing chain first and runs the merged chain only if that passes.
			newVal.setRootParentVali(this.validator);
			
			this.validator = newVal;
		}
	}

	public boolean isHintMsgShowName() {
		return hintMsgShowName;
	}

	public void setHintMsgShowName(boolean hintMsgShowName) {
		this.hintMsgShowName = hintMsgShowName;
	}

}
