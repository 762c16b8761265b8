/*
 * Evaluates an if/else statement: the required condition picks the then branch or the else branch,
 * and the method returns that branch's result, or null when that branch is absent.
 */
package com.syvalor.exp.flow;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

/**
 * "if"语句表达式
 * */
public class IfFlowExp extends FlowExp {
	private static final long serialVersionUID = 1L;
	
	public IfFlowExp(){}
	private Expression conditionExp;/**判断表达式*/
	private Expression thenExp;/**判断为true执行的语句表达式*/
	private Expression elseExp;/**判断为else执行的语句表达式(可为null)*/

	/**
	 * Only one branch is evaluated, so side effects in the other never run. A break or continue
	 * marker produced by a branch passes through as the result, so an enclosing loop sees it.
	 */
	protected Object getResultImpl(ExpContext context) {
		if(this.conditionExp.getBooleanResult(context)){
			if(this.thenExp!=null)
				return this.thenExp.getResult(context);
			return null;
		}else{
			if(this.elseExp!=null)
				return this.elseExp.getResult(context);
			return null;
		}
	}
	  public Expression getConditionExp() {
		    return conditionExp;
	  }

	  public void setConditionExp(Expression conditionExp) {
	    this.conditionExp = conditionExp;
	  }

	  public Expression getThenExp() {
	    return thenExp;
	  }

	  public void setThenExp(Expression thenExp) {
	    this.thenExp = thenExp;
	  }

	  public Expression getElseExp() {
	    return elseExp;
	  }

	  public void setElseExp(Expression elseExp) {
	    this.elseExp = elseExp;
	  }
	/**
	 * An else block is always printed, and it is empty when elseExp is null.
	 */
	public void toString(StringBuffer sbf) {
		sbf.append("if (");
		this.conditionExp.toString(sbf);
		sbf.append("){\r\n");
		if(this.thenExp!=null) this.thenExp.toString(sbf);
		sbf.append("}else{\r\n");
		if(this.elseExp!=null) this.elseExp.toString(sbf);
		sbf.append("}");
		
	}
}
