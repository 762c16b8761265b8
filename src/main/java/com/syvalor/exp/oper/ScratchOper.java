/*
 * A parenthesized expression: evaluating it returns its single operand's result, and printing
 * wraps that operand in parentheses; priority 100 matches ObjPropOper.
 */
package com.syvalor.exp.oper;

import com.syvalor.exp.ExpContext;

/**
 * 处理括号运算(如((1+2)*3)
 * */
public class ScratchOper extends Operator {
	private static final long serialVersionUID = 1L;
	public ScratchOper(){
	}
	protected Object getResultImpl(ExpContext context) {
	    return getFirstExp().getResult(context);
	}
	
	public boolean needExistOperNum(){
	    return false;
	}
	@Override
	public int getPriority(){
	    return 100;
	}
	public void toString(StringBuffer sbf) {
		sbf.append("(");
		getFirstExp().toString(sbf);
		sbf.append(")");		
	}
}
