/*
 * Evaluates a?b:c: the first operand's boolean result picks whether the second or the third
 * operand is evaluated and returned, so the other one never runs.
 */
package com.syvalor.exp.oper;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

/**a?b:c
 * */
public class ConditionOper extends Operator {
	private static final long serialVersionUID = 1L;
	public ConditionOper(){}
	protected Object getResultImpl(ExpContext context) {
		Expression firstExp= getFirstExp();
		Expression secondExp= getSecondExp();
		Expression thirdExp= operExpList.get(2);
		if(firstExp.getBooleanResult(context) ){
			return secondExp.getResult(context);
		}else{
			return thirdExp.getResult(context);
		}
		
	}
	
	/**
	 * Priority 2 is just above the default of 1 in Operator.
	 */
	@Override
	public int getPriority(){
	    return 2;
	}
	public void toString(StringBuffer sbf) {
		getFirstExp().toString(sbf);
		sbf.append("?");
		getSecondExp().toString(sbf);
		sbf.append(":");
		Expression thirdExp= operExpList.get(2);
		thirdExp.toString(sbf);
	}
}
