/*
 * Undefined literal node: it evaluates to null, but its string result and printed form are the
 * word undefined.
 */
package com.syvalor.exp;

/**
 * 未定义表达式
 */
public class UndefinedExpression extends Expression {
	private static final long serialVersionUID = 1L;


	@Override
	protected Object getResultImpl(ExpContext context) {
		return null;
	}
	
	public String getStringResult(ExpContext context){
		return "undefined";
	}
	public void toString(StringBuffer sbf){
		sbf.append("undefined");
	}

}
