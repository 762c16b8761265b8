/*
 * Evaluates a while loop: the condition is tested before each pass, the body's result is kept as
 * the return value, and a BreakFlowExp result ends the loop. As in ForFlowExp, passing FlowExp's
 * time limit throws a RuntimeException.
 */
package com.syvalor.exp.flow;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

/**
 * 表示"while (exp){...}"表达式
 * */
public class WhileFlowExp extends FlowExp {
	private static final long serialVersionUID = 1L;
	public WhileFlowExp(){}
	
	private Expression conditionExp;/**判断表达式*/
	private Expression bodyExp;/**执行表达式*/

	protected Object getResultImpl(ExpContext context) {
		boolean b=conditionExp.getBooleanResult(context);
		Object ret=null;
		long start=System.currentTimeMillis();
		while(b){
			// Unlike in ForFlowExp, bodyExp is required here, and a ContinueFlowExp result is not
			// tested, so it simply becomes ret.
			Object bodyRet=bodyExp.getResult(context);
			if(bodyRet instanceof BreakFlowExp){
				break;
			}
			ret=bodyRet;
			b=conditionExp.getBooleanResult(context);
			
			long end=System.currentTimeMillis();
			if(end-start>=longExecTime){//防止用户写了一个永远执行的脚本的情况
				throw new RuntimeException("run script too long!");
			}
		}
		return ret;
	}
	public void toString(StringBuffer sbf) {
		sbf.append("while (");
		conditionExp.toString(sbf);
		sbf.append("){\r\n");
		bodyExp.toString(sbf);
		sbf.append("}");	
	}
	public Expression getConditionExp() {
		return conditionExp;
	}
	public void setConditionExp(Expression conditionExp) {
		this.conditionExp = conditionExp;
	}
	public Expression getBodyExp() {
		return bodyExp;
	}
	public void setBodyExp(Expression bodyExp) {
		this.bodyExp = bodyExp;
	}
}
