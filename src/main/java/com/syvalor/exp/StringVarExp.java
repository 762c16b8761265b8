/*
 * String literal node holding its argument's text; toString wraps the text in double quotes.
 */
package com.syvalor.exp;

/**
 * 字串变量,非标准的,不能用操作运算
 */
public class StringVarExp extends Expression {
	private static final long serialVersionUID = 1L;

	String str;
	public StringVarExp(Object str){
		this.str = String.valueOf(str);
	}
	@Override
	protected Object getResultImpl(ExpContext context) {	
		return this.str;
	}

	public void toString(StringBuffer sbf){
		sbf.append("\"");
		if(str.indexOf('\"')==-1){
			sbf.append(str);
		}else{
			// The replacement string is processed as a regex replacement, so the four backslashes
			// produce one literal backslash before each inner quote.
			sbf.append(str.replaceAll("\"","\\\\\""));
		}
		sbf.append("\"");
	}

}
