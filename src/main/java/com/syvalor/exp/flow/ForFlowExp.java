/*
 * Evaluates a for loop: it runs the optional init once, then repeats the body and the optional
 * step while the condition stays true, and returns the last body value. A BreakFlowExp result from
 * the body ends the loop at once, and passing FlowExp's time limit aborts the loop with a
 * RuntimeException.
 */
package com.syvalor.exp.flow;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

/**
 * 表示"for (exp1;exp2;exp3){...}"表达式
 * */
public class ForFlowExp extends FlowExp {

	private static final long serialVersionUID = 1L;
	public ForFlowExp(){}
	private Expression initExp;/**初始化表达式*/
	private Expression conditionExp;/**判断表达式*/
	private Expression stepExp;/**循环变化表达式*/
	private Expression bodyExp;/**循环执行的语句表达式*/
	protected Object getResultImpl(ExpContext context) {
		if(initExp!=null){
			initExp.getResult(context);
		}
		// The condition is required and is tested before the first pass, so a condition that
		// starts false skips the body and the method returns null.
		boolean b=conditionExp.getBooleanResult(context);
		Object ret=null;
		long start=System.currentTimeMillis();
		while(b){
			if(bodyExp!=null){
				Object bodyRet=bodyExp.getResult(context);
				if(bodyRet instanceof BreakFlowExp){
					break;
				}else if(bodyRet instanceof ContinueFlowExp){
					;
				}
				// Any result that is not a break, including a continue marker, becomes the loop's
				// return value.
				ret=bodyRet;
			}
			if(stepExp!=null){
				stepExp.getResult(context);
			}
			b=conditionExp.getBooleanResult(context);
			
			long end=System.currentTimeMillis();
			// The check runs after each full pass and measures from before the first pass; with
			// the default 30000, any pass that finishes at or past 30 seconds throws.
			if(end-start>=longExecTime){//防止用户写了一个永远执行的脚本的情况
				throw new RuntimeException("run script too long!");
			}
		}
		return ret;
	}
	public void toString(StringBuffer sbf) {
		sbf.append("for (");
		if(initExp!=null) initExp.toString(sbf);
		sbf.append(";");
		conditionExp.toString(sbf);
		sbf.append(";");
		if(stepExp!=null) stepExp.toString(sbf);
		sbf.append("){\r\n");
		if(bodyExp!=null) bodyExp.toString(sbf);
		sbf.append("}\r\n");
	}
	public Expression getInitExp() {
		return initExp;
	}
	public void setInitExp(Expression initExp) {
		this.initExp = initExp;
	}
	public Expression getConditionExp() {
		return conditionExp;
	}
	public void setConditionExp(Expression conditionExp) {
		this.conditionExp = conditionExp;
	}
	public Expression getStepExp() {
		return stepExp;
	}
	public void setStepExp(Expression stepExp) {
		this.stepExp = stepExp;
	}
	public Expression getBodyExp() {
		return bodyExp;
	}
	public void setBodyExp(Expression bodyExp) {
		this.bodyExp = bodyExp;
	}
}
