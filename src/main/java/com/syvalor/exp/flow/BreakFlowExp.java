/*
 * Singleton marker for break: evaluating it returns the shared instance itself, and the loop
 * expressions test for that with instanceof to stop iterating.
 */
package com.syvalor.exp.flow;

import com.syvalor.exp.ExpContext;

/**控制流程中"break"的表达式*/
public class BreakFlowExp extends FlowExp{
	private BreakFlowExp(){}
	private static BreakFlowExp instance=new BreakFlowExp();
	private static final long serialVersionUID = 1L;
	public static BreakFlowExp getInstance(){
		return instance;
	}
	protected Object getResultImpl(ExpContext context) {
		return this;
	}
	public void toString(StringBuffer sbf) {
		sbf.append("break");		
	}
}
