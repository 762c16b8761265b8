/*
 * Singleton marker for continue: evaluating it returns the shared instance, and ForFlowExp tests
 * for it but then goes on to the step expression as after any other body result.
 */
package com.syvalor.exp.flow;

import com.syvalor.exp.ExpContext;

/**控制流程中"continue"的表达式
 * */
public class ContinueFlowExp extends FlowExp{
	private ContinueFlowExp(){}
	private static ContinueFlowExp instance=new ContinueFlowExp();
	private static final long serialVersionUID = 1L;
	public static ContinueFlowExp getInstance(){
		return instance;
	}
	protected Object getResultImpl(ExpContext context) {
		return this;
	}
	public void toString(StringBuffer sbf) {
		sbf.append("continue");		
	}

}
